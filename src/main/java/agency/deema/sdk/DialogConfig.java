/*
 * Holds the four texts of the confirm dialog. DeemaActivity.close reads them only when the model's
 * showDialog is set. The class is Serializable so it can travel inside a VastModel in an Intent
 * extra.
 */
package agency.deema.sdk;

import java.io.Serializable;

/**
 * Texts of the dialog DeemaActivity shows before a skip or Back closes the ad.
 */
public class DialogConfig implements Serializable {

    public final String title;
    public final String message;
    public final String positiveButton;
    public final String negativeButton;

    public DialogConfig(String title, String message, String positiveButton, String negativeButton) {
        this.title = title;
        this.message = message;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
    }
}
