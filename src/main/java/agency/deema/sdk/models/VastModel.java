/*
 * VastProcessor builds it with the picked media URL, and VideoDownloader completes it with the
 * local file path. It is then serialized both to a cache file and into DeemaActivity's Intent, so
 * every field must stay Serializable.
 */
package agency.deema.sdk.models;

import agency.deema.sdk.DialogConfig;

import java.io.Serializable;

/**
 * One processed ad: the picked media file, where it was downloaded to, and the play options.
 */
public class VastModel implements Serializable {

    private final String mediaUrl;
    /**
     * Null until VideoDownloader finishes; DeemaActivity passes it straight to
     * VideoView.setVideoPath.
     */
    private String videoFile;
    private boolean backDisabled;
    private boolean showDialog;
    /**
     * Read only when showDialog is true.
     */
    private DialogConfig dialogConfig;

    public VastModel(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getVideoFile() {
        return videoFile;
    }

    public void setVideoFile(String videoFile) {
        this.videoFile = videoFile;
    }

    public boolean isBackDisabled() {
        return backDisabled;
    }

    public void setBackDisabled(boolean backDisabled) {
        this.backDisabled = backDisabled;
    }

    public boolean isShowDialog() {
        return showDialog;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    public DialogConfig getDialogConfig() {
        return dialogConfig;
    }

    public void setDialogConfig(DialogConfig dialogConfig) {
        this.dialogConfig = dialogConfig;
    }
}
