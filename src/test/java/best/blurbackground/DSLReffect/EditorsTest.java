/*
 * Robolectric tests that open each editor on a test photo, act on it with drags, clicks and
 * sliders, and check the drawn pixels. They compare tiles against a sharp reference view, or
 * measure colourfulness. Every editor test ends by saving and checking that the share screen
 * receives a file. A separate test destroys editors while they save and checks that nothing is
 * started afterwards.
 */
package best.blurbackground.DSLReffect;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import best.blurbackground.DSLReffect.EraserBlur.FingerBackgroundBlur;
import best.blurbackground.DSLReffect.Focus.CircleFocus;
import best.blurbackground.DSLReffect.Focus.GradientFocus;
import best.blurbackground.DSLReffect.GrayScale.GrayEraser;
import best.blurbackground.DSLReffect.Overlay.OverLays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestImages.clearFileProviderCache();
    }

    /** Draws the view once, as the screen's next frame does. */
    static Bitmap frame(View view) {
        // Lets posted invalidations and short delayed work run first, so the drawing reflects the
        // last touch.
        idleMainLooper(50, TimeUnit.MILLISECONDS);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void saveReachesTheShareScreen(Activity editor, int saveTab) throws Exception {
        editor.findViewById(saveTab).performClick();
        // Waits for the editor to start the next activity and requires that the intent it started
        // resolves to a shared file.
        assertNotNull(TestImages.shared(app, TestImages.awaitStarted(editor)));
    }

    private static View eraser(Activity editor) {
        // The eraser's drawing view is the first child the editor adds to this layout.
        return ((ViewGroup) editor.findViewById(R.id.eraseLayout)).getChildAt(0);
    }

    @Test
    public void eraserBlurRevealsTheSharpPhotoUndoesRedoesAndSaves() throws Exception {
        FingerBackgroundBlur editor = TestImages.openEditor(FingerBackgroundBlur.class);
        View photo = editor.findViewById(R.id.midRelative);
        View sharp = editor.findViewById(R.id.backImage);
        // The brush starts 120 px above the finger.
        TestImages.drag(eraser(editor), 50, 200, 150, 200);
        // With the 120 px offset, the stroke along y 200 erases around y 80. So the tile at y 70
        // matches the sharp image and the tile at y 150 still differs.
        assertTrue(TestImages.difference(frame(photo), 90, 70, frame(sharp), 90, 70, 20) < 10);
        assertTrue(TestImages.difference(frame(photo), 90, 150, frame(sharp), 90, 150, 20) > 40);
        editor.findViewById(R.id.undolinear).performClick();
        assertTrue(TestImages.difference(frame(photo), 90, 70, frame(sharp), 90, 70, 20) > 40);
        // After undoing the only stroke there is nothing left to undo, so the button is no longer
        // clickable.
        assertFalse(editor.findViewById(R.id.undolinear).isClickable());
        editor.findViewById(R.id.redolinear).performClick();
        assertTrue(TestImages.difference(frame(photo), 90, 70, frame(sharp), 90, 70, 20) < 10);
        saveReachesTheShareScreen(editor, R.id.done);
    }

    @Test
    public void grayScaleEraserRevealsColourUndoesRedoesAndSaves() throws Exception {
        GrayEraser editor = TestImages.openEditor(GrayEraser.class);
        View photo = editor.findViewById(R.id.midRelative);
        // Colourfulness near zero means gray; above 200 means the original colour shows through.
        assertTrue(TestImages.colourfulness(frame(photo), 90, 95, 10) < 20);
        TestImages.drag(eraser(editor), 50, 100, 150, 100);
        assertTrue(TestImages.colourfulness(frame(photo), 90, 95, 10) > 200);
        assertTrue(TestImages.colourfulness(frame(photo), 90, 150, 10) < 20);
        editor.findViewById(R.id.undolinear).performClick();
        assertTrue(TestImages.colourfulness(frame(photo), 90, 95, 10) < 20);
        editor.findViewById(R.id.redolinear).performClick();
        assertTrue(TestImages.colourfulness(frame(photo), 90, 95, 10) > 200);
        saveReachesTheShareScreen(editor, R.id.done);
        // The progress dialog must be dismissed once the save has finished.
        assertFalse("the saving dialog is gone", ShadowDialog.getLatestDialog().isShowing());
    }

    /** Whether the focus editor's picture is as sharp as the photo in the 10 px square at x, y. */
    private static boolean sharpAt(Activity editor, int x, int y) {
        Bitmap shown = frame(editor.findViewById(R.id.capturerelative));
        // Within a 10 px square, a difference under 10 tells a sharp area from a blurred one.
        return TestImages.difference(shown, x, y, frame(editor.findViewById(R.id.holephotoiv)), x, y, 10) < 10;
    }

    @Test
    public void circleFocusKeepsTheDraggedCircleSharpAndSaves() throws Exception {
        CircleFocus editor = TestImages.openEditor(CircleFocus.class);
        // The circle starts at 160, 160 with radius 106; the drag moves it to 100, 100.
        TestImages.drag(editor.findViewById(R.id.touchiv), 100, 100, 40, 40);
        // The drag moves the circle by -60, -60, centring it at 100, 100. The point 225, 185 is
        // about 151 px away, outside radius 106.
        assertTrue(sharpAt(editor, 95, 95));
        assertFalse(sharpAt(editor, 225, 185));
        saveReachesTheShareScreen(editor, R.id.done);
    }

    @Test
    public void shapesFocusKeepsAStarSharpAndSaves() throws Exception {
        ShapesActivity editor = TestImages.openEditor(ShapesActivity.class);
        TestImages.drag(editor.findViewById(R.id.touchiv), 100, 100, 40, 40);
        assertTrue(sharpAt(editor, 95, 95));
        // Inside the circle of CircleFocus, but between two points of the star.
        assertFalse(sharpAt(editor, 142, 30));
        assertFalse(sharpAt(editor, 225, 185));
        saveReachesTheShareScreen(editor, R.id.done);
    }

    @Test
    public void gradientFocusKeepsTheDraggedBandSharpAndSaves() throws Exception {
        GradientFocus editor = TestImages.openEditor(GradientFocus.class);
        // The band's outline shows only while a finger is down, also after a slider moved first.
        TestImages.slide(editor, R.id.feathervalue, 30);
        ImageView shown = editor.findViewById(R.id.background);
        Bitmap beforeTouch = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // A one-point drag is a tap; after the finger lifts, the background must still be the same
        // bitmap, so no outline is left behind.
        TestImages.drag(editor.findViewById(R.id.touchiv), 100, 100);
        assertTrue(beforeTouch.sameAs(((BitmapDrawable) shown.getDrawable()).getBitmap()));
        // The band spans y 29 to 118; the drag moves it 60 px down.
        TestImages.drag(editor.findViewById(R.id.touchiv), 100, 100, 100, 160);
        assertTrue(sharpAt(editor, 150, 140));
        assertFalse(sharpAt(editor, 150, 50));
        saveReachesTheShareScreen(editor, R.id.done);
    }

    @Test
    public void anEditorClosedWhileItSavesOpensNothing() throws Exception {
        // Each row pairs an editor class with the id of its save control.
        Object[][] editors = {{GradientFocus.class, R.id.done}, {OverLays.class, R.id.savelinear}, {CircleFocus.class, R.id.done}};
        for (Object[] editor : editors) {
            Class<? extends Activity> type = ((Class<?>) editor[0]).asSubclass(Activity.class);
            Intent intent = new Intent(app, type).putExtra("path", TestImages.photo(app, 300, 200).getPath());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            idleMainLooper();
            controller.get().findViewById((Integer) editor[1]).performClick();
            controller.pause().stop().destroy();
            // The save ends on its worker and posts the rest to the main looper.
            for (int i = 0; i < 500 && shadowMainLooper().isIdle(); i++) {
                Thread.sleep(10);
            }
            idleMainLooper();
            // The class name labels which editor failed.
            assertNull(type.getName(), shadowOf(controller.get()).getNextStartedActivity());
        }
    }

    @Test
    public void overlaysChangeTheCompositeAndSave() throws Exception {
        OverLays editor = TestImages.openEditor(OverLays.class);
        ImageView composite = editor.findViewById(R.id.overlayiv);
        Bitmap before = ((BitmapDrawable) composite.getDrawable()).getBitmap();
        ((ViewGroup) editor.findViewById(R.id.linerlayover)).getChildAt(3).performClick();
        Bitmap after = ((BitmapDrawable) composite.getDrawable()).getBitmap();
        assertFalse(before.sameAs(after));
        // The hole in the middle shows the photo; the edge is tinted by the overlay.
        assertTrue(TestImages.difference(after, 155, 155, before, 155, 155, 10) < 10);
        assertTrue(TestImages.difference(after, 5, 5, before, 5, 5, 10) > 30);
        saveReachesTheShareScreen(editor, R.id.savelinear);
    }
}
