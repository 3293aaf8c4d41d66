/*
 * A singleton with no state. It keeps saved edits in one folder under the app's internal files
 * directory, writes bitmaps there as JPEG, and scales bitmaps to fit a box.
 */
package helpers;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the edited images into the app's save folder, which the FileProvider serves and the
 * app's gallery lists.
 */
public class ImageSaver {
    private static final ImageSaver INSTANCE = new ImageSaver();

    public static ImageSaver getInstance() {
        return INSTANCE;
    }

    public File getSaveFolder(Context context) {
        return new File(context.getFilesDir(), "DSLR Camera/saved");
    }

    /**
     * Writes the bitmap as a new JPEG named after the tool, and returns the file, or null when it
     * could not be written.
     */
    public File saveBitmap(Context context, Bitmap bitmap, String tool) {
        File folder = getSaveFolder(context);
        // The result is not checked; if the folder cannot be made, createTempFile throws and the
        // method returns null.
        folder.mkdirs();
        try {
            // createTempFile adds a random part and creates the file, so two saves in the same
            // millisecond still get distinct names of the form tool_millis_digits.jpg.
            File file = File.createTempFile(tool + "_" + System.currentTimeMillis() + "_", ".jpg", folder);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Scales the bitmap to fit inside maxWidth x maxHeight, keeping its aspect ratio. */
    public Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        // The smaller ratio wins: 4000 x 3000 into 1080 x 1920 gives 0.27, so the result is 1080 x
        // 810. A smaller source is enlarged the same way.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // At least 1 px, because a zero size would make createScaledBitmap throw.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
