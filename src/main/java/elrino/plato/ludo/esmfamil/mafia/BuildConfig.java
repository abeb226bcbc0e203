package elrino.plato.ludo.esmfamil.mafia;

public final class BuildConfig {
  public static final String APPLICATION_ID = "elrino.plato.ludo.esmfamil.mafia";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 1049;
  public static final String VERSION_NAME = "1.0.4.9";
}
