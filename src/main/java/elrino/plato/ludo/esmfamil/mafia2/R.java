package elrino.plato.ludo.esmfamil.mafia2;

public final class R {

    public static final class raw {
        public static final int notif = 2131558402;

        private raw() {
        }
    }

    private R() {
    }
}
