/*
 * Stand-in for the file-dialog library's file helpers: an object to the app's private file, and
 * text to a file as UTF-8.
 */
package filedialog;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    /** Writes the object, serialized, to the app's private file of that name. */
    public static void writeObject(Context context, Object object, String name) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Writes the text to the file as UTF-8. */
    public static void writeText(Context context, String text, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
