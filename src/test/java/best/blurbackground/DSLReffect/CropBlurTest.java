/*
 * Robolectric test of the crop-blur flow. Opening CropBlur starts the tracing screen, and a traced
 * square becomes an alpha cut-out. Returning RESULT_OK then leads to a saved composite that is
 * sharp inside the outline and blurred outside. Finally, the blur slider at 0 shows the background
 * unblurred.
 */
package best.blurbackground.DSLReffect;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import best.blurbackground.DSLReffect.CropBlur.CropBlur;
import best.blurbackground.DSLReffect.CropBlur.FingerCroppingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class CropBlurTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestImages.clearFileProviderCache();
    }

    @Test
    public void aTracedOutlineStaysSharpOverTheBlurredPhotoAndSaveOpensTheShareScreen() throws Exception {
        CropBlur editor = TestImages.openEditor(CropBlur.class);
        Intent tracing = shadowOf(editor).getNextStartedActivity();
        assertEquals(FingerCroppingActivity.class.getName(), tracing.getComponent().getClassName());

        // The 300x200 photo fills the container's width and is centred in its height.
        int top = (CropBlur.containerHeight - 200 * CropBlur.containerWidth / 300) / 2;
        FingerCroppingActivity cropping = Robolectric.buildActivity(FingerCroppingActivity.class, tracing).setup().get();
        // Five points trace the square from x 40 to x 140 and end one pixel below the start, which
        // closes the outline.
        TestImages.drag(cropping.findViewById(R.id.customview), 40, top + 40, 140, top + 40, 140, top + 140, 40, top + 140, 40, top + 41);
        cropping.findViewById(R.id.donelinear).performClick();
        assertTrue(cropping.isFinishing());
        Bitmap cutOut = FingerCroppingActivity.croppedBitmap;
        // The shift by 24 keeps only the alpha byte: fully opaque at the square's centre, fully
        // transparent at x 200 outside it.
        assertEquals(255, cutOut.getPixel(90, top + 90) >>> 24);
        assertEquals(0, cutOut.getPixel(200, top + 90) >>> 24);

        // Hands the tracing result back to the editor as if FingerCroppingActivity had finished,
        // then lets the posted work run.
        shadowOf(editor).receiveResult(tracing, CropBlur.RESULT_OK, null);
        idleMainLooper();
        editor.findViewById(R.id.savelinear).performClick();
        Intent share = TestImages.awaitStarted(editor);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The saved file is found by the URI's last segment inside the folder ImageSaver writes
        // to.
        File saved = new File(app.getFilesDir(), "DSLR Camera/saved/" + android.net.Uri.parse(share.getStringExtra("share_path")).getLastPathSegment());
        Bitmap result = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(CropBlur.containerWidth, result.getWidth());
        // Inside the outline the tiles are as sharp as the photo; outside they are blurred.
        assertTrue(TestImages.difference(result, 70, 70, CropBlur.scaledImageBitmap, 70, top + 70, 40) < 30);
        assertTrue(TestImages.difference(result, 220, 70, CropBlur.scaledImageBitmap, 220, top + 70, 40) > 60);

        // The blur bar takes the value it is let go at: 0 shows the background sharp.
        TestImages.slide(editor, R.id.blur_seekbar, 0);
        ImageView background = editor.findViewById(R.id.background_imageview);
        Bitmap shown = ((BitmapDrawable) background.getDrawable()).getBitmap();
        // The shown background and the scaled bitmap share coordinates, so the same y is used for
        // both.
        assertTrue(TestImages.difference(shown, 220, top + 70, CropBlur.scaledImageBitmap, 220, top + 70, 40) < 10);
    }
}
