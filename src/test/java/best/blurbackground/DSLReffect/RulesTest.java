package best.blurbackground.DSLReffect;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import best.blurbackground.DSLReffect.CropBlur.CropBlur;
import best.blurbackground.DSLReffect.EraserBlur.FingerBackgroundBlur;
import best.blurbackground.DSLReffect.Focus.CircleFocus;
import best.blurbackground.DSLReffect.Focus.GradientFocus;
import best.blurbackground.DSLReffect.GrayScale.GrayEraser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.function.BiFunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void computeFitSizeFitsTheLongerSideAndSquaresTheSmallerContainerSide() {
        CropBlur.computeFitSize(4000, 3000, 1080, 1500);
        assertEquals(1080, CropBlur.scaledWidth, 0.01);
        assertEquals(810, CropBlur.scaledHeight, 0.01);
        CropBlur.computeFitSize(2000, 4000, 1080, 1500);
        assertEquals(750, CropBlur.scaledWidth, 0.01);
        assertEquals(1500, CropBlur.scaledHeight, 0.01);
        CropBlur.computeFitSize(500, 500, 1080, 1500);
        assertEquals(1080, CropBlur.scaledWidth, 0.01);
        assertEquals(1080, CropBlur.scaledHeight, 0.01);
    }

    /** Half transparent: black on the left half, white on the right. */
    private static Bitmap edge(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, x < width / 2 ? 0x80000000 : 0x80FFFFFF);
            }
        }
        return bitmap;
    }

    private static void checkBlur(BiFunction<Bitmap, Integer, Bitmap> blur, Bitmap source) {
        assertNull(blur.apply(source, 0));
        Bitmap blurred = blur.apply(source, 3);
        int middle = blurred.getWidth() / 2;
        int y = blurred.getHeight() / 2;
        for (int x = 0; x < blurred.getWidth(); x++) {
            assertEquals(0x80, blurred.getPixel(x, y) >>> 24);
        }
        int left = blurred.getPixel(middle - 2, y) & 0xFF;
        int right = blurred.getPixel(middle + 1, y) & 0xFF;
        assertTrue(left > 0 && left < right && right < 255);
        assertEquals(0, blurred.getPixel(0, y) & 0xFF);
        assertEquals(255, blurred.getPixel(blurred.getWidth() - 1, y) & 0xFF);
    }

    @Test
    public void everyStackBlurGivesNullBelowRadiusOneKeepsAlphaAndSoftensAnEdge() throws Exception {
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
        Object[][] trims = {
                {new CropBlur(), "cropToContent"}, {new FingerBackgroundBlur(), "trimTransparent"},
                {new CircleFocus(), "cropToContent"}, {new GradientFocus(), "cropToContent"}, {new GrayEraser(), "cropToContent"}};
        for (Object[] trim : trims) {
            Method method = trim[0].getClass().getDeclaredMethod((String) trim[1], Bitmap.class);
            method.setAccessible(true);
            Bitmap capture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            assertNull(trim[1] + " of " + trim[0], method.invoke(trim[0], capture));
            capture.setPixel(10, 5, 0x01000000);
            capture.setPixel(19, 9, 0xFF00FF00);
            Bitmap trimmed = (Bitmap) method.invoke(trim[0], capture);
            assertEquals(10, trimmed.getWidth());
            assertEquals(5, trimmed.getHeight());
            assertEquals(0xFF00FF00, trimmed.getPixel(9, 4));
        }
    }

    private static void slide(Activity editor, int seekBarId, int progress) {
        SeekBar bar = editor.findViewById(seekBarId);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
    }

    private static View eraser(Activity editor) {
        return ((ViewGroup) editor.findViewById(R.id.eraseLayout)).getChildAt(0);
    }

    @Test
    public void theBlurErasersBrushTakesItsSizeAndOffsetFromTheSliders() throws Exception {
        FingerBackgroundBlur editor = TestImages.openEditor(FingerBackgroundBlur.class);
        // Size 20 gives a 30 px brush; x 80 moves it 60 px right; y stays at its start, 120 px up.
        slide(editor, R.id.sizeSeekBar, 20);
        slide(editor, R.id.xMoveSeekBar, 80);
        TestImages.drag(eraser(editor), 60, 200, 100, 200);
        Bitmap shown = EditorsTest.frame(editor.findViewById(R.id.midRelative));
        Bitmap sharp = EditorsTest.frame(editor.findViewById(R.id.backImage));
        assertTrue(TestImages.difference(shown, 137, 77, sharp, 137, 77, 6) < 10);
        assertTrue(TestImages.difference(shown, 137, 97, sharp, 137, 97, 6) > 30);
        assertTrue(TestImages.difference(shown, 77, 197, sharp, 77, 197, 6) > 30);
    }

    @Test
    public void theGrayErasersBrushTakesItsSizeAndOffsetFromTheSliders() throws Exception {
        GrayEraser editor = TestImages.openEditor(GrayEraser.class);
        // Size 20 gives a 30 px brush; x 80 moves it 60 px right and y 30 moves it 40 px up.
        slide(editor, R.id.sizeSeekBar, 20);
        slide(editor, R.id.xMoveSeekBar, 80);
        slide(editor, R.id.yMoveSeekBar, 30);
        TestImages.drag(eraser(editor), 60, 200, 100, 200);
        Bitmap shown = EditorsTest.frame(editor.findViewById(R.id.midRelative));
        assertTrue(TestImages.colourfulness(shown, 130, 150, 20) > 200);
        assertTrue(TestImages.colourfulness(shown, 130, 180, 10) < 20);
        assertTrue(TestImages.colourfulness(shown, 70, 190, 20) < 20);
    }
}
