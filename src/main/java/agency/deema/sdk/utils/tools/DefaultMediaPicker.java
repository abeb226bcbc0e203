/*
 * Skips MediaFiles whose type is not mp4, 3gpp or webm. Of the rest, it keeps the one whose pixel
 * area is closest to the screen's area, regardless of aspect ratio.
 */
package agency.deema.sdk.utils.tools;

import android.content.Context;
import android.util.DisplayMetrics;

import org.w3c.dom.Element;

import java.util.Arrays;
import java.util.List;

/**
 * Picks, of a VAST ad's MediaFile elements, the one Android plays whose size is nearest the screen's.
 */
public class DefaultMediaPicker {

    private static final List<String> PLAYABLE_TYPES = Arrays.asList("video/mp4", "video/3gpp", "video/webm");
    private final Context context;

    public DefaultMediaPicker(Context context) {
        this.context = context;
    }

    /**
     * @return the picked MediaFile, or null when none has a playable type
     */
    public Element pickVideo(List<Element> mediaFiles) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The cast to long comes before the multiplication, so large widths and heights cannot
        // overflow int.
        long screenArea = (long) metrics.widthPixels * metrics.heightPixels;
        Element best = null;
        long bestDistance = Long.MAX_VALUE;
        for (Element mediaFile : mediaFiles) {
            if (!PLAYABLE_TYPES.contains(mediaFile.getAttribute("type").trim())) {
                continue;
            }
            // A playable MediaFile whose width or height is missing or not a number makes
            // parseLong throw; VastProcessor turns that into ERROR_XML_PARSING.
            long area = Long.parseLong(mediaFile.getAttribute("width").trim())
                    * Long.parseLong(mediaFile.getAttribute("height").trim());
            long distance = Math.abs(area - screenArea);
            // Example, screen 320x470 (area 150400): 320x480 is 3200 away and 1920x1080 is 1923200
            // away, so 320x480 wins. Strict less-than keeps the earlier of two equal distances.
            if (distance < bestDistance) {
                best = mediaFile;
                bestDistance = distance;
            }
        }
        return best;
    }
}
