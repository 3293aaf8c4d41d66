/*
 * Loads the image named by the "path" extra into a crop view, scaled down for the screen and
 * turned upright from its EXIF orientation, and lets the user rotate, crop, save or discard it.
 * Saving writes the crop as a JPEG into app-private storage and asks the media scanner to index
 * it. It then passes openNextActivity as the callback to the ads helper's showInterstitialAd;
 * openNextActivity starts one of seven editors chosen by the "click" extra, giving it the saved
 * file's path. clickMode is set in onCreate and croppedPath in saveCroppedImage, and both must be
 * set before openNextActivity reads them. A banner is added only when the network is up and ads
 * are enabled, and onDestroy releases it and the shared ads helper.
 */
package best.blurbackground.DSLReffect;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import best.blurbackground.DSLReffect.EraserBlur.FingerBackgroundBlur;
import best.blurbackground.DSLReffect.Focus.CircleFocus;
import best.blurbackground.DSLReffect.Focus.GradientFocus;
import best.blurbackground.DSLReffect.GrayScale.GrayEraser;
import best.blurbackground.DSLReffect.Overlay.OverLays;
import best.blurbackground.DSLReffect.CropBlur.CropBlur;
import best.blurbackground.DSLReffect.unified.GalaxyAdsUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NewCropImage extends AppCompatActivity {
    LinearLayout discardLayout, rotateLeftLayout, rotateRightLayout, saveLayout;
    AdView adView;
    /**
     * Taken from the application singleton when the activity is constructed; onDestroy calls
     * destroy on it and then drops the reference.
     */
    GalaxyAdsUtils adsUtils = MyApplication.getInstance().getAdsUtils();
    FrameLayout adContainer;

    private CropImageView cropImageView;

    private int screenHeight;

    private int screenWidth;
    /**
     * Set only after a successful save, just before launchNextActivity, and passed on as the
     * "path" extra of the next editor.
     */
    private String croppedPath;
    /**
     * Values 0 to 6 pick the editor in openNextActivity; 0 also locks the crop frame to a square
     * in onCreate.
     */
    private int clickMode;
    private ImageView discardButton;
    private ImageView rotateLeftButton;
    private ImageView rotateRightButton;
    private ImageView saveButton;

    /**
     * Divides the longer side by reqWidth and rounds, so the height counts too in portrait images.
     * For example, 4000x3000 with reqWidth 1000 gives 4, 1400x900 gives 1.4 which rounds to 1, and
     * an image under half of reqWidth rounds to 0, which BitmapFactory treats like 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {
        int height = options.outHeight;
        int width = options.outWidth;
        int size = width >= height ? width : height;
        return Math.round((float) size / reqWidth);
    }

    /**
     * Converts the screen width from pixels to dp for the anchored adaptive banner, e.g. 1080 px
     * at density 2.75 gives 392 dp after truncation.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int widthAd = (int) (outMetrics.widthPixels / outMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getApplicationContext(), widthAd);
    }

    /**
     * Decodes in two passes, first the bounds and then the sampled pixels, and then applies the
     * EXIF rotation. It returns null after a toast when memory runs out. On any other exception,
     * such as ExifInterface failing to read the file, it decodes again with the same options, so
     * the image keeps its sampled size but is not rotated.
     */
    private Bitmap loadRotatedBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Read only the image bounds so the sample size can be computed.
        BitmapFactory.decodeFile(path, options);
        // A 320x480 screen gets a 400 px target and every other screen gets 1000 px. For example,
        // a 3000x2000 photo gets inSampleSize 3 on a 1080x1920 phone.
        int maxWidth = (screenWidth == 320 && screenHeight == 480) ? 400 : 1000;
        options.inSampleSize = calculateInSampleSize(options, maxWidth);
        // Must be reset, or the second decode would again return only bounds and no bitmap.
        options.inJustDecodeBounds = false;
        try {
            Bitmap src = BitmapFactory.decodeFile(path, options);
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix m = new Matrix();
            // These EXIF orientations mean the stored pixels are turned by 90, 180 and 270
            // degrees. Any other value, including the mirrored ones and the default normal one,
            // passes through with the identity matrix.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    m.postRotate(90.0f);
                    src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    m.postRotate(180.0f);
                    src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    m.postRotate(270.0f);
                    src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
                    break;
                default:
                    // The identity matrix gives a same-size, unrotated bitmap.
                    src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
                    break;
            }
            return src;
        } catch (OutOfMemoryError e) {
            Toast.makeText(getApplicationContext(), "Low memory", Toast.LENGTH_SHORT).show();
            // onCreate hands this null straight to setImageBitmap.
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return BitmapFactory.decodeFile(path, options);
        }
    }

    /**
     * The four layouts form the bottom bar. Each handler highlights its own layout and clears the
     * other three to transparent.
     */
    private void onDiscardClick(View v) {
        this.discardLayout.setBackgroundColor(Color.parseColor("#FF4081"));
        this.rotateLeftLayout.setBackgroundColor(Color.TRANSPARENT);
        this.rotateRightLayout.setBackgroundColor(Color.TRANSPARENT);
        this.saveLayout.setBackgroundColor(Color.TRANSPARENT);
        this.discardButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.buttonsanim));
        // Closes the screen without writing anything, so no editor opens.
        finish();
    }

    private void onSaveClick(View v) {
        this.saveLayout.setBackgroundColor(Color.parseColor("#FF4081"));
        this.rotateLeftLayout.setBackgroundColor(Color.TRANSPARENT);
        this.rotateRightLayout.setBackgroundColor(Color.TRANSPARENT);
        this.discardLayout.setBackgroundColor(Color.TRANSPARENT);
        this.saveButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.buttonsanim));
        // R.id.save is the view that onCreate stored in saveButton, so this starts the same
        // animation on it a second time.
        findViewById(R.id.save).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.buttonsanim));
        try {
            // Write failures are handled inside saveCroppedImage with a toast. This catch closes
            // the screen on exceptions thrown elsewhere, such as by getCroppedImage.
            Bitmap bitmap = this.cropImageView.getCroppedImage();
            saveCroppedImage(getApplicationContext(), bitmap);
        } catch (Exception e) {
            finish();
            System.out.println("error " + e.getMessage());
        }
    }

    private void onRotateLeftClick(View v) {
        this.rotateLeftLayout.setBackgroundColor(Color.parseColor("#FF4081"));
        this.discardLayout.setBackgroundColor(Color.TRANSPARENT);
        this.rotateRightLayout.setBackgroundColor(Color.TRANSPARENT);
        this.saveLayout.setBackgroundColor(Color.TRANSPARENT);
        this.rotateLeftButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.buttonsanim));
        // Negative degrees turn the image the opposite way from the +90 used by the rotate-right
        // button; each tap adds another quarter turn.
        this.cropImageView.rotateImage(-90);
    }

    private void onRotateRightClick(View v) {
        this.rotateRightLayout.setBackgroundColor(Color.parseColor("#FF4081"));
        this.rotateLeftLayout.setBackgroundColor(Color.TRANSPARENT);
        this.saveLayout.setBackgroundColor(Color.TRANSPARENT);
        this.discardLayout.setBackgroundColor(Color.TRANSPARENT);
        this.rotateRightButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.buttonsanim));
        this.cropImageView.rotateImage(90);
    }

    /**
     * Each case sends croppedPath as the "path" extra. A clickMode outside 0 to 6 starts nothing.
     * finish runs in every case, so the crop screen is closed once an editor is chosen or none
     * matches.
     */
    private void openNextActivity() {
        Intent intent;
        switch (clickMode) {
            case 0:
                intent = new Intent(getApplicationContext(), OverLays.class);
                intent.putExtra("path", croppedPath);
                startActivity(intent);
                break;
            case 1:
                intent = new Intent(getApplicationContext(), CropBlur.class);
                intent.putExtra("path", croppedPath);
                startActivity(intent);
                break;
            case 2:
                intent = new Intent(getApplicationContext(), FingerBackgroundBlur.class);
                intent.putExtra("path", croppedPath);
                startActivity(intent);
                break;
            case 3:
                intent = new Intent(getApplicationContext(), CircleFocus.class);
                intent.putExtra("path", croppedPath);
                startActivity(intent);
                break;
            case 4:
                intent = new Intent(getApplicationContext(), GrayEraser.class);
                intent.putExtra("path", croppedPath);
                startActivity(intent);
                break;
            case 5:
                intent = new Intent(getApplicationContext(), GradientFocus.class);
                intent.putExtra("path", croppedPath);
                startActivity(intent);
                break;
            case 6:
                intent = new Intent(getApplicationContext(), ShapesActivity.class);
                intent.putExtra("path", croppedPath);
                startActivity(intent);
                break;
        }
        finish();
    }

    /**
     * Only logs the scan result; nothing waits for it, since the next screen is launched without
     * waiting for the scan.
     */
    private static void onMediaScanned(String path, Uri uri) {
        Log.i("ExternalStorage", "Scanned " + path + ":");
        Log.i("ExternalStorage", "-> uri=" + uri);
    }

    private void launchNextActivity() {
        // The next screen opens only when the ads helper invokes this callback.
        adsUtils.showInterstitialAd(() -> openNextActivity());
    }

    public void saveCroppedImage(Context context, Bitmap finalBitmap) {
        // Fixed folder and the fixed name crop.jpg mean each save replaces the previous crop.
        // mkdirs prints false when the folder already exists.
        File myDir = new File(getFilesDir() + "/DSLR Camera/camera/");
        System.out.println(myDir.mkdirs());
        File file = new File(myDir, "crop.jpg");
        // The old file is removed before the new one is written.
        if (file.exists()) {
            System.out.println(file.delete());
        }
        // When the crop can't be written, the user is told and stays on this screen; no editor
        // opens on a missing file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 of 100. A false return from compress is turned into an exception so it
            // reaches the same catch as stream errors.
            if (!finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("the crop was not written");
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "The image could not be saved", Toast.LENGTH_SHORT).show();
            return;
        }
        // Null MIME types let the scanner infer the type from the file; the callback only logs.
        MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null, (path, uri) -> onMediaScanned(path, uri));
        // Must be set before launchNextActivity, because openNextActivity reads it later inside
        // the ad callback.
        croppedPath = file.getAbsolutePath();
        launchNextActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image);
        adContainer = findViewById(R.id.frameLayout);
        // Without network, or with ads turned off, the banner container is hidden and adView stays
        // null.
        if (!BlurUtils.isNetworkAvailable(getApplicationContext()) || !adsUtils.isAdsEnabled()) {
            adContainer.setVisibility(View.GONE);
        } else {
            adView = new AdView(getApplicationContext());
            adView.setAdUnitId(getString(R.string.banner_id));
            adContainer.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            // The size is set before loadAd, since the ad view needs its size before the request
            // is made.
            AdSize adSize = getAdSize();
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // These must be set before loadRotatedBitmap, which compares them with 320x480 to pick its
        // target size.
        this.screenHeight = displayMetrics.heightPixels;
        this.screenWidth = displayMetrics.widthPixels;
        this.cropImageView = findViewById(R.id.cropImageView);
        String path = getIntent().getStringExtra("path");
        // A missing "click" extra defaults to 1, which opens CropBlur.
        this.clickMode = getIntent().getIntExtra("click", 1);
        this.discardLayout = findViewById(R.id.onel);
        this.rotateLeftLayout = findViewById(R.id.twol);
        this.rotateRightLayout = findViewById(R.id.threel);
        this.saveLayout = findViewById(R.id.fourl);
        this.discardButton = findViewById(R.id.discard);
        this.rotateLeftButton = findViewById(R.id.rotateLeft);
        this.rotateRightButton = findViewById(R.id.rotateRight);
        this.saveButton = findViewById(R.id.save);
        Bitmap bitmap = loadRotatedBitmap(path);
        cropImageView.setImageBitmap(bitmap);

        if (clickMode == 0) {
            // Square crop frame, used for mode 0 which opens OverLays.
            cropImageView.setAspectRatio(1, 1);
        }
        // Listeners go on the four layouts, so the whole cell of each button is tappable, not just
        // its icon.
        discardLayout.setOnClickListener(v -> onDiscardClick(v));
        saveLayout.setOnClickListener(v -> onSaveClick(v));
        rotateLeftLayout.setOnClickListener(v -> onRotateLeftClick(v));
        rotateRightLayout.setOnClickListener(v -> onRotateRightClick(v));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adView is non-null only when the banner branch in onCreate ran.
        if (adView != null) {
            adView.destroy();
            adView = null;
            adContainer.removeAllViews();
        }
        if (adsUtils != null) {
            adsUtils.destroy();
            adsUtils = null;
        }
    }
}
