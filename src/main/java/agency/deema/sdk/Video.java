/*
 * Passes each ad event, unchanged, to the Listener given at construction. DeemaPlayer keeps Video
 * objects in its static videoList. DeemaActivity picks the one whose placementId matches to report
 * playback errors.
 */
package agency.deema.sdk;

/**
 * The developer's object for one ad placement. DeemaPlayer sends each event of the ad here, and it
 * is handed on to the developer's Listener.
 */
public class Video {

    /**
     * DeemaActivity's error listener matches this with equals, so it must hold the same id that is
     * passed in the Intent's "placementId" extra.
     */
    public String placementId;
    private final Listener listener;

    public Video(String placementId, Listener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void vastReady() {
        listener.vastReady();
    }

    public void vasPlay() {
        listener.vasPlay();
    }

    /**
     * There are two overloads, one for numeric codes and one for text messages. The tests see the
     * download error text and the "nothing to play" message arrive through the String one.
     */
    public void vastError(int errorCode) {
        listener.vastError(errorCode);
    }

    public void vastError(String error) {
        listener.vastError(error);
    }

    public void vastDownloaded() {
        listener.vastDownloaded();
    }

    public void downloadFailed() {
        listener.downloadFailed();
    }

    public void setDownloadProgress(int progress) {
        listener.setDownloadProgress(progress);
    }

    /**
     * Implemented by the developer (the Unity side) to hear the ad's events.
     */
    public interface Listener {
        void vastReady();

        void vasPlay();

        void vastError(int errorCode);

        void vastError(String error);

        void vastDownloaded();

        void downloadFailed();

        void setDownloadProgress(int progress);
    }
}
