/*
 * Lets the user blur a photo's background behind a hand-traced foreground cut-out, then save and
 * share the composite. onCreate decodes the image to size a solid red mask. Once the container is
 * laid out, it fits the image into the container, builds the mask and the centered preview, and
 * opens FingerCroppingActivity. That activity's result supplies the cut-out, and the background is
 * then decoded again, blurred with stackBlur and centered. The blur seek bar re-blurs the
 * background on a worker thread, the feather seek bar rebuilds the cut-out from
 * SomeView.touchPoints through applyBlurMask, and the save tab layers background, cut-out and mask
 * off the main thread before sharing.
 */
package best.blurbackground.DSLReffect.CropBlur;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import best.blurbackground.DSLReffect.MyApplication;
import best.blurbackground.DSLReffect.R;
import best.blurbackground.DSLReffect.ShareActivity;
import best.blurbackground.DSLReffect.unified.GalaxyAdsUtils;

import helpers.ImageSaver;
import helpers.LoadingDialog;

import prefs.PrefsHelper;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CropBlur extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Fitted image size written by computeFitSize; every caller reads these straight after its own
     * call, since the next call overwrites them.
     */
    public static float scaledWidth;
    public static float scaledHeight;
    /**
     * Float copies of the container size, set together with containerWidth and containerHeight in
     * onGlobalLayout and read by the unblurred reset and by onActivityResult.
     */
    public static float containerWidthF;
    public static float containerHeightF;
    /**
     * Image decoded in onGlobalLayout, then replaced by its copy scaled to the fitted size.
     */
    public static Bitmap fullSizeBitmap;
    /**
     * Measured size of captureLayout, 0 until onGlobalLayout runs; the preview and mask bitmaps
     * here are built at this size so they line up pixel for pixel.
     */
    public static int containerWidth;
    public static int containerHeight;
    /**
     * Container-size bitmap with the unblurred image centered in it; applyBlurMask cuts the
     * foreground out of this bitmap.
     */
    public static Bitmap scaledImageBitmap;
    private ImageView backgroundImage;
    private ImageView cropImage;
    private RelativeLayout captureLayout;
    private LinearLayout featherTab;
    private LinearLayout blurTab;
    private ImageView featherIcon;
    private ImageView blurIcon;
    private ImageView saveIcon;
    private LinearLayout blurSeekLayout;
    private LinearLayout featherSeekLayout;
    /**
     * Radius from the blur seek bar, 0 to 20.
     */
    private int blurRadius;

    public LinearLayout saveLayout;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    /**
     * Current background preview at container size; composeAndSave draws it as the bottom layer.
     */
    private Bitmap resultBitmap;
    /**
     * Foreground cut-out, from FingerCroppingActivity or applyBlurMask; composeAndSave sizes the
     * saved image by it and draws it over the background.
     */
    private Bitmap maskBitmap;
    /**
     * Opaque red mask; after onGlobalLayout it is container-size, with the fitted image rectangle
     * filled and the rest transparent, so composeAndSave can clip away the bands around the image.
     */
    private Bitmap sourceBitmap;
    public Animation bounceAnimation;
    private File savedFile;
    private LoadingDialog loadingDialog;
    /**
     * 0 when no seek-bar panel is open, otherwise MODE_BLUR or MODE_FEATHER; onBackPressed uses it
     * to close a panel before leaving.
     */
    public int currentMode = 0;
    public int MODE_BLUR = 1;
    public int MODE_FEATHER = 2;
    private String imagePath = "";
    /**
     * Working copy for the blur seek bar: decoded on the main thread, replaced by its blurred copy
     * on the worker, then scaled in updatePreview.
     */
    private Bitmap previewBitmap = null;
    /**
     * Raw pixel size of the file, stored by the blur handler so updatePreview can fit the blurred
     * copy, whose own size no longer matches the file.
     */
    private float imageWidth = 0.0F;
    private float imageHeight = 0.0F;
    ImageSaver fileSaver = ImageSaver.getInstance();
    GalaxyAdsUtils adsUtils = MyApplication.getInstance().getAdsUtils();

    // Fits the image size into the container while keeping its aspect ratio
    public static void computeFitSize(float imageW, float imageH, int containerW, int containerH) {
        // imageH must be nonzero. Example: a 4000x3000 image in a 1080x1500 container has aspect
        // 1.333 and gives 1080x810; a 2000x4000 image has aspect 0.5 and gives 750x1500. The side
        // that would overflow the container is capped: a 900x1200 image gives 1080x1440.
        float imageAspect = imageW / imageH;
        if (imageW > imageH) {
            scaledWidth = Math.min(containerW, containerH * imageAspect);
            scaledHeight = scaledWidth / imageAspect;
        } else if (imageW < imageH) {
            scaledHeight = Math.min(containerH, containerW / imageAspect);
            scaledWidth = scaledHeight * imageAspect;
        } else {
            // Square images take the shorter container side for both sides; a 1080x1500 container
            // gives 1080x1080.
            scaledHeight = Math.min(containerW, containerH);
            scaledWidth = scaledHeight;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cropblur);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            imagePath = extras.getString("path");
        }
        loadingDialog = new LoadingDialog(this);
        // Decoded at full size only to learn the pixel dimensions for the mask below.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        // RGB_565 has no alpha channel, so this mask is fully opaque; transparency comes only from
        // the border added in onGlobalLayout.
        sourceBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(sourceBitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setColor(Color.RED);
        canvas.drawColor(Color.RED);
        PrefsHelper.getPreferences(this).registerOnSharedPreferenceChangeListener(this);
        backgroundImage = findViewById(R.id.background_imageview);
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
        saveLayout = findViewById(R.id.savelinear);
        featherTab = findViewById(R.id.featherlinear);
        blurTab = findViewById(R.id.blurlinear);
        saveIcon = findViewById(R.id.save_click);
        featherIcon = findViewById(R.id.feather_click);
        blurIcon = findViewById(R.id.blur_click);
        cropImage = findViewById(R.id.crop_part);
        captureLayout = findViewById(R.id.capturerelative);
        bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.btn_bounce_vara);
        featherSeekLayout = findViewById(R.id.featherseeklinear);
        blurSeekLayout = findViewById(R.id.blurseeklinear);
        SeekBar featherSeekBar = findViewById(R.id.feather_seekbar);
        SeekBar blurSeekBar = findViewById(R.id.blur_seekbar);
        // Both starting values, 40 here and 15 below, are set before any listener is attached, so
        // they trigger no blur or feather work.
        blurSeekBar.setProgress(40);
        blurSeekBar.setMax(100);
        blurSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            @Override
            @SuppressLint("StaticFieldLeak")
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Work happens on release and uses the progress the user chose.
                // Progress 1 to 4 gives radius 0, which leaves the preview unblurred; 100 gives
                // 20.
                blurRadius = (seekBar.getProgress() * 2) / 10;
                // Progress 0 redraws the unblurred image directly on the main thread, with no
                // dialog and no worker.
                if (seekBar.getProgress() == 0) {
                    int containerW = (int) CropBlur.containerWidthF;
                    int containerH = (int) CropBlur.containerHeightF;
                    Options bmpFactoryOptions = new Options();
                    bmpFactoryOptions.inJustDecodeBounds = true;
                    Bitmap resizedBitmap = null;
                    BitmapFactory.decodeFile(CropBlur.this.imagePath, bmpFactoryOptions);
                    float rawWidth = bmpFactoryOptions.outWidth;
                    float rawHeight = bmpFactoryOptions.outHeight;
                    bmpFactoryOptions.inJustDecodeBounds = false;
                    int maxSize = 1000;
                    // Files whose longer side exceeds 3320 px are decoded subsampled to about 1000
                    // px. A 4500 px side gives 4500/1000 = 4, and since 4500/4 = 1125 is still
                    // above 1000 it becomes 5; a 5000 px side gives 5, and 5000/5 = 1000 keeps it
                    // at 5.
                    if (Math.max(rawWidth, rawHeight) > 3320.0f) {
                        bmpFactoryOptions.inSampleSize = (int) (Math.max(rawWidth, rawHeight) / maxSize);
                        if (Math.max(rawWidth, rawHeight) / bmpFactoryOptions.inSampleSize > 1000.0f) {
                            bmpFactoryOptions.inSampleSize++;
                        }
                    } else {
                        bmpFactoryOptions.inSampleSize = 1;
                    }
                    try {
                        resizedBitmap = BitmapFactory.decodeFile(CropBlur.this.imagePath, bmpFactoryOptions);
                    } catch (OutOfMemoryError | Exception e) {
                        e.printStackTrace();
                    }
                    // The fit uses the raw file size, not the decoded size, so subsampling never
                    // changes the rectangle the preview occupies.
                    CropBlur.computeFitSize(rawWidth, rawHeight, containerW, containerH);
                    if (resizedBitmap != null) {
                        resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, (int) CropBlur.scaledWidth, (int) CropBlur.scaledHeight, true);
                    }
                    Bitmap resultBitmap = Bitmap.createBitmap(containerW, containerH, Config.ARGB_8888);
                    Canvas canvas = new Canvas(resultBitmap);
                    if (resizedBitmap != null) {
                        // Centered in the container-size bitmap; the bands left around it stay
                        // transparent.
                        canvas.drawBitmap(resizedBitmap, (canvas.getWidth() - resizedBitmap.getWidth()) / 2.0f, (canvas.getHeight() - resizedBitmap.getHeight()) / 2.0f, null);
                    }
                    backgroundImage.setImageBitmap(resultBitmap);
                    CropBlur.this.resultBitmap = resultBitmap;
                } else {
                    // This path decodes on the main thread, blurs on a one-thread executor, and
                    // returns to the main thread through a Handler created in this callback, which
                    // runs on the UI thread.
                    loadingDialog.show();
                    loadingDialog.setMessage("Loading....");
                    Options bmpFactoryOptions = new Options();
                    bmpFactoryOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(CropBlur.this.imagePath, bmpFactoryOptions);
                    imageWidth = bmpFactoryOptions.outWidth;
                    imageHeight = bmpFactoryOptions.outHeight;
                    bmpFactoryOptions.inJustDecodeBounds = false;
                    if (Math.max(imageWidth, imageHeight) > 3320.0f) {
                        bmpFactoryOptions.inSampleSize = (int) (Math.max(imageWidth, imageHeight) / 1000.0f);
                        if (Math.max(imageWidth, imageHeight) / bmpFactoryOptions.inSampleSize > 1000.0f) {
                            bmpFactoryOptions.inSampleSize++;
                        }
                    } else {
                        bmpFactoryOptions.inSampleSize = 1;
                    }
                    try {
                        previewBitmap = BitmapFactory.decodeFile(CropBlur.this.imagePath, bmpFactoryOptions);
                    } catch (OutOfMemoryError | Exception e) {
                        e.printStackTrace();
                    }
                    ExecutorService executorService = Executors.newSingleThreadExecutor();
                    Handler handler = new Handler();
                    // A fresh executor is made per release; shutdown still runs the queued blur
                    // and then lets the thread end.
                    executorService.execute(() -> blurInBackground(handler));
                    executorService.shutdown();
                }
            }

            private void blurInBackground(Handler handler) {
                // Radius 0 skips the blur, because stackBlur returns null below 1; the freshly
                // decoded unblurred copy is then shown instead.
                if (blurRadius >= 1) {
                    if (previewBitmap != null) {
                        // stackBlur works at 0.3 scale, so a 1000x750 decode comes back 300x225
                        // and is enlarged again in updatePreview, which softens it further.
                        previewBitmap = stackBlur(previewBitmap, 0.3f, blurRadius);
                    }
                }
                // Views may only be changed on the main thread, so the preview is finished there.
                handler.post(() -> updatePreview());
            }

            private void updatePreview() {
                // Checked so dismiss is not called on a dialog that is already closed.
                if (!loadingDialog.isDismissed()) {
                    loadingDialog.dismiss();
                }
                // Uses the raw size saved by the handler, so the blurred copy is stretched back to
                // the same rectangle as the unblurred image and the cut-out.
                computeFitSize(imageWidth, imageHeight, CropBlur.containerWidth, CropBlur.containerHeight);
                previewBitmap = Bitmap.createScaledBitmap(previewBitmap, (int) CropBlur.scaledWidth, (int) CropBlur.scaledHeight, true);
                Bitmap resultBitmap = Bitmap.createBitmap(CropBlur.containerWidth, CropBlur.containerHeight, Config.ARGB_8888);
                Canvas canvas = new Canvas(resultBitmap);
                canvas.drawBitmap(previewBitmap, (canvas.getWidth() - previewBitmap.getWidth()) / 2.0f, (canvas.getHeight() - previewBitmap.getHeight()) / 2.0f, null);
                backgroundImage.setImageBitmap(resultBitmap);
                CropBlur.this.resultBitmap = resultBitmap;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
        });
        featherSeekBar.setProgress(15);
        featherSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs on each progress change; 0 is skipped, leaving the last cut-out in place.
                if (progress >= 1) {
                    CropBlur.this.applyBlurMask(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        captureLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so this setup runs once, on the first layout, when the container's
                // measured size is known.
                captureLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                CropBlur.containerWidth = captureLayout.getMeasuredWidth();
                CropBlur.containerHeight = captureLayout.getMeasuredHeight();
                CropBlur.containerWidthF = CropBlur.containerWidth;
                CropBlur.containerHeightF = CropBlur.containerHeight;
                Options bmpFactoryOptions = new Options();
                bmpFactoryOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(CropBlur.this.imagePath, bmpFactoryOptions);
                float rawWidth = bmpFactoryOptions.outWidth;
                float rawHeight = bmpFactoryOptions.outHeight;
                bmpFactoryOptions.inJustDecodeBounds = false;
                if (Math.max(rawWidth, rawHeight) > 3320.0f) {
                    bmpFactoryOptions.inSampleSize = (int) (Math.max(rawWidth, rawHeight) / 1000.0f);
                    if (Math.max(rawWidth, rawHeight) / bmpFactoryOptions.inSampleSize > 1000.0f) {
                        bmpFactoryOptions.inSampleSize++;
                    }
                } else {
                    bmpFactoryOptions.inSampleSize = 1;
                }
                try {
                    CropBlur.fullSizeBitmap = BitmapFactory.decodeFile(CropBlur.this.imagePath, bmpFactoryOptions);
                } catch (OutOfMemoryError | Exception e) {
                    e.printStackTrace();
                }
                CropBlur.computeFitSize(rawWidth, rawHeight, CropBlur.containerWidth, CropBlur.containerHeight);
                // Replaced by its fitted copy so the image and the mask share one size.
                CropBlur.fullSizeBitmap = Bitmap.createScaledBitmap(CropBlur.fullSizeBitmap, (int) CropBlur.scaledWidth, (int) CropBlur.scaledHeight, true);
                Bitmap resultBitmap = Bitmap.createBitmap(CropBlur.containerWidth, CropBlur.containerHeight, Config.ARGB_8888);
                Canvas canvas = new Canvas(resultBitmap);
                canvas.drawBitmap(CropBlur.fullSizeBitmap, (canvas.getWidth() - CropBlur.fullSizeBitmap.getWidth()) / 2.0f, (canvas.getHeight() - CropBlur.fullSizeBitmap.getHeight()) / 2.0f, null);
                // The unblurred image centered in the container; applyBlurMask cuts the foreground
                // from this bitmap.
                CropBlur.scaledImageBitmap = resultBitmap;
                // The red mask gets the same fitted size and centering as the image, so its opaque
                // area covers the image exactly and the bands stay transparent.
                sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int) CropBlur.scaledWidth, (int) CropBlur.scaledHeight, true);
                Bitmap maskedBitmap = Bitmap.createBitmap(CropBlur.containerWidth, CropBlur.containerHeight, Config.ARGB_8888);
                // canvas belongs to the container-size resultBitmap, so these offsets equal the
                // ones maskedBitmap's own canvas would give.
                new Canvas(maskedBitmap).drawBitmap(sourceBitmap, (canvas.getWidth() - sourceBitmap.getWidth()) / 2.0f, (canvas.getHeight() - sourceBitmap.getHeight()) / 2.0f, null);
                sourceBitmap = maskedBitmap;
                Intent intent = new Intent(CropBlur.this.getApplicationContext(), FingerCroppingActivity.class);
                // Request code 675 is the one onActivityResult handles.
                CropBlur.this.startActivityForResult(intent, 675);
            }
        });
        // Each tab highlights itself, clears the other two, and swaps the seek-bar panels.
        featherTab.setOnClickListener(view -> selectFeatherTab(view));
        blurTab.setOnClickListener(view -> selectBlurTab(view));
        saveLayout.setOnClickListener(view -> selectSaveTab(view));
    }

    private void selectFeatherTab(View view) {
        featherTab.setBackgroundColor(Color.parseColor("#FF4081"));
        blurTab.setBackgroundColor(Color.TRANSPARENT);
        saveLayout.setBackgroundColor(Color.TRANSPARENT);
        currentMode = MODE_FEATHER;
        featherIcon.startAnimation(bounceAnimation);
        blurIcon.clearAnimation();
        saveIcon.clearAnimation();
        // Visibility is checked so tapping the tab that is already selected does not replay the
        // slide animations.
        if (featherSeekLayout.getVisibility() == View.INVISIBLE) {
            featherSeekLayout.setVisibility(View.VISIBLE);
            featherSeekLayout.startAnimation(slideInAnimation);
        }
        if (blurSeekLayout.getVisibility() == View.VISIBLE) {
            blurSeekLayout.setVisibility(View.INVISIBLE);
            blurSeekLayout.startAnimation(slideOutAnimation);
        }
    }

    private void selectBlurTab(View view) {
        blurTab.setBackgroundColor(Color.parseColor("#FF4081"));
        featherTab.setBackgroundColor(Color.TRANSPARENT);
        saveLayout.setBackgroundColor(Color.TRANSPARENT);
        blurIcon.startAnimation(bounceAnimation);
        featherIcon.clearAnimation();
        saveIcon.clearAnimation();
        currentMode = MODE_BLUR;
        // Same panel swap as selectFeatherTab, with the roles of the two panels reversed.
        if (blurSeekLayout.getVisibility() == View.INVISIBLE) {
            blurSeekLayout.setVisibility(View.VISIBLE);
            blurSeekLayout.startAnimation(slideInAnimation);
        }
        if (featherSeekLayout.getVisibility() == View.VISIBLE) {
            featherSeekLayout.setVisibility(View.INVISIBLE);
            featherSeekLayout.startAnimation(slideOutAnimation);
        }
    }

    private void selectSaveTab(View view) {
        saveLayout.setBackgroundColor(Color.parseColor("#FF4081"));
        featherTab.setBackgroundColor(Color.TRANSPARENT);
        blurTab.setBackgroundColor(Color.TRANSPARENT);
        saveIcon.startAnimation(bounceAnimation);
        featherIcon.clearAnimation();
        blurIcon.clearAnimation();
        // Both panels hide without animation and currentMode returns to 0, so pressing back after
        // a save leaves the screen.
        featherSeekLayout.setVisibility(View.INVISIBLE);
        blurSeekLayout.setVisibility(View.INVISIBLE);
        currentMode = 0;
        saveImage();
    }

    // Cuts the traced region out of the image with feathered (blurred) edges
    public void applyBlurMask(int radius) {
        // Same size and config as scaledImageBitmap, which is container size, so the cut-out lines
        // up with the background.
        Bitmap maskedBitmap = Bitmap.createBitmap(scaledImageBitmap.getWidth(), scaledImageBitmap.getHeight(), scaledImageBitmap.getConfig());
        Canvas maskCanvas = new Canvas(maskedBitmap);
        Paint maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        // The mask filter softens the filled path's edge over roughly radius pixels, so higher
        // feather progress gives a wider fade.
        maskPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
        Path path = new Path();
        // Touch points are used as given, in the bitmap's coordinates, and joined in order by
        // straight lines; close() then links the last point back to the first.
        if (SomeView.touchPoints.size() > 0) {
            int i = 0;
            while (i < SomeView.touchPoints.size()) {
                float x = SomeView.touchPoints.get(i).x;
                float y = SomeView.touchPoints.get(i).y;
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
                i++;
            }
        } else {
            // With no traced points the whole bitmap is kept, giving a soft-edged full frame.
            path.moveTo(0.0f, 0.0f);
            path.lineTo(maskCanvas.getWidth(), 0.0f);
            path.lineTo(maskCanvas.getWidth(), maskCanvas.getHeight());
            path.lineTo(0.0f, maskCanvas.getHeight());
        }
        path.close();
        maskCanvas.drawPath(path, maskPaint);
        // SRC_IN draws the image only where the path left alpha, scaled by that alpha, so the
        // blurred edge fades the image out.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        maskCanvas.drawBitmap(scaledImageBitmap, 0.0f, 0.0f, maskPaint);
        cropImage.setImageBitmap(maskedBitmap);
        // Stored for composeAndSave, replacing any earlier crop result.
        maskBitmap = maskedBitmap;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 675) {
            // Any result other than RESULT_OK from the cropper closes this screen too.
            if (resultCode == RESULT_OK) {
                // The crop is read from a static field of FingerCroppingActivity; if that field is
                // null, nothing on screen changes.
                Bitmap croppedBitmap = FingerCroppingActivity.croppedBitmap;
                if (croppedBitmap != null) {
                    cropImage.setImageBitmap(croppedBitmap);
                    maskBitmap = FingerCroppingActivity.croppedBitmap;
                    int containerW = (int) containerWidthF;
                    int containerH = (int) containerHeightF;
                    Options bmpFactoryOptions = new Options();
                    bmpFactoryOptions.inJustDecodeBounds = true;
                    Bitmap bitmap = null;
                    BitmapFactory.decodeFile(imagePath, bmpFactoryOptions);
                    float rawWidth = bmpFactoryOptions.outWidth;
                    float rawHeight = bmpFactoryOptions.outHeight;
                    bmpFactoryOptions.inJustDecodeBounds = false;
                    // Here the decode is subsampled to about 1500 px. A 3000 px side gives 2,
                    // since 3000/2 = 1500 is not above 1500; a 3200 px side gives 2, then 3,
                    // because 3200/2 = 1600.
                    if (Math.max(rawWidth, rawHeight) > 1500.0f) {
                        bmpFactoryOptions.inSampleSize = (int) (Math.max(rawWidth, rawHeight) / 1500.0f);
                        if (Math.max(rawWidth, rawHeight) / bmpFactoryOptions.inSampleSize > 1500.0f) {
                            bmpFactoryOptions.inSampleSize++;
                        }
                    } else {
                        bmpFactoryOptions.inSampleSize = 1;
                    }
                    try {
                        bitmap = BitmapFactory.decodeFile(imagePath, bmpFactoryOptions);
                    } catch (OutOfMemoryError | Exception e) {
                        e.printStackTrace();
                    }

                    if (bitmap != null) {
                        // Applies a default background blur of radius 4 at 0.3 scale, so the first
                        // view after cropping already shows a blurred background.
                        bitmap = stackBlur(bitmap, 0.3f, 4);
                    }
                    computeFitSize(rawWidth, rawHeight, containerW, containerH);
                    if (bitmap != null) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) scaledWidth, (int) scaledHeight, true);
                    }
                    Bitmap resultBitmap = Bitmap.createBitmap(containerW, containerH, Config.ARGB_8888);
                    Canvas canvas = new Canvas(resultBitmap);
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, (canvas.getWidth() - bitmap.getWidth()) / 2.0f, (canvas.getHeight() - bitmap.getHeight()) / 2.0f, null);
                    }
                    backgroundImage.setImageBitmap(resultBitmap);
                    this.resultBitmap = resultBitmap;
                }
            } else {
                finish();
            }
        }
        // Runs for every request code, including ones this screen did not start.
        System.gc();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the open seek-bar panel; only when none is open does it leave the
        // screen.
        if (currentMode == MODE_BLUR) {
            blurSeekLayout.startAnimation(slideOutAnimation);
            blurSeekLayout.setVisibility(View.INVISIBLE);
            currentMode = 0;
        } else if (currentMode == MODE_FEATHER) {
            featherSeekLayout.startAnimation(slideOutAnimation);
            featherSeekLayout.setVisibility(View.INVISIBLE);
            currentMode = 0;
        } else {
            finish();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

    }

    // Crops the bitmap to its non-transparent content
    Bitmap cropToContent(Bitmap bitmap) {
        // Bounds start inverted so that any visible pixel sets them; if none is found, max stays
        // below min.
        int minX = bitmap.getWidth();
        int minY = bitmap.getHeight();
        int maxX = -1;
        int maxY = -1;

        // Scan all pixels to find bounds
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Alpha is the top byte of the ARGB int; calling getPixel once per pixel makes
                // this a full width-by-height scan.
                int alpha = (bitmap.getPixel(x, y) >> 24) & 0xff;
                if (alpha > 0) { // Pixel is not fully transparent
                    // Visible pixels running from x=10 to x=19 give a crop width of 19 - 10 + 1 =
                    // 10.
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }

        // If no visible pixels found, return null
        if (maxX < minX || maxY < minY) {
            return null;
        }

        // Create cropped bitmap
        return Bitmap.createBitmap(bitmap, minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    // Stack blur on a downscaled copy of the bitmap; returns null for a radius below 1
    public static Bitmap stackBlur(Bitmap originalBitmap, float scaleFactor, int radius) {
        // Downscaled without filtering; a 0.3 factor turns 1000x750 into 300x225, which cuts the
        // work and widens the blur relative to the picture.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, Math.round(originalBitmap.getWidth() * scaleFactor), Math.round(originalBitmap.getHeight() * scaleFactor), false);

        // A mutable copy, so that setPixels can write back into it.
        Bitmap blurredBitmap = scaledBitmap.copy(scaledBitmap.getConfig(), true);

        if (radius < 1) {
            return null;
        }

        int width = blurredBitmap.getWidth();
        int height = blurredBitmap.getHeight();
        int[] pixels = new int[width * height];
        Log.e("pix", width + " " + height + " " + pixels.length);
        blurredBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int widthMinusOne = width - 1;
        int heightMinusOne = height - 1;
        // The window covers radius pixels on each side plus the center: radius 8 gives 17.
        int windowSize = radius + radius + 1;

        int[] redPixels = new int[width * height];
        int[] greenPixels = new int[width * height];
        int[] bluePixels = new int[width * height];
        // Caches the clamped index of the pixel entering the window, filled on the first row or
        // column and reused for the rest.
        int[] minIndices = new int[Math.max(width, height)];
        // Triangular weights run 1, 2, up to radius+1 at the center and back down to 1, and sum to
        // (radius+1) squared, which is divisorSize; radius 8 gives 81.
        int divisorSize = ((windowSize + 1) >> 1) * ((windowSize + 1) >> 1);
        // Turns a weighted sum into its average by lookup. The largest sum, 255 times divisorSize,
        // lies inside the 256-times-divisorSize table; with divisor 81, index 810 gives 10.
        int[] divisorArray = new int[divisorSize * 256];
        for (int i = 0; i < divisorSize * 256; i++) {
            divisorArray[i] = i / divisorSize;
        }

        // Circular buffer of the colour values currently in the window, one slot per window
        // position.
        int[][] colorStack = new int[windowSize][3];
        int radiusPlusOne = radius + 1;
        int yIndex = 0;
        int rowOffset = 0;

        // Horizontal pass: blur each row into the separate channel arrays
        for (int y = 0; y < height; y++) {
            int rSum = 0;
            int gSum = 0;
            int bSum = 0;
            int rOutSum = 0;
            int gOutSum = 0;
            int bOutSum = 0;
            int rInSum = 0;
            int gInSum = 0;
            int bInSum = 0;
            for (int i = -radius; i <= radius; i++) {
                // Positions left of the row start clamp to its first pixel, so each edge repeats
                // its end pixel.
                int p = pixels[yIndex + Math.min(widthMinusOne, Math.max(i, 0))];
                int[] stackEntry = colorStack[i + radius];
                stackEntry[0] = (p & 0xff0000) >> 16;
                stackEntry[1] = (p & 0xff00) >> 8;
                stackEntry[2] = p & 0xff;
                // The center gets weight radius+1, falling to 1 at the window ends.
                int weight = radiusPlusOne - Math.abs(i);
                rSum += stackEntry[0] * weight;
                gSum += stackEntry[1] * weight;
                bSum += stackEntry[2] * weight;
                // outSum holds the center and left half and inSum the right half; each step shifts
                // the triangle by subtracting one and adding the other.
                if (i > 0) {
                    rInSum += stackEntry[0];
                    gInSum += stackEntry[1];
                    bInSum += stackEntry[2];
                } else {
                    rOutSum += stackEntry[0];
                    gOutSum += stackEntry[1];
                    bOutSum += stackEntry[2];
                }
            }
            int stackPointer = radius;
            for (int x = 0; x < width; x++) {
                // The output is the weighted average for the current center, taken before the
                // window slides.
                redPixels[yIndex] = divisorArray[rSum];
                greenPixels[yIndex] = divisorArray[gSum];
                bluePixels[yIndex] = divisorArray[bSum];
                // Sliding right drops one unit of weight from every value in the center and left
                // half.
                rSum -= rOutSum;
                gSum -= gOutSum;
                bSum -= bOutSum;
                // Slot of the leftmost value, which leaves the window and is overwritten by the
                // entering pixel.
                int[] stackEntry = colorStack[(stackPointer - radius + windowSize) % windowSize];
                rOutSum -= stackEntry[0];
                gOutSum -= stackEntry[1];
                bOutSum -= stackEntry[2];
                if (y == 0) {
                    // The entering pixel is radius+1 to the right, clamped to the last column;
                    // these offsets are the same for every row.
                    minIndices[x] = Math.min(x + radius + 1, widthMinusOne);
                }
                int p = pixels[rowOffset + minIndices[x]];
                stackEntry[0] = (p & 0xff0000) >> 16;
                stackEntry[1] = (p & 0xff00) >> 8;
                stackEntry[2] = p & 0xff;
                rInSum += stackEntry[0];
                gInSum += stackEntry[1];
                bInSum += stackEntry[2];
                // Adding inSum, which now includes the new pixel, gives every right-half value one
                // more unit of weight.
                rSum += rInSum;
                gSum += gInSum;
                bSum += bInSum;
                // The new center's value moves from the right-half sum into the left-half sum.
                stackPointer = (stackPointer + 1) % windowSize;
                stackEntry = colorStack[stackPointer];
                rOutSum += stackEntry[0];
                gOutSum += stackEntry[1];
                bOutSum += stackEntry[2];
                rInSum -= stackEntry[0];
                gInSum -= stackEntry[1];
                bInSum -= stackEntry[2];
                yIndex++;
            }
            // Here rowOffset and yIndex both point at the start of the next row.
            rowOffset += width;
        }

        // Vertical pass: blur each column and write the result back, keeping alpha
        for (int x = 0; x < width; x++) {
            int rSum = 0;
            int gSum = 0;
            int bSum = 0;
            int rOutSum = 0;
            int gOutSum = 0;
            int bOutSum = 0;
            int rInSum = 0;
            int gInSum = 0;
            int bInSum = 0;
            // Starts radius rows above the top; Math.max clamps those rows to row 0, repeating the
            // edge as the horizontal pass does.
            int rowStart = -radius * width;
            for (int i = -radius; i <= radius; i++) {
                int index = Math.max(0, rowStart) + x;
                int[] stackEntry = colorStack[i + radius];
                // Reads the horizontal results, so the two passes together blur in both
                // directions.
                stackEntry[0] = redPixels[index];
                stackEntry[1] = greenPixels[index];
                stackEntry[2] = bluePixels[index];
                int weight = radiusPlusOne - Math.abs(i);
                rSum += redPixels[index] * weight;
                gSum += greenPixels[index] * weight;
                bSum += bluePixels[index] * weight;
                if (i > 0) {
                    rInSum += stackEntry[0];
                    gInSum += stackEntry[1];
                    bInSum += stackEntry[2];
                } else {
                    rOutSum += stackEntry[0];
                    gOutSum += stackEntry[1];
                    bOutSum += stackEntry[2];
                }
                if (i < heightMinusOne) {
                    rowStart += width;
                }
            }
            int pixelIndex = x;
            int stackPointer = radius;
            for (int y = 0; y < height; y++) {
                // Keeps the original alpha byte and replaces only the three colour bytes.
                pixels[pixelIndex] = (pixels[pixelIndex] & ~0xffffff) | (divisorArray[rSum] << 16) | (divisorArray[gSum] << 8) | divisorArray[bSum];
                rSum -= rOutSum;
                gSum -= gOutSum;
                bSum -= bOutSum;
                int[] stackEntry = colorStack[(stackPointer - radius + windowSize) % windowSize];
                rOutSum -= stackEntry[0];
                gOutSum -= stackEntry[1];
                bOutSum -= stackEntry[2];
                if (x == 0) {
                    // Stored as a row offset, multiplied by width, so the lookup below only adds
                    // x.
                    minIndices[y] = Math.min(y + radiusPlusOne, heightMinusOne) * width;
                }
                int index = minIndices[y] + x;
                stackEntry[0] = redPixels[index];
                stackEntry[1] = greenPixels[index];
                stackEntry[2] = bluePixels[index];
                rInSum += stackEntry[0];
                gInSum += stackEntry[1];
                bInSum += stackEntry[2];
                rSum += rInSum;
                gSum += gInSum;
                bSum += bInSum;
                stackPointer = (stackPointer + 1) % windowSize;
                stackEntry = colorStack[stackPointer];
                rOutSum += stackEntry[0];
                gOutSum += stackEntry[1];
                bOutSum += stackEntry[2];
                rInSum -= stackEntry[0];
                gInSum -= stackEntry[1];
                bInSum -= stackEntry[2];
                pixelIndex += width;
            }
        }

        Log.e("pix", width + " " + height + " " + pixels.length);
        blurredBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        // Rescales to the size it already has, so the result stays at the downscaled size; callers
        // enlarge it themselves.
        return Bitmap.createScaledBitmap(blurredBitmap, scaledBitmap.getWidth(), scaledBitmap.getHeight(), true);
    }

    public void saveImage() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // A Handler on the main looper carries the finished save back to the UI thread.
        Handler handler = new Handler(getMainLooper());
        // The message is set and the dialog shown only when it is closed, so a dialog already open
        // is left as it is.
        if (loadingDialog.isDismissed()) {
            loadingDialog.setMessage("Saving...");
            loadingDialog.show();
        }
        // A new one-thread executor per save; shutdown still lets the queued compose run to
        // completion.
        executorService.execute(() -> composeAndSave(handler));
        executorService.shutdown();
    }
    private void composeAndSave(Handler handler) {
        // The output takes maskBitmap's size and both layers are drawn at the origin, so
        // background and cut-out must already share container coordinates.
        Bitmap finalBitmap = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);
        // Background goes down first, then the cut-out over it.
        canvas.drawBitmap(resultBitmap, 0, 0, null);
        canvas.drawBitmap(maskBitmap, 0, 0, null);
        Bitmap maskedBitmap = Bitmap.createBitmap(finalBitmap.getWidth(), finalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas maskedCanvas = new Canvas(maskedBitmap);
        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps each composed pixel only where sourceBitmap is opaque, which keeps the
        // fitted image area and clears the bands around it.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        maskedCanvas.drawBitmap(finalBitmap, 0, 0, null);
        maskedCanvas.drawBitmap(sourceBitmap, 0, 0, maskPaint);
        maskPaint.setXfermode(null);
        maskedBitmap = cropToContent(maskedBitmap); // Crop to remove transparent parts
        // Runs on the worker thread; savedFile is read later by shareImage.
        savedFile = fileSaver.saveBitmap(getApplicationContext(), maskedBitmap, "Blur");
        handler.post(() -> onSaveComplete());
    }

    private void onSaveComplete() {
        if (!loadingDialog.isDismissed()) {
            loadingDialog.dismiss();
        }
        saveLayout.setBackgroundColor(Color.TRANSPARENT);
        // Sharing starts from the ad helper's callback, after the interstitial step.
        adsUtils.showInterstitialAd(() -> shareImage());
    }

    private void shareImage() {
        Uri contentUri;
        Intent shareIntent = new Intent(getApplicationContext(), ShareActivity.class);
        // Above API 22 a FileProvider content URI is shared; older versions pass a plain file URI.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            contentUri = FileProvider.getUriForFile(getApplicationContext(), "best.blurbackground.DSLReffect.fileprovider", savedFile);
        } else {
            contentUri = Uri.fromFile(savedFile);
        }
        // Every activity that resolves the share intent is granted read and write access to the
        // URI.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            grantUriPermission(resolveInfo.activityInfo.packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The URI travels as a string extra under share_path.
        shareIntent.putExtra("share_path", contentUri.toString());
        startActivity(shareIntent);
    }
}
