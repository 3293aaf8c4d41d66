/*
 * Checks the editors' helper rules directly: fit sizing, the stack blurs, the transparent-edge
 * trims, and how the two erasers place their brush from the sliders. The blur checks share
 * checkBlur, which is fed a half-transparent black-to-white edge built by edge. The trim methods
 * are reached by reflection with setAccessible, one name per editor. The brush tests move sliders
 * and drag fingers through TestImages, then read the drawn frames through EditorsTest.frame and
 * compare small squares of the shown image against the sharp one.
 */
package best.blurbackground.DSLReffect;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import best.blurbackground.DSLReffect.CropBlur.CropBlur;
import best.blurbackground.DSLReffect.EraserBlur.FingerBackgroundBlur;
import best.blurbackground.DSLReffect.Focus.CircleFocus;
import best.blurbackground.DSLReffect.Focus.GradientFocus;
import best.blurbackground.DSLReffect.GrayScale.GrayEraser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.function.BiFunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void computeFitSizeFitsTheImageInsideTheContainerAndSquaresTheSmallerContainerSide() throws Exception {
        // Image size, container size, fit size. A 3:4 photo is wider than the 1080 x 1500
        // container's 0.72, so its width fills the container.
        int[][] fits = {{4000, 3000, 1080, 1500, 1080, 810}, {2000, 4000, 1080, 1500, 750, 1500},
                {900, 1200, 1080, 1500, 1080, 1440}, {2000, 1000, 1500, 600, 1200, 600}, {500, 500, 1080, 1500, 1080, 1080}};
        // computeFitSize leaves its result in the static scaledWidth and scaledHeight, so each row
        // is read right after its own call. Example: 2000 x 1000 has ratio 2, below the 1500 x 600
        // container's 2.5, so height fills the container at 600 and width becomes 1200.
        for (int[] fit : fits) {
            CropBlur.computeFitSize(fit[0], fit[1], fit[2], fit[3]);
            assertEquals(fit[4], CropBlur.scaledWidth, 0.01);
            assertEquals(fit[5], CropBlur.scaledHeight, 0.01);
        }
        // The gradient tool fits such a photo into the 320 x 470 screen's width too.
        Application app = RuntimeEnvironment.getApplication();
        // This 300 x 320 photo is taller than it is wide.
        Intent portrait = new Intent(app, GradientFocus.class).putExtra("path", TestImages.photo(app, 300, 320).getPath());
        ImageView photo = Robolectric.buildActivity(GradientFocus.class, portrait).setup().get().findViewById(R.id.holephotoiv);
        // Only the upper bound is checked: the shown bitmap may not be wider than the screen.
        assertTrue(((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() <= 320);
    }

    /** Half transparent: black on the left half, white on the right. */
    private static Bitmap edge(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Alpha is 0x80 everywhere and only the colour steps, at x = width / 2. A blur
                // must therefore keep alpha and spread only the step.
                bitmap.setPixel(x, y, x < width / 2 ? 0x80000000 : 0x80FFFFFF);
            }
        }
        return bitmap;
    }

    private static void checkBlur(BiFunction<Bitmap, Integer, Bitmap> blur, Bitmap source) {
        // Radius 0 is expected to give null, not the unchanged image.
        assertNull(blur.apply(source, 0));
        Bitmap blurred = blur.apply(source, 3);
        int middle = blurred.getWidth() / 2;
        // The middle row keeps the sampled pixels away from the top and bottom edges.
        int y = blurred.getHeight() / 2;
        for (int x = 0; x < blurred.getWidth(); x++) {
            // Using >>> keeps alpha unsigned, so 0x80 compares as 128 rather than as a negative
            // value.
            assertEquals(0x80, blurred.getPixel(x, y) >>> 24);
        }
        int left = blurred.getPixel(middle - 2, y) & 0xFF;
        int right = blurred.getPixel(middle + 1, y) & 0xFF;
        // With width 40, the step is at 20. Pixel 18 on the black side and pixel 21 on the white
        // side must both be mixed, with the left one darker.
        assertTrue(left > 0 && left < right && right < 255);
        assertEquals(0, blurred.getPixel(0, y) & 0xFF);
        // The outer ends lie far beyond radius 3 from the step, so they must stay pure black and
        // pure white.
        assertEquals(255, blurred.getPixel(blurred.getWidth() - 1, y) & 0xFF);
    }

    @Test
    public void everyStackBlurGivesNullBelowRadiusOneKeepsAlphaAndSoftensAnEdge() throws Exception {
        // The lambdas fix the scale at 1, so every blur goes through the same two-argument check.
        checkBlur((bitmap, radius) -> CropBlur.stackBlur(bitmap, 1f, radius), edge(40, 20));
        checkBlur(BlurUtils::stackBlur, edge(40, 20));
        CircleFocus circle = TestImages.openEditor(CircleFocus.class);
        GradientFocus gradient = TestImages.openEditor(GradientFocus.class);
        // These scale the result back to their photo's size, 320 x 213.
        checkBlur((bitmap, radius) -> circle.stackBlur(bitmap, 1f, radius), edge(320, 213));
        checkBlur((bitmap, radius) -> gradient.stackBlur(bitmap, 1f, radius), edge(320, 213));
    }

    @Test
    public void everyCaptureTrimKeepsTheOpaqueBoundsOrGivesNull() throws Exception {
        // Each pair is an editor and the name of its trim method; every method takes a single
        // Bitmap.
        Object[][] trims = {
                {new CropBlur(), "cropToContent"}, {new FingerBackgroundBlur(), "trimTransparent"},
                {new CircleFocus(), "cropToContent"}, {new GradientFocus(), "cropToContent"}, {new GrayEraser(), "cropToContent"}};
        for (Object[] trim : trims) {
            Method method = trim[0].getClass().getDeclaredMethod((String) trim[1], Bitmap.class);
            method.setAccessible(true);
            Bitmap capture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            // A fully transparent capture has no content, so the trim must give null.
            assertNull(trim[1] + " of " + trim[0], method.invoke(trim[0], capture));
            capture.setPixel(10, 5, 0x01000000);
            capture.setPixel(19, 9, 0xFF00FF00);
            Bitmap trimmed = (Bitmap) method.invoke(trim[0], capture);
            assertEquals(10, trimmed.getWidth());
            assertEquals(5, trimmed.getHeight());
            // Alpha 1 counts as content. The bounds run x 10 to 19 and y 5 to 9, giving a 10 x 5
            // bitmap whose corner (9, 4) is the green pixel.
            assertEquals(0xFF00FF00, trimmed.getPixel(9, 4));
        }
    }

    private static View eraser(Activity editor) {
        // The first child of eraseLayout is the view that takes the touches.
        return ((ViewGroup) editor.findViewById(R.id.eraseLayout)).getChildAt(0);
    }

    @Test
    public void theBlurErasersBrushTakesItsSizeAndOffsetFromTheSliders() throws Exception {
        FingerBackgroundBlur editor = TestImages.openEditor(FingerBackgroundBlur.class);
        // Size 20 gives a 30 px brush; x 80 moves it 60 px right; y stays at its start, 120 px up.
        TestImages.slide(editor, R.id.sizeSeekBar, 20);
        TestImages.slide(editor, R.id.xMoveSeekBar, 80);
        // The finger moves along y 200 from x 60 to 100. With the offsets, the brush paints along
        // y 80 from x 120 to 160.
        TestImages.drag(eraser(editor), 60, 200, 100, 200);
        Bitmap shown = EditorsTest.frame(editor.findViewById(R.id.midRelative));
        Bitmap sharp = EditorsTest.frame(editor.findViewById(R.id.backImage));
        // The square at (137, 77) lies inside the painted stroke, so it shows the sharp photo.
        assertTrue(TestImages.difference(shown, 137, 77, sharp, 137, 77, 6) < 10);
        // At y 97 the square is more than the 15 px brush radius below the stroke, so it stays
        // blurred.
        assertTrue(TestImages.difference(shown, 137, 97, sharp, 137, 97, 6) > 30);
        // The finger's own spot is not painted, which proves the brush really is offset from the
        // finger.
        assertTrue(TestImages.difference(shown, 77, 197, sharp, 77, 197, 6) > 30);
        // The brush sliders change only the brush: what was erased stays erased.
        TestImages.slide(editor, R.id.sizeSeekBar, 40);
        TestImages.slide(editor, R.id.xMoveSeekBar, 50);
        TestImages.slide(editor, R.id.yMoveSeekBar, 50);
        // The frame is read again after the sliders move; the earlier stroke must still match the
        // sharp photo.
        shown = EditorsTest.frame(editor.findViewById(R.id.midRelative));
        assertTrue(TestImages.difference(shown, 137, 77, sharp, 137, 77, 6) < 10);
    }

    @Test
    public void theGrayErasersBrushTakesItsSizeAndOffsetFromTheSliders() throws Exception {
        GrayEraser editor = TestImages.openEditor(GrayEraser.class);
        // Size 20 gives a 30 px brush; x 80 moves it 60 px right and y 30 moves it 40 px up.
        TestImages.slide(editor, R.id.sizeSeekBar, 20);
        TestImages.slide(editor, R.id.xMoveSeekBar, 80);
        TestImages.slide(editor, R.id.yMoveSeekBar, 30);
        // With y moving it 40 px up, the brush paints along y 160 from x 120 to 160.
        TestImages.drag(eraser(editor), 60, 200, 100, 200);
        Bitmap shown = EditorsTest.frame(editor.findViewById(R.id.midRelative));
        // This square covers y 150 to 169, across the stroke, so the erased gray shows colour
        // there.
        assertTrue(TestImages.colourfulness(shown, 130, 150, 20) > 200);
        // Rows 180 to 189 lie beyond the 15 px radius of the stroke, so they stay gray.
        assertTrue(TestImages.colourfulness(shown, 130, 180, 10) < 20);
        // The square around the finger itself must stay gray.
        assertTrue(TestImages.colourfulness(shown, 70, 190, 20) < 20);
    }
}
