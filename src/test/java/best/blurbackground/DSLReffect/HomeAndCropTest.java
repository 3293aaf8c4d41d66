/*
 * Covers how the app starts up, in three steps. The splash screen hands off to the home menu after
 * a delay. The menu's tool cards request the image permission, pick an image and pass its file
 * path to the crop screen. The crop screen turns, subsamples and saves the image, then opens the
 * editor chosen by its click code. The helpers splashOpens, tapCard and cropScreen build the
 * activities in the order the app reaches them, and PickedCursor plays the content provider row
 * that a pick returns. Saved crops are read back from the fixed crop.jpg under the files folder.
 */
package best.blurbackground.DSLReffect;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;
import org.robolectric.RuntimeEnvironment;

import best.blurbackground.DSLReffect.EraserBlur.FingerBackgroundBlur;
import best.blurbackground.DSLReffect.Overlay.OverLays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.TimeUnit;

import ads.ConsentPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeAndCropTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent splashOpens() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // idleMainLooper advances the fake clock rather than sleeping. Nothing started after 3 s,
        // but something started by 5 s, puts the splash delay between the two.
        idleMainLooper(3, TimeUnit.SECONDS);
        assertNull("the splash waits", shadowOf(splash).peekNextStartedActivity());
        idleMainLooper(2, TimeUnit.SECONDS);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashOpensTheHomeScreenOnFirstAndLaterStarts() {
        assertEquals(MainMenu.class.getName(), splashOpens().getComponent().getClassName());
        assertTrue("consent is stored on the first start", ConsentPreferences.getInstance(app).isConsentObtained());
        // The second call runs with consent already stored, so it covers the later-start path.
        assertEquals(MainMenu.class.getName(), splashOpens().getComponent().getClassName());
        // A splash destroyed before its delay ends, as a rotation does, opens nothing.
        ActivityController<SplashScreen> rotated = Robolectric.buildActivity(SplashScreen.class).setup();
        rotated.pause().stop().destroy();
        // Idling the full 5 s goes past the point where a live splash would have started the menu.
        idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(shadowOf(rotated.get()).getNextStartedActivity());
    }

    private MainMenu tapCard(int cardId) {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(cardId).performClick();
        // The idle time lets delayed work from the tap run before the caller inspects what was
        // started or requested.
        idleMainLooper(1, TimeUnit.SECONDS);
        return menu;
    }

    @Test
    public void aToolCardPicksAnImageAndHandsItsPathToTheCropScreen() {
        // With the permission granted, the tap goes straight to the image picker instead of a
        // permission request.
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        MainMenu menu = tapCard(R.id.card_erase_blur);
        ShadowActivity.IntentForResult pick = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://gallery.test/images/7");
        // Earlier starts are cleared, so each receiveResult below is judged only by what it
        // starts.
        shadowOf(menu).clearNextStartedActivities();
        // A provider with no file path column, or with no row, hands on nothing.
        PickedCursor[] unusable = {new PickedCursor(true, null), new PickedCursor(false, "/sdcard/DCIM/gone.jpg")};
        // Each unusable row must start nothing and must still have its cursor closed.
        for (PickedCursor cursor : unusable) {
            shadowOf(app.getContentResolver()).setCursor(picked, cursor);
            // receiveResult feeds the pick back with the same intent the menu used to request it.
            shadowOf(menu).receiveResult(pick.intent, MainMenu.RESULT_OK, new Intent().setData(picked));
            assertNull(shadowOf(menu).getNextStartedActivity());
            assertTrue(cursor.closed);
        }
        shadowOf(app.getContentResolver()).setCursor(picked, new PickedCursor(true, "/sdcard/DCIM/picked.jpg"));
        shadowOf(menu).receiveResult(pick.intent, MainMenu.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(menu).getNextStartedActivity();
        assertEquals(NewCropImage.class.getName(), crop.getComponent().getClassName());
        assertEquals("/sdcard/DCIM/picked.jpg", crop.getStringExtra("path"));
        // The erase-blur card passes tool code 2 in click. The crop tests below expect 2 to open
        // FingerBackgroundBlur and 0 to open OverLays.
        assertEquals(2, crop.getIntExtra("click", -1));
    }

    /** The picked image's row: a path in the DATA column, or no such column when path is null. */
    private static class PickedCursor extends BaseCursor {
        /**
         * When false, moveToFirst reports an empty result.
         */
        private final boolean hasRow;
        /**
         * When null, the DATA column is absent, because getColumnIndex gives -1 for it.
         */
        private final String path;
        /**
         * close sets this flag, so the test can check that the menu closes the cursor on every
         * path.
         */
        boolean closed;

        PickedCursor(boolean hasRow, String path) {
            this.hasRow = hasRow;
            this.path = path;
        }

        @Override
        public boolean moveToFirst() {
            return hasRow;
        }

        @Override
        public int getColumnIndex(String column) {
            // DATA is the only column known, at index 0, and only when a path was given. Any other
            // name gives -1, the value Cursor uses for a missing column.
            return path != null && column.equals(MediaStore.Images.Media.DATA) ? 0 : -1;
        }

        @Override
        public String getString(int column) {
            // Reading with no row, or at a wrong index, throws. The test then fails if the menu
            // reads a value it did not check for first.
            if (!hasRow || column != 0) {
                throw new IllegalStateException("no value at column " + column);
            }
            return path;
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    @Test
    public void aDenialWithNoRationaleLeftOffersTheSettings() {
        // No permission is granted here, so the tap is expected to request READ_MEDIA_IMAGES.
        MainMenu menu = tapCard(R.id.card_circle_focus);
        ShadowActivity.PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
        assertEquals("android.permission.READ_MEDIA_IMAGES", request.requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED. With no rationale left to show, the menu is
        // expected to offer its settings dialog.
        menu.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Grant", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    private NewCropImage cropScreen(File photo, int tool) {
        // click selects which editor the crop screen opens after saving.
        Intent intent = new Intent(app, NewCropImage.class).putExtra("path", photo.getPath()).putExtra("click", tool);
        return Robolectric.buildActivity(NewCropImage.class, intent).setup().get();
    }

    private Bitmap savedCrop() {
        // Every save overwrites this same path, so only the latest crop can be read.
        return BitmapFactory.decodeFile(new File(app.getFilesDir(), "DSLR Camera/camera/crop.jpg").getPath());
    }

    @Test
    public void theCropScreenTurnsSavesAndOpensTheToolsEditor() throws Exception {
        NewCropImage crop = cropScreen(TestImages.photo(app, 400, 200), 2);
        // twol turns the photo a quarter turn, so the 400 x 200 photo is saved as 200 wide and 400
        // high.
        crop.findViewById(R.id.twol).performClick();
        // fourl saves the crop and starts the editor for tool 2.
        crop.findViewById(R.id.fourl).performClick();
        Intent editor = shadowOf(crop).getNextStartedActivity();
        assertEquals(FingerBackgroundBlur.class.getName(), editor.getComponent().getClassName());
        assertEquals(new File(app.getFilesDir(), "DSLR Camera/camera/crop.jpg").getPath(), editor.getStringExtra("path"));
        Bitmap saved = savedCrop();
        assertEquals(200, saved.getWidth());
        assertEquals(400, saved.getHeight());
        // Turned left: the blue right half is on top now.
        assertTrue((saved.getPixel(5, 15) & 0xFF) > 200 && (saved.getPixel(5, 15) >> 16 & 0xFF) < 60);
        // Near the bottom-left corner, the red of the photo's left half must show, at the other
        // end of the turn.
        assertTrue((saved.getPixel(15, 385) >> 16 & 0xFF) > 200 && (saved.getPixel(15, 385) & 0xFF) < 60);
        // The crop screen finishes itself after handing off to the editor.
        assertTrue(crop.isFinishing());

        NewCropImage discarded = cropScreen(TestImages.photo(app, 400, 200), 2);
        // onel discards the crop: the screen finishes and starts nothing.
        discarded.findViewById(R.id.onel).performClick();
        assertTrue(discarded.isFinishing());
        assertNull(shadowOf(discarded).getNextStartedActivity());
    }

    @Test
    public void theOverlayToolCropsASquare() throws Exception {
        NewCropImage crop = cropScreen(TestImages.photo(app, 400, 200), 0);
        crop.findViewById(R.id.fourl).performClick();
        assertEquals(OverLays.class.getName(), shadowOf(crop).getNextStartedActivity().getComponent().getClassName());
        // The 400 x 200 photo gives a 200 x 200 square, set by its shorter side.
        assertEquals(200, savedCrop().getWidth());
        assertEquals(200, savedCrop().getHeight());
    }

    @Test
    public void theCropScreenSubsamplesLargePhotosAndTurnsThemUprightFromExif() throws Exception {
        // The photo is written as a JPEG so the orientation tag can be added to the file.
        File photo = TestImages.photo(app, "large.jpg", 2400, 1200, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // In EXIF, orientation 6 means the image must be turned 90 degrees clockwise to stand
        // upright.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        NewCropImage crop = cropScreen(photo, 2);
        // Saving writes the subsampled, turned bitmap. The 2400 x 1200 photo halves to 1200 x 600,
        // and the quarter turn makes it 600 x 1200.
        crop.findViewById(R.id.fourl).performClick();
        // round(2400 / 1000) = 2, then turned by 90 degrees.
        assertEquals(600, savedCrop().getWidth());
        assertEquals(1200, savedCrop().getHeight());
    }
}
