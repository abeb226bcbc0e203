/*
 * doInBackground runs off the UI thread. AsyncTask's callbacks then deliver progress and the final
 * result to the delegate on the UI thread. The caller must set vastModel, placementId and delegate
 * before execute.
 */
package agency.deema.sdk.network;

import agency.deema.sdk.models.VastModel;
import agency.deema.sdk.utils.listeners.VideoDownloaderAsyncResponse;
import agency.deema.sdk.utils.tools.Tools;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the model's media file into the app's files (one file per placement), records it in
 * the model and saves the model as "vObj.tmp" + placementId for loadVideoFromCache.
 */
public class VideoDownloader extends AsyncTask<Void, Integer, String> {

    public Activity activity;
    public VastModel vastModel;
    public String placementId;
    public VideoDownloaderAsyncResponse delegate;
    private final Context context;

    public VideoDownloader(Context context) {
        this.context = context;
    }

    /**
     * @return null when the video and the model were saved, else the error message
     */
    @Override
    protected String doInBackground(Void... voids) {
        // The name is fixed per placement, so a new download for the same placement overwrites the
        // earlier video.
        File videoFile = new File(context.getFilesDir(), "video" + placementId);
        try {
            URLConnection connection = new URL(vastModel.getMediaUrl()).openConnection();
            // This is -1 when the server sends no Content-Length, and then no progress is
            // published at all.
            long length = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(videoFile)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    if (length > 0) {
                        // Example: 20000 bytes read in full 8192-byte chunks publish 40, 81 and
                        // 100, since 8192*100/20000 truncates to 40.
                        publishProgress((int) (total * 100 / length));
                    }
                }
            }
            vastModel.setVideoFile(videoFile.getAbsolutePath());
            // The model is saved only after the whole file is written, so a cached model always
            // points at a completed download.
            Tools.saveObjToFile(context, "vObj.tmp" + placementId, vastModel);
            return null;
        } catch (Exception e) {
            // Any failure becomes the message, including an HTTP error status that makes
            // getInputStream throw. onPostExecute switches on whether the result is null.
            return "Video download failed: " + e;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        delegate.updateProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String error) {
        if (error == null) {
            delegate.onFinish();
        } else {
            delegate.onError(error);
        }
    }
}
