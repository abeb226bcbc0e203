/*
 * Implemented by the caller of VideoDownloader; exactly one of onFinish or onError ends each
 * download.
 */
package agency.deema.sdk.utils.listeners;

/**
 * Results of the VideoDownloader, delivered on the UI thread.
 */
public interface VideoDownloaderAsyncResponse {
    void onFinish();

    void onError(String error);

    void updateProgress(int progress);
}
