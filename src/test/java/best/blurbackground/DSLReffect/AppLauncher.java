/*
 * A Robolectric test that drives the launch path. It sets up SplashScreen, advances the main
 * looper clock so the delayed start fires, builds the activity the splash asked for with the same
 * intent, and draws each screen's decor view to a PNG file. It asserts nothing and fails only if a
 * step throws.
 */
package best.blurbackground.DSLReffect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The start: does the host's part. It launches the launcher activity with the application from
 * the manifest, lets the splash run past its delay, opens the activity that the splash starts and
 * writes a PNG of each screen under target/screens. Run it with mvn -B test -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        System.out.println("screen: " + save(splash.get(), "splash"));
        // Runs every task due within five seconds on the paused main looper, so a delayed start of
        // the next activity happens here.
        idleMainLooper(5, TimeUnit.SECONDS);
        // Null if the splash started nothing, and then the next line throws.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        System.out.println("the splash opens " + next.getComponent().getClassName());
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the captured intent keeps its extras for the new activity.
        Activity home = Robolectric.buildActivity(type, next).setup().get();
        idleMainLooper();
        System.out.println("screen: " + save(home, "home"));
    }

    private static File save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A decor view that was never laid out has zero size, and createBitmap would throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under Maven is the module root.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
