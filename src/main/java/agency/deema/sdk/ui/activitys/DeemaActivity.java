/*
 * Reads the model, placement id, orientation and skip options from the Intent extras. It builds a
 * full-screen VideoView with a hidden Skip button on top and starts playback at once. When the
 * video completes the activity finishes; a playback error is first reported to the Video with the
 * same placementId. Skip and Back both go through close, which may ask first using the model's
 * DialogConfig.
 */
package agency.deema.sdk.ui.activitys;

import agency.deema.sdk.DialogConfig;
import agency.deema.sdk.Video;
import agency.deema.sdk.VideoOrientation;
import agency.deema.sdk.models.VastModel;
import agency.deema.sdk.vast.DeemaPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * The ad screen that DeemaPlayer starts: plays the downloaded video full screen and closes when it
 * ends.
 */
public class DeemaActivity extends Activity {

    private VastModel vastModel;
    private String placementId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        vastModel = (VastModel) extras.getSerializable("BUNDLE_VASTMODEL");
        placementId = extras.getString("placementId");
        // A null or DEFAULT orientation leaves the requested orientation unchanged.
        VideoOrientation orientation = (VideoOrientation) extras.getSerializable("orientation");
        if (orientation == VideoOrientation.PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == VideoOrientation.LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        FrameLayout layout = new FrameLayout(this);
        VideoView videoView = new VideoView(this);
        layout.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        final Button skipButton = new Button(this);
        skipButton.setText("Skip");
        // The button stays GONE until the skip delay passes, so before then it takes no space and
        // gets no clicks.
        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        layout.addView(skipButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(layout);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                for (Video video : DeemaPlayer.videoList) {
                    if (video.placementId.equals(placementId)) {
                        video.vastError(what);
                        break;
                    }
                }
                finish();
                // Returning true marks the error as handled, so VideoView does not show its own
                // error dialog or call the completion listener.
                return true;
            }
        });
        videoView.setVideoPath(vastModel.getVideoFile());
        videoView.start();

        if (extras.getBoolean("BUNDLE_ISSKIP")) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    skipButton.setVisibility(View.VISIBLE);
                }
            }, extras.getInt("BUNDLE_SKIP") * 1000L);
        }
    }

    @Override
    public void onBackPressed() {
        // With back disabled the press is swallowed and the ad stays open. super.onBackPressed is
        // never called, so the ad closes only through finish.
        if (!vastModel.isBackDisabled()) {
            close();
        }
    }

    /**
     * Closes the ad, first asking with the DialogConfig's texts when showDialog is set.
     */
    private void close() {
        if (!vastModel.isShowDialog()) {
            finish();
            return;
        }
        DialogConfig config = vastModel.getDialogConfig();
        new AlertDialog.Builder(this)
                .setTitle(config.title)
                .setMessage(config.message)
                .setPositiveButton(config.positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(config.negativeButton, null)
                .show();
    }
}
