/*
 * Drives the gallery, the share screen, the offline ad slot, the push notification and the
 * tutorial dialog through real activity lifecycles under Robolectric. Each test reads what was
 * started, shown or posted through shadows. Test images come from TestImages and ImageSaver. The
 * share screen is reached through a FileProvider content URI that openShareScreen builds, just as
 * the editors pass it. The FileProvider path cache is emptied before every test, so URIs resolve
 * against that test's own files folder.
 */
package best.blurbackground.DSLReffect;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import best.blurbackground.DSLReffect.Focus.GradientFocus;
import best.blurbackground.DSLReffect.appgallery.AppGallery;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import helpers.ImageSaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class GalleryShareAndPushTest {
    /**
     * All files, permissions and system services in these tests go through this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // This must run before any content URI is built, or FileProvider could map paths to a
        // folder left from an earlier test.
        TestImages.clearFileProviderCache();
    }

    @Test
    public void theGalleryListsTheSavedImagesNewestFirstAndOpensTheShareScreen() throws Exception {
        File older = ImageSaver.getInstance().saveBitmap(app, TestImages.bitmap(60, 40), "Blur");
        // This moves the first save 5 s into the past, so its timestamp is strictly older even if
        // both saves land in the same clock tick. Newest-first order then puts the 40 x 60 image
        // at row 0.
        older.setLastModified(older.lastModified() - 5000);
        ImageSaver.getInstance().saveBitmap(app, TestImages.bitmap(40, 60), "GrayScale");
        // The permission is granted up front, so the card tap is expected to open the gallery
        // rather than ask for access.
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.card_gallery).performClick();
        // One second of idle time lets any delayed work that the tap posted run before the started
        // intent is read.
        idleMainLooper(1, TimeUnit.SECONDS);
        Intent galleryIntent = shadowOf(menu).getNextStartedActivity();
        assertEquals(AppGallery.class.getName(), galleryIntent.getComponent().getClassName());

        AppGallery gallery = Robolectric.buildActivity(AppGallery.class, galleryIntent).setup().get();
        ViewGroup list = gallery.findViewById(R.id.gallery_list);
        // There is one row per saved image: the Blur save and the GrayScale save.
        assertEquals(2, list.getChildCount());
        list.getChildAt(0).performClick();
        Bitmap shared = TestImages.shared(app, shadowOf(gallery).getNextStartedActivity());
        // A width of 40 means row 0 held the later 40 x 60 GrayScale save, not the 60 x 40 Blur
        // one, which proves the newest-first order.
        assertEquals(40, shared.getWidth());
    }

    @Test
    public void anEmptyGallerySaysSo() {
        // Nothing is saved in this test, so the list is empty and the empty-state view must be
        // visible.
        AppGallery gallery = Robolectric.buildActivity(AppGallery.class).setup().get();
        assertTrue(gallery.findViewById(R.id.gallery_empty).isShown());
    }

    /** The share screen for a saved image, opened with its content URI as the editors pass it. */
    private ShareActivity openShareScreen() {
        File saved = ImageSaver.getInstance().saveBitmap(app, TestImages.bitmap(60, 40), "Blur");
        // The authority must match the provider the app declares. getUriForFile throws
        // IllegalArgumentException for a file outside the provider's configured paths.
        String uri = androidx.core.content.FileProvider.getUriForFile(app, "best.blurbackground.DSLReffect.fileprovider", saved).toString();
        // The URI goes in as the share_path string extra. The chooser check below compares it
        // against the stream that is sent.
        return Robolectric.buildActivity(ShareActivity.class, new Intent(app, ShareActivity.class).putExtra("share_path", uri)).setup().get();
    }

    @Test
    public void theShareScreenPreviewsTheImageToastsAMissingAppAndSharesThroughTheChooser() throws Exception {
        ShareActivity share = openShareScreen();
        // Robolectric's MediaStore hands back a stand-in bitmap for the image; the preview shows it.
        assertTrue(((ImageView) share.findViewById(R.id.pager)).getDrawable() instanceof BitmapDrawable);

        // No Twitter app is installed under Robolectric, so the tap is expected to toast instead
        // of starting anything.
        share.findViewById(R.id.twitter_layout).performClick();
        assertEquals("Twitter is not currently installed on your phone", ShadowToast.getTextOfLatestToast());
        share.findViewById(R.id.more_layout).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps the send intent, and its stream must be the very content URI the
        // screen was opened with.
        assertEquals(share.getIntent().getStringExtra("share_path"), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void theHomeAndShareScreensOpenOfflineWithoutTheirAdSlot() throws Exception {
        // A null active network makes the device look offline. Both screens are then expected to
        // hide their ad slot but keep their main controls.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        assertFalse(menu.findViewById(R.id.half_ad).isShown());
        assertTrue(menu.findViewById(R.id.card_crop_blur).isShown());
        ShareActivity share = openShareScreen();
        assertFalse(share.findViewById(R.id.half_ad).isShown());
        assertTrue(share.findViewById(R.id.more_layout).isShown());
    }

    @Test
    public void aPushMessageShowsANotificationThatOpensTheSplash() {
        // setupService runs the service's onCreate, so onMessageReceived is called on a ready
        // service.
        MyFireBaseMessagingService service = Robolectric.setupService(MyFireBaseMessagingService.class);
        Bundle data = new Bundle();
        data.putString("body", "New effects");
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        // The expected text is the data map's string form, {body=New effects}, not the body value
        // alone.
        assertEquals("{body=New effects}", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent inside the content PendingIntent shows where a tap on the notification
        // leads.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void aTutorialClosedWithItsBoxTickedStaysAway() throws Exception {
        Intent intent = new Intent(app, GradientFocus.class).putExtra("path", TestImages.photo(app, 300, 200).getPath());
        Robolectric.buildActivity(GradientFocus.class, intent).setup();
        android.app.Dialog tutorial = ShadowDialog.getLatestDialog();
        // The gradient editor is expected to show its tutorial as soon as it opens on a photo.
        assertTrue(tutorial.isShowing());
        ((android.widget.CheckBox) tutorial.findViewById(R.id.preview_check_box)).setChecked(true);
        ((CardView) tutorial.findViewById(R.id.close_btn_preview)).performClick();
        assertFalse(tutorial.isShowing());
        Robolectric.buildActivity(GradientFocus.class, intent).setup();
        // Opening a second editor must not show a new dialog. The latest dialog is still the first
        // tutorial, which holds only if the ticked box was remembered across activity instances.
        assertEquals(tutorial, ShadowDialog.getLatestDialog());
    }
}
