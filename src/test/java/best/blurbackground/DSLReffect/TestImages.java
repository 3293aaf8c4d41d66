/*
 * Provides shared helpers for the screen tests. It builds a patterned test image and saves it to
 * files, simulates slider and finger input, waits on the main looper, measures pixel differences,
 * and reads what the app shared. The colourAt pattern tells the two halves apart by colour, which
 * the turn and brush checks rely on. The comparison helpers reduce a square of pixels to one
 * number that a test can compare against a threshold. slide and awaitStarted poll with real sleeps
 * for work that may finish on a worker, while drag and openEditor only idle the looper once.
 */
package best.blurbackground.DSLReffect;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import helpers.LoadingDialog;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getShownDialogs;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Test photos, touches and waits shared by the screen tests. */
public class TestImages {
    public static final int RED = 0xFFFF0000;
    public static final int BLUE = 0xFF0000FF;
    public static final int WHITE = 0xFFFFFFFF;

    /** 10 px tiles: white, and red on the left half or blue on the right half. */
    public static int colourAt(int x, int y, int width) {
        // Tiles are 10 px squares and alternate by the parity of tile column plus tile row. With
        // width 300: (5, 5) is red, (155, 5) is blue and (15, 5) is white.
        return ((x / 10 + y / 10) % 2 == 0) ? (x < width / 2 ? RED : BLUE) : WHITE;
    }

    public static Bitmap bitmap(int width, int height) {
        // ARGB_8888 stores every set colour exactly, so later pixel reads match colourAt.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, colourAt(x, y, width));
            }
        }
        return bitmap;
    }

    public static File photo(Context context, String name, int width, int height, Bitmap.CompressFormat format) throws IOException {
        // The name is fixed, so a later call with the same name overwrites the earlier file in the
        // cache folder.
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps JPEG loss small; PNG ignores the quality value.
            bitmap(width, height).compress(format, 100, out);
        }
        return file;
    }

    public static File photo(Context context, int width, int height) throws IOException {
        return photo(context, "photo.png", width, height, Bitmap.CompressFormat.PNG);
    }

    /** Runs the main looper until the activity starts another one; saves run on a worker first. */
    public static Intent awaitStarted(Activity activity) throws InterruptedException {
        // 500 rounds of about 20 ms bound the wait to roughly 10 s before the test fails.
        for (int i = 0; i < 500; i++) {
            // Idling before each check lets work that a worker posted back to the main thread run
            // first.
            idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("nothing was started");
    }

    /** Drags the slider to progress and lets go, then waits for the blur that a release starts. */
    public static void slide(Activity editor, int seekBarId, int progress) throws InterruptedException {
        SeekBar bar = editor.findViewById(seekBarId);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // The start and stop callbacks wrap setProgress the way a real touch does. The release is
        // what starts the editor's blur.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
        for (Dialog dialog : getShownDialogs()) {
            // This waits up to 500 x 10 ms for each showing LoadingDialog. Other dialogs, and ones
            // already closed, are passed at once.
            for (int i = 0; i < 500 && dialog instanceof LoadingDialog && dialog.isShowing(); i++) {
                idleMainLooper();
                Thread.sleep(10);
            }
        }
    }

    /** A one-finger drag through the points, given as x0, y0, x1, y1, ... */
    public static void drag(View view, float... points) {
        // Every event of the gesture shares this one down time.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i += 2) {
            // The first point is the down and the rest are moves. Event times grow with the index,
            // so the events stay in order.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i, action, points[i], points[i + 1], 0));
        }
        // The up repeats the last point. points must hold an even count of at least two values, or
        // the indexing fails.
        int last = points.length - 2;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + points.length, MotionEvent.ACTION_UP, points[last], points[last + 1], 0));
        idleMainLooper();
    }

    /** The mean difference per colour channel between two size x size squares. */
    public static double difference(Bitmap a, int ax, int ay, Bitmap b, int bx, int by, int size) {
        long sum = 0;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int p = a.getPixel(ax + x, ay + y);
                int q = b.getPixel(bx + x, by + y);
                // Shifts 0, 8 and 16 read blue, green and red; alpha is left out.
                for (int shift = 0; shift < 24; shift += 8) {
                    sum += Math.abs((p >> shift & 0xFF) - (q >> shift & 0xFF));
                }
            }
        }
        // Dividing by three channels times the pixel count gives 0 for equal squares and at most
        // 255.
        return sum / (3.0 * size * size);
    }

    /** The largest spread between colour channels in a size x size square: 0 for grays. */
    public static int colourfulness(Bitmap bitmap, int left, int top, int size) {
        int most = 0;
        for (int y = top; y < top + size; y++) {
            for (int x = left; x < left + size; x++) {
                int p = bitmap.getPixel(x, y);
                int r = p >> 16 & 0xFF, g = p >> 8 & 0xFF, b = p & 0xFF;
                // The spread is the highest channel minus the lowest: pure red gives 255 and any
                // gray gives 0.
                most = Math.max(most, Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)));
            }
        }
        return most;
    }

    /** The image that an editor's save handed to the share screen, read through its content URI. */
    public static Bitmap shared(Context context, Intent share) throws IOException {
        if (!ShareActivity.class.getName().equals(share.getComponent().getClassName())) {
            throw new AssertionError("not the share screen: " + share);
        }
        // The image is read through the content resolver, so the FileProvider URI must resolve for
        // this to succeed.
        try (java.io.InputStream in = context.getContentResolver().openInputStream(android.net.Uri.parse(share.getStringExtra("share_path")))) {
            return android.graphics.BitmapFactory.decodeStream(in);
        }
    }

    /**
     * FileProvider keeps the folders it serves in a static cache, which outlives a test's
     * files folder under Robolectric; each test starts with it empty, as a new process would.
     */
    public static void clearFileProviderCache() throws ReflectiveOperationException {
        // sCache is a static field, so get is called with null.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Opens an editor on a 300 x 200 test photo, as the crop screen does, and lets it lay out. */
    public static <T extends Activity> T openEditor(Class<T> type) throws IOException {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Each call rewrites photo.png in the cache folder with a 300 x 200 pattern.
        Intent intent = new Intent(app, type).putExtra("path", photo(app, 300, 200).getPath());
        T editor = org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
        // The extra idle lets work posted during setup, such as layout, run before the editor is
        // returned.
        idleMainLooper();
        return editor;
    }
}
