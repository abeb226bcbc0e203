package agency.deema.sdk.vast;

import agency.deema.sdk.DialogConfig;
import agency.deema.sdk.Video;
import agency.deema.sdk.VideoOrientation;
import agency.deema.sdk.models.VastModel;
import agency.deema.sdk.network.NetworkTools;
import agency.deema.sdk.network.VideoDownloader;
import agency.deema.sdk.ui.activitys.DeemaActivity;
import agency.deema.sdk.utils.listeners.VideoDownloaderAsyncResponse;
import agency.deema.sdk.utils.tools.DefaultMediaPicker;
import agency.deema.sdk.utils.tools.Tools;
import agency.deema.sdk.utils.tools.VastLog;
import agency.deema.sdk.vast.processor.VastProcessor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Receives onFinish, onError and updateProgress from the VideoDownloader started in downloadVideo.
 */
public class DeemaPlayer implements VideoDownloaderAsyncResponse {

    /*
        DeemaPlayer class goal is to get XML raw data, process the data into a Vast Model
        object (include the video url and other information) and then display the video
        to the end user.

        We broke the job into the following steps:

        1) We get XML data (String) + video configs (skip settings and VideoOrientation)

        2) We run VastProcessor (on different thread) (when it finish successfully we
        download the video)

        3) When the download finishes the model is loaded from the cache file and
        the ready event is sent

        4) But we don't play the video right away since we want the developer
        to pass configuration parameters he needs (like disabling back or showing a dialog)

        5) Now we send all the data to DeemaActivity (that hold and control the video activity)
        and launch the new activity.
     */

    private String TAG = "DeemaSDKLog:DeemaPlayer";

    //Ui Variables
    private Activity activity;
    /**
     * Cast to Activity in every send method, so a non-Activity context throws ClassCastException
     * when an event is sent.
     */
    private Context context;
    private Video video;

    //Logic variables
    private VastModel vastModel;
    private VideoDownloader asyncTask = null;
    /**
     * Defaults until a load succeeds: skippable after 5.
     */
    private Boolean isSkip = true;
    private int skip = 5;
    private VideoOrientation videoOrientation = VideoOrientation.DEFAULT;


    //Bundle variables
    private static final String BUNDLE_VASTMODEL = "BUNDLE_VASTMODEL";
    private static final String BUNDLE_ISSKIP = "BUNDLE_ISSKIP";
    private static final String BUNDLE_SKIP = "BUNDLE_SKIP";

    /*
    Video list is static var, every video a DeemaPlayer is created for is added to it.
     */
    public static ArrayList<Video> videoList = new ArrayList<>();

    /**
     * DeemaPlayer Constructor only get activity / context / video pointer
     * we keep the video pointer to send events back to the video object
     *
     * @param context  context, must be an Activity since events are posted with runOnUiThread
     * @param video    video - global object that hold video settings and events (tied to placementId)
     * @param activity activity handed to the VideoDownloader
     */
    public DeemaPlayer(Context context, Video video, Activity activity) {
        this.context = context;
        this.activity = activity;
        this.video = video;
        // Nothing in this class removes entries, so each player created adds its video once more.
        videoList.add(video);
    }

