/*
 * Lets the user pick one of eight tool cards, then opens either the image picker or the app's
 * gallery screen, and starts the editor with the chosen image. A card click stores a tool code in
 * selectedTool, stops the shared animation on the other cards and plays it on the tapped one. When
 * the animation ends, its listener runs the permission check, which either asks for the photo
 * permission or goes straight to pickImageFromGallery. The picker result comes back in
 * onActivityResult, which turns the picked URI into a file path and passes it with the tool code
 * to NewCropImage. onCreate also shows a native ad when the network is up and ads are enabled, and
 * onDestroy releases the ad objects.
 */
package best.blurbackground.DSLReffect;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import best.blurbackground.DSLReffect.appgallery.AppGallery;
import best.blurbackground.DSLReffect.unified.GalaxyAdsUtils;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.File;

import ads.NativeAdHolder;

public class MainMenu extends AppCompatActivity {
    /**
     * Set only when onCreate had to start a fresh native ad load, so onDestroy knows to destroy
     * that ad as well.
     */
    boolean adNotLoaded;
    NativeAdHolder adHolder;
    NativeAd nativeAd;
    NativeAdView nativeAdView;
    private CardView cardCropBlur;
    private CardView cardEraseBlur;
    private CardView cardCircleFocus;
    private CardView cardGradientBlur;
    private CardView cardOverlay;
    private CardView cardGrayScale;
    private CardView cardShapes;
    private CardView cardGallery;
    /**
     * Tool code of the last tapped card, -1 until a card is tapped: 0 cardOverlay, 1 cardCropBlur,
     * 2 cardEraseBlur, 3 cardCircleFocus, 4 cardGrayScale, 5 cardGradientBlur, 6 cardShapes, 30
     * cardGallery. It is read when the animation ends, when the picker opens and when the result
     * is forwarded as the "click" extra.
     */
    private int selectedTool = -1;
    /**
     * One Animation object is shared by every card, and the single listener set in onCreate starts
     * the next step, so the end callback acts on selectedTool as it stands at that moment.
     */
    private Animation buttonsAnimation;
    /**
     * Read while the activity is being constructed, so it depends on MyApplication.onCreate having
     * already set the singleton; Android creates the application object before any activity.
     */
    GalaxyAdsUtils adsUtils = MyApplication.getInstance().getAdsUtils();
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started; each grant or denial lands in onPermissionResult.
     */
    ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> onPermissionResult(granted));

    private void onShapesClicked(View view) {
        selectedTool = 6;
        // Click listeners already run on the main thread, so runOnUiThread runs the clear method
        // at once, before the animation starts on the chosen card.
        runOnUiThread(this::clearAnimationsExceptShapes);
        cardShapes.startAnimation(buttonsAnimation);
    }

    private void clearAnimationsExceptGallery() {
        cardEraseBlur.clearAnimation();
        cardCircleFocus.clearAnimation();
        cardGradientBlur.clearAnimation();
        cardCropBlur.clearAnimation();
        cardOverlay.clearAnimation();
        cardShapes.clearAnimation();
        cardGrayScale.clearAnimation();
    }

    private void onGalleryClicked(View view) {
        selectedTool = 30;
        runOnUiThread(this::clearAnimationsExceptGallery);
        cardGallery.startAnimation(buttonsAnimation);
    }

    private void clearAnimationsExceptErase() {
        cardCropBlur.clearAnimation();
        cardCircleFocus.clearAnimation();
        cardGradientBlur.clearAnimation();
        cardOverlay.clearAnimation();
        cardGrayScale.clearAnimation();
        cardShapes.clearAnimation();
        cardGallery.clearAnimation();
    }

    private void onEraseClicked(View view) {
        selectedTool = 2;
        runOnUiThread(this::clearAnimationsExceptErase);
        cardEraseBlur.startAnimation(buttonsAnimation);
    }


    private void clearAnimationsExceptCircleFocus() {
        // Unlike the other clear methods, this one sets the tool code itself, and
        // onCircleFocusClicked depends on it running before the animation starts.
        selectedTool = 3;
        cardCropBlur.clearAnimation();
        cardEraseBlur.clearAnimation();
        cardGradientBlur.clearAnimation();
        cardOverlay.clearAnimation();
        cardGrayScale.clearAnimation();
        cardShapes.clearAnimation();
        cardGallery.clearAnimation();
    }

    private void onCircleFocusClicked(View view) {
        runOnUiThread(this::clearAnimationsExceptCircleFocus);
        cardCircleFocus.startAnimation(buttonsAnimation);
    }

    private void clearAnimationsExceptGradient() {
        cardCropBlur.clearAnimation();
        cardEraseBlur.clearAnimation();
        cardCircleFocus.clearAnimation();
        cardOverlay.clearAnimation();
        cardGrayScale.clearAnimation();
        cardShapes.clearAnimation();
        cardGallery.clearAnimation();
    }

    private void onGradientClicked(View view) {
        selectedTool = 5;
        runOnUiThread(this::clearAnimationsExceptGradient);
        cardGradientBlur.startAnimation(buttonsAnimation);
    }

    private void clearAnimationsExceptOverlay() {
        cardEraseBlur.clearAnimation();
        cardCircleFocus.clearAnimation();
        cardGradientBlur.clearAnimation();
        cardCropBlur.clearAnimation();
        cardGrayScale.clearAnimation();
        cardShapes.clearAnimation();
        cardGallery.clearAnimation();
    }

    private void onOverlayClicked(View view) {
        selectedTool = 0;
        runOnUiThread(this::clearAnimationsExceptOverlay);
        cardOverlay.startAnimation(buttonsAnimation);
    }

    /**
     * Yes-button handler of the rationale dialog shown from Tiramisu on; it asks again for
     * READ_MEDIA_IMAGES through the same launcher.
     */
    private void requestMediaImagesPermission(DialogInterface dialog, int which) {
        permissionLauncher.launch("android.permission.READ_MEDIA_IMAGES");
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Yes-button handler of the rationale dialog shown below Tiramisu; it asks again for
     * WRITE_EXTERNAL_STORAGE.
     */
    private void requestStoragePermission(DialogInterface dialog, int which) {
        permissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    private static void dismissStorageDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void openAppSettings(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens the system details screen for this app, addressed by a package URI built from the
        // app's own package name, where the user can grant the permission by hand.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Below Marshmallow, permissions are granted at install time, so the picker opens directly;
     * from Marshmallow on, requestPhotoPermission checks first.
     */
    private void checkPermissionThenPick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPhotoPermission();
        } else {
            pickImageFromGallery();
        }
    }

    /**
     * Shown only after a denial for which the system offers no rationale, which is the case once
     * the user has chosen not to be asked again; Grant leads to the app settings and Cancel just
     * closes.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Need Storage Permission");
        builder.setMessage("This app needs storage permission.\nGrant Storage Permission in Settings");

        builder.setPositiveButton("Grant", (dialog, which) -> openAppSettings(dialog, which));

        builder.setNegativeButton("Cancel", (dialog, which) -> cancelDialog(dialog, which));

        builder.show();
    }

    /**
     * Runs the same steps as checkPermissionThenPick; the animation listener calls this one for
     * the gallery card, code 30.
     */
    private void checkPermissionAgain() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPhotoPermission();
        } else {
            pickImageFromGallery();
        }
    }

    /**
     * Launcher callback. On a grant, the picker or gallery opens for the current selectedTool. On
     * a denial, the settings dialog appears only when the system would show no rationale; a denial
     * that still allows a rationale ends here, and the next card tap asks again.
     */
    private void onPermissionResult(Boolean granted) {
        if (granted) {
            pickImageFromGallery();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (!shouldShowRequestPermissionRationale("android.permission.READ_MEDIA_IMAGES")) {
                    showPermissionDeniedDialog();
                }
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    showPermissionDeniedDialog();
                }
            }
        }
    }

    private void clearAnimationsExceptCropBlur() {
        cardEraseBlur.clearAnimation();
        cardCircleFocus.clearAnimation();
        cardGradientBlur.clearAnimation();
        cardOverlay.clearAnimation();
        cardGrayScale.clearAnimation();
        cardShapes.clearAnimation();
        cardGallery.clearAnimation();
    }

    private void onCropBlurClicked(View v) {
        selectedTool = 1;
        runOnUiThread(this::clearAnimationsExceptCropBlur);
        cardCropBlur.startAnimation(buttonsAnimation);
    }

    private void clearAnimationsExceptGrayScale() {
        cardEraseBlur.clearAnimation();
        cardCircleFocus.clearAnimation();
        cardGradientBlur.clearAnimation();
        cardCropBlur.clearAnimation();
        cardOverlay.clearAnimation();
        cardShapes.clearAnimation();
        cardGallery.clearAnimation();
    }

    private void onGrayScaleClicked(View view) {
        selectedTool = 4;
        runOnUiThread(this::clearAnimationsExceptGrayScale);
        cardGrayScale.startAnimation(buttonsAnimation);
    }

    private void clearAnimationsExceptShapes() {
        cardEraseBlur.clearAnimation();
        cardCircleFocus.clearAnimation();
        cardGradientBlur.clearAnimation();
        cardCropBlur.clearAnimation();
        cardOverlay.clearAnimation();
        cardGrayScale.clearAnimation();
        cardGallery.clearAnimation();
    }

    public void pickImageFromGallery() {
        // tool 30 is the gallery card: it opens the app's own gallery instead of the image picker
        if (selectedTool != 30) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Request code 102 is the one onActivityResult matches to read the picked image.
            startActivityForResult(intent, 102);
        } else {
            startActivity(new Intent(getApplicationContext(), AppGallery.class));
        }
    }

    /**
     * Chooses the permission by version: READ_MEDIA_IMAGES from Tiramisu on,
     * WRITE_EXTERNAL_STORAGE below. Each branch has three outcomes. Already granted opens the
     * picker, a rationale case shows a Yes/No dialog whose Yes repeats the request, and otherwise
     * the system prompt is launched directly, with its answer going to onPermissionResult.
     */
    public void requestPhotoPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String permission = "android.permission.READ_MEDIA_IMAGES";
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                pickImageFromGallery();
            } else if (shouldShowRequestPermissionRationale(permission)) {
                new AlertDialog.Builder(this)
                        .setTitle("Permission")
                        .setMessage("Permission is Required to Access Photos")
                        .setPositiveButton("Yes", (dialog, which) -> requestMediaImagesPermission(dialog, which))
                        .setNegativeButton("No", (dialog, which) -> dismissDialog(dialog, which))
                        .show();
            } else {
                permissionLauncher.launch(permission);
            }
        } else {
            String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                pickImageFromGallery();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                new AlertDialog.Builder(this)
                        .setTitle("Permission")
                        .setMessage("Permission is Required to Access Photos")
                        .setPositiveButton("Yes", (dialog, which) -> requestStoragePermission(dialog, which))
                        .setNegativeButton("No", (dialog, which) -> dismissStorageDialog(dialog, which))
                        .show();
            } else {
                permissionLauncher.launch(permission);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success, looks for edit_photo.jpg in the "DSLR Camera/camera" folder under the app's
        // internal files directory, creating the folder first if it is absent. If no file of that
        // name is there, externFile still points to the folder and that path is sent.
        if (requestCode == 90) {
            if (resultCode != RESULT_OK) {
                return;
            }
            File externFile = new File(getFilesDir() + "/DSLR Camera/camera/");
            if (!externFile.exists()) {
                // The mkdirs result is only printed to standard output; the listing below runs
                // either way.
                System.out.println(externFile.mkdirs());
            }
            File[] files = externFile.listFiles();
            for (File file : files) {
                if (file.getName().equals("edit_photo.jpg")) {
                    externFile = file;
                    break;
                }
            }

            Intent intent = new Intent(getApplicationContext(), NewCropImage.class);
            intent.putExtra("path", externFile.getAbsolutePath());
            intent.putExtra("click", selectedTool);
            startActivity(intent);

        } else if (requestCode == 102) {
            if (data == null) {
                return;
            }
            // The DATA column holds the file system path of the media item, which is what the
            // editor receives.
            String[] filePathColumn = new String[]{MediaStore.Images.Media.DATA};

            Uri selectedImage = data.getData();

            // Resolves the picked content URI to a file path through the DATA column, reading only
            // the first row. If the cursor is null, empty or has no DATA column, no editor is
            // started.
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            if (cursor != null) {
                boolean hasRow = cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                cursor.close();
                if (picturePath == null) {
                    return;
                }
                Intent intent = new Intent(getApplicationContext(), NewCropImage.class);
                intent.putExtra("path", picturePath);
                intent.putExtra("click", selectedTool);
                startActivity(intent);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sample);
        CardView halfAd = findViewById(R.id.half_ad);
        // The ad path runs only when both the network check and the ads flag pass; the cream
        // background is set only in that case, and otherwise the half_ad card is hidden.
        if (BlurUtils.isNetworkAvailable(getApplicationContext()) && adsUtils.isAdsEnabled()) {
            LinearLayout mainPage = findViewById(R.id.main_page);
            int color = getResources().getColor(R.color.cream);
            mainPage.setBackgroundColor(color);
            FrameLayout frameLayout = findViewById(R.id.frameLayout);
            TextView tv = findViewById(R.id.adload);
            // A native ad preloaded in the shared GalaxyAdsUtils is used when ready: it is
            // inflated into the ad_unified layout and handed to showNativeAd together with the
            // frame and the adload text view. Otherwise a new load is started into the same frame.
            adHolder = adsUtils.nativeAdHolder;
            if (adHolder != null && adHolder.isLoaded()) {
                nativeAd = adHolder.getNativeAd();
                LayoutInflater inflater = getLayoutInflater();
                NativeAdView root = (NativeAdView) inflater.inflate(R.layout.ad_unified, null);
                nativeAdView = root.findViewById(R.id.ad);
                adsUtils.showNativeAd(frameLayout, nativeAdView, tv, nativeAd);
            } else {
                adNotLoaded = true;
                adsUtils.loadNativeAd(frameLayout, tv);
            }
        } else {
            halfAd.setVisibility(View.GONE);
        }

        buttonsAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.buttonsanim);
        cardCropBlur = findViewById(R.id.card_crop_blur);
        cardEraseBlur = findViewById(R.id.card_erase_blur);
        cardCircleFocus = findViewById(R.id.card_circle_focus);
        cardGradientBlur = findViewById(R.id.card_gradient_blur);
        cardOverlay = findViewById(R.id.cardview_overlay);
        cardGrayScale = findViewById(R.id.cardview_gray_scale);
        cardShapes = findViewById(R.id.cardview_shapes);
        cardGallery = findViewById(R.id.card_gallery);
        cardCropBlur.setOnClickListener(this::onCropBlurClicked);
        cardEraseBlur.setOnClickListener(this::onEraseClicked);
        cardCircleFocus.setOnClickListener(this::onCircleFocusClicked);
        cardGradientBlur.setOnClickListener(this::onGradientClicked);
        cardOverlay.setOnClickListener(this::onOverlayClicked);
        cardGrayScale.setOnClickListener(this::onGrayScaleClicked);
        cardShapes.setOnClickListener(this::onShapesClicked);
        cardGallery.setOnClickListener(this::onGalleryClicked);

        // A tap takes effect only here: the permission check and picking begin after the card
        // animation ends, using the tool code set by the last tap.
        buttonsAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (selectedTool != 30)
                    checkPermissionThenPick();
                else
                    checkPermissionAgain();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // adsUtils is the app-wide instance; it is destroyed from here and the field is then
        // nulled, so this block runs only once. destroyNativeAd runs only when this activity
        // started its own load.
        if (adsUtils != null) {
            adsUtils.destroy();
            if (adNotLoaded)
                adsUtils.destroyNativeAd();
            adsUtils = null;
        }
        if (nativeAd != null)
            nativeAd = null;
        if (adHolder != null)
            adHolder = null;
        // nativeAdView is inflated in onCreate only when a preloaded ad was shown; it is destroyed
        // here and dropped.
        if (nativeAdView != null) {
            nativeAdView.destroy();
            nativeAdView = null;
        }
    }
}
