/*
 * Writes objects with Java serialization into the app-private files folder and reads them back
 * from the same folder, since getFileStreamPath and openFileOutput both resolve names there.
 * VideoDownloader saves its VastModel this way.
 */
package agency.deema.sdk.utils.tools;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps serialized objects in files of the app's own files folder.
 */
public class Tools {

    /**
     * @return the object saved under fileName, or null when nothing was saved there
     */
    public static Object getObjFromFile(Context context, String fileName) throws IOException, ClassNotFoundException {
        File file = context.getFileStreamPath(fileName);
        // A missing file means nothing was saved; a file that exists but cannot be read throws
        // instead.
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        }
    }

    public static void saveObjToFile(Context context, String fileName, Object obj) throws IOException {
        // MODE_PRIVATE replaces any earlier file of the same name.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(obj);
        }
    }
}