    /**
     * loadVideoWithData read XML and send to VastProcessor to convert to Vast Model
     * then it calls downloadVideo function
     *
     * @param xmlData String - XML raw data
     */
    public void loadVideoWithData(final String xmlData, final Boolean canSkip, final int skipTime, final VideoOrientation orientation) {
        VastLog.v(TAG, "loadVideoWithData\n" + xmlData);
        // Cleared first so that if processing fails, play() reports an error instead of showing an
        // earlier ad.
        vastModel = null;


        //check if internet is working properly
        if (NetworkTools.connectedToInternet(context)) {

            // Parsing runs off the calling thread; the fields below are written from this worker
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DefaultMediaPicker defaultMediaPicker = new DefaultMediaPicker(context);
                    VastProcessor processor = new VastProcessor(defaultMediaPicker);
                    int xmlError = processor.process(xmlData);

                    // Zero means success; any other value is passed on unchanged as the error
                    // code.
                    if (xmlError == 0) {
                        vastModel = processor.getModel();
                        // Skip and orientation settings are stored only on success; on failure the
                        // previous values stay.
                        isSkip = canSkip;
                        skip = skipTime;
                        videoOrientation = orientation;
                        downloadVideo();

                    }

                    else {
                        sendError(xmlError);
                    }

                }
            }).start();

        } else {
            // Code 1 means no connection, the same code downloadVideo sends.
            sendError(1);
        }
    }

    public void loadVideoFromCache(Boolean isSkip, int skip) {
        vastModel = null;
        try {
            // One cache file per placement, named "vObj.tmp" followed by the placementId.
            vastModel = (VastModel) Tools.getObjFromFile(context, "vObj.tmp" + video.placementId);
            // Stored even when the model turns out null.
            this.isSkip = isSkip;
            this.skip = skip;
            if (vastModel != null) {
                // If this runs on the UI thread, vastReady fires at once. Otherwise it is queued,
                // and vastDownloaded may run before it.
                sendReady();
                video.vastDownloaded();
            } else {
                // Code 7 means the cache file gave no model.
                sendError(7);
            }
        } catch (Exception e) {
            VastLog.d(TAG, "Cache file not saved");
            VastLog.d(TAG, "Cache file error: " + e.getMessage());
            sendError(e.getMessage());
        }

    }

    /**
     * play function used to start play the ads
     * the function sets the play options on the vast model and then calls
     * goToDeemaActivity, which starts DeemaActivity with the UI for the video.
     */
    public void play(boolean backDisabled, boolean showDialog, DialogConfig dialogConfig) {
        VastLog.i(TAG, "play");

        // Calling play before loading finishes, or after a failed load, only sends an error.
        if (vastModel != null) {
            // Options are set on the model before it is put in the Intent, so they travel with it.
            vastModel.setBackDisabled(backDisabled);
            vastModel.setShowDialog(showDialog);
            vastModel.setDialogConfig(dialogConfig);
            goToDeemaActivity();
        } else {
            VastLog.w(TAG, "vastModel is null; nothing to play");
            sendError("vastModel is null; nothing to play");
        }

    }

    /**
     * sendReady function will call inside the UI thread (runOnUiThread of the context Activity)
     * to send a signal to the developer (Video.java) object, we let him/her
     * know that the ad is ready to be played by the user.
     */
    private void sendReady() {

        VastLog.i(TAG, "sendReady");

        if (video != null) {

            //send on UI thread, to let the developer display the alert on the correct thread
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    video.vastReady();
                }
            });
        }
    }

    private void sendPlay() {

        VastLog.i(TAG, "sendPlay");

        if (video != null) {
            //send on UI thread, to let the developer display the alert on the correct thread
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    video.vasPlay();
                }
            });
        }
    }

    private void sendError(int errorCode) {

        VastLog.i(TAG, "sendError");

        if (video != null) {
            //send on UI thread, to let the developer display the alert on the correct thread
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    video.vastError(errorCode);
                }
            });
        }
    }

    private void sendError(String error) {

        VastLog.i(TAG, "sendError");

        if (video != null) {
            //send on UI thread, to let the developer display the alert on the correct thread
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    video.vastError(error);
                }
            });
        }
    }

    private void goToDeemaActivity() {
        // The extra keys form the handoff to DeemaActivity. "placementId" and "orientation" are
        // literal strings, not constants.
        Intent intent = new Intent(context, DeemaActivity.class);
        // This putExtra call only compiles if VastModel is Serializable or Parcelable. The extra
        // is a copy, so later changes to vastModel do not reach the activity.
        intent.putExtra(BUNDLE_VASTMODEL, vastModel);

        intent.putExtra(BUNDLE_ISSKIP, isSkip);
        intent.putExtra(BUNDLE_SKIP, skip);
        intent.putExtra("placementId", video.placementId);
        intent.putExtra("orientation", videoOrientation);
        // The play event is posted before the activity starts.
        sendPlay();
        context.startActivity(intent);
    }



    /**
     * downloadVideo - used to start the download video AsyncTask - video not download on
     * "main" thread
     */
    private void downloadVideo() {
        // Connectivity is checked again because processing took time since the first check.
        if (NetworkTools.connectedToInternet(context)) {
            asyncTask = new VideoDownloader(context);
            // All fields are set before execution starts.
            asyncTask.activity = activity;
            asyncTask.vastModel = vastModel;
            asyncTask.placementId = video.placementId;
            asyncTask.delegate = this;
            //Start download
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            // downloadFailed runs on the current thread, while the error is posted to the UI
            // thread.
            video.downloadFailed();
            sendError(1);
        }
    }

    /**
     * onFinish - this function is called from VideoDownloader after the download was finish.
     * we call the loadVideoFromCache to set the video as ready to play
     */
    public void onFinish() {
        // Passes the stored skip settings so the reload keeps them.
        loadVideoFromCache(isSkip, skip);
        VastLog.i(TAG, "Video Download Finish");
    }

    /**
     * onError - this function is called from VideoDownloader when the download of the video was not
     * successful. We send an error to the developer (onError from Video object
     * that he can implement) and call the downloadFailed event of the video object.
     */
    public void onError(String error) {
        VastLog.e(TAG, error);
        sendError(error);
        // The error event is posted before downloadFailed runs.
        video.downloadFailed();
    }

    /**
     * update progress - this function is called from VideoDownloader to send (to the developer) an update
     * of the download status.
     *
     * @param progress - int (download progress)
     */
    public void updateProgress(int progress) {
        video.setDownloadProgress(progress);
    }
}
