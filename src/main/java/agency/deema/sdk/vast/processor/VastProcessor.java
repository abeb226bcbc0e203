/*
 * Parses the XML and collects the MediaFile elements under the first InLine element.
 * DefaultMediaPicker chooses one, and its trimmed text becomes the media URL of a new VastModel.
 * process returns a code and getModel is read afterwards; the tests see these codes reach the
 * Video as error:100 and error:403.
 */
package agency.deema.sdk.vast.processor;

import agency.deema.sdk.models.VastModel;
import agency.deema.sdk.utils.tools.DefaultMediaPicker;
import agency.deema.sdk.utils.tools.VastLog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a VAST document's InLine ad into a VastModel holding the picked media file.
 */
public class VastProcessor {

    /** VAST's own code for XML that cannot be parsed. */
    public static final int ERROR_XML_PARSING = 100;
    /** VAST's own code for an ad with no media file that can be played. */
    public static final int ERROR_NO_SUPPORTED_MEDIA = 403;

    private static final String TAG = "DeemaSDKLog:VastProcessor";
    private final DefaultMediaPicker mediaPicker;
    /**
     * Replaced only on success. After a failed process, getModel still returns the previous model,
     * or null if no call has succeeded.
     */
    private VastModel model;

    public VastProcessor(DefaultMediaPicker mediaPicker) {
        this.mediaPicker = mediaPicker;
    }

    public VastModel getModel() {
        return model;
    }

    /**
     * @return 0 when getModel() holds the ad, else ERROR_XML_PARSING or ERROR_NO_SUPPORTED_MEDIA
     */
    public int process(String xmlData) {
        List<Element> mediaFiles = new ArrayList<>();
        Element picked;
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xmlData.getBytes(StandardCharsets.UTF_8)));
            NodeList inLines = document.getElementsByTagName("InLine");
            // A document with no InLine leaves the list empty, so the picker returns null and the
            // result is ERROR_NO_SUPPORTED_MEDIA.
            if (inLines.getLength() > 0) {
                // getElementsByTagName searches all descendants, so MediaFiles at any depth under
                // the first InLine are found; any later InLine is ignored.
                NodeList nodes = ((Element) inLines.item(0)).getElementsByTagName("MediaFile");
                for (int i = 0; i < nodes.getLength(); i++) {
                    mediaFiles.add((Element) nodes.item(i));
                }
            }
            picked = mediaPicker.pickVideo(mediaFiles);
        } catch (Exception e) {
            VastLog.e(TAG, "VAST XML not read: " + e);
            return ERROR_XML_PARSING;
        }
        if (picked == null) {
            return ERROR_NO_SUPPORTED_MEDIA;
        }
        // trim removes the whitespace around the URL inside the CDATA section, as in the tests'
        // MediaFile text.
        model = new VastModel(picked.getTextContent().trim());
        return 0;
    }
}
