/*
 * Shows a photo as a blurred copy with a soft-edged transparent circle cut out of it, while an
 * unblurred copy of the photo sits in a second view, and then saves and shares the result. On
 * creation the photo named by the intent's "path" extra is scaled, stackBlur makes a blurred copy,
 * and createFeatherMask draws a feathered circle. applyBlurPreview then cuts that circle out of
 * the blurred copy through imageMatrix and shows the result on the background view. The nested
 * touch listener changes imageMatrix by drag, pinch and rotate, and redraws the preview on every
 * event, while the feather and blur seek bars rebuild the mask or the blurred copy. The done
 * button captures the layout on the main thread, crops and writes it on a worker thread, and
 * returns to the main thread to show an interstitial ad before opening the share screen.
 */
package best.blurbackground.DSLReffect.Focus;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;

import best.blurbackground.DSLReffect.MyApplication;
import best.blurbackground.DSLReffect.R;
import best.blurbackground.DSLReffect.ShareActivity;
import best.blurbackground.DSLReffect.unified.GalaxyAdsUtils;

import helpers.LoadingDialog;
import helpers.ImageSaver;

import prefs.PrefsHelper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Most of the state below is used only on the main thread. The exception is shareFile, which the
 * save worker writes before it posts back to the main thread.
 */
public class CircleFocus extends AppCompatActivity {

    public Animation bounceAnimation;
    /**
     * Transform of the focus circle. The touch listener edits it and applies it to the touch view,
     * and applyBlurPreview draws the mask and the outline through it. It starts as identity, so
     * the circle first sits centred in a screenWidth square at the top-left.
     */
    Matrix imageMatrix = new Matrix();
    private RelativeLayout captureLayout;
    /**
     * overlayBitmap is the circle outline, resized to maskBitmap's size so both line up under
     * imageMatrix. maskBitmap is the feathered circle that cuts the hole.
     */
    private Bitmap overlayBitmap, maskBitmap;
    /**
     * photoBitmap is the scaled source photo. blurredBitmap is its blurred copy at the same size
     * and is rebuilt whenever the blur bar is released.
     */
    private Bitmap photoBitmap, blurredBitmap;
    private int photoWidth;
    private int photoHeight;
    private ImageView backgroundView;
    private Paint drawPaint, circlePaint;
    private Animation slideInAnimation, slideOutAnimation;
    private SharedPreferences.Editor prefsEditor;
    /**
     * True from ACTION_DOWN until ACTION_UP, so the outline is drawn only while the user touches
     * the screen.
     */
    private boolean overlayVisible = false;
    private LoadingDialog progressDialog;
    private int screenWidth;
    private int blurRadius;
    private LinearLayout featherSeekLayout;
    private LinearLayout blurSeekLayout;
    /**
     * currentMode is 0 when no seek panel is open, and otherwise holds blurMode or featherMode.
     * onBackPressed reads it to close the open panel before it finishes the activity.
     */
    public int currentMode = 0;
    public int blurMode = 1;
    public int featherMode = 2;
    private ImageView blurClick;
    private AppCompatCheckBox previewCheckBox;
    private LinearLayout blurLayout;
    private LinearLayout featherLayout;
    private LinearLayout doneLayout;
    /**
     * Set by the save worker thread and read by shareImage after the handler post.
     */
    private File shareFile;
    private ImageView saveClick;
    private ImageView featherClick;
    ImageSaver imageHelper = ImageSaver.getInstance();
    GalaxyAdsUtils adsUtils = MyApplication.getInstance().getAdsUtils();

    /**
     * Decodes the circle drawable and redraws it into a new ARGB_8888 bitmap of the drawable's
     * intrinsic size. Below Lollipop the drawable is first wrapped with DrawableCompat and
     * mutated, so its state is not shared with other drawables from the same source.
     */
    private static Bitmap loadCircleBitmap(Context context) {
        Bitmap sourceBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.circle_white);
        Drawable circleDrawable = new BitmapDrawable(context.getResources(), sourceBitmap);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            circleDrawable = DrawableCompat.wrap(circleDrawable).mutate();
        }
        Bitmap result = Bitmap.createBitmap(circleDrawable.getIntrinsicWidth(), circleDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        circleDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        circleDrawable.draw(canvas);
        return result;
    }

    /**
     * Builds the hint dialog but shows it only while the "circle_checked" preference is true,
     * which is the default. The editor is kept in prefsEditor for onPreviewCloseClicked. Touches
     * outside the dialog are ignored, so only back or the close button dismiss it.
     */
    private void showPreviewDialog() {
        Dialog previewDialog = new Dialog(this);
        previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View previewContent = View.inflate(this, R.layout.preview_crop_layout22, null);
        if (previewContent != null) {
            previewDialog.setContentView(previewContent);
        }
        if (previewDialog.getWindow() != null) {
            previewDialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
            previewDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            previewDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ((ImageView) previewDialog.findViewById(R.id.img_view_temp)).setImageResource(R.drawable.circle_blur);
        previewDialog.setCancelable(true);
        previewDialog.setCanceledOnTouchOutside(false);
        CardView closeButton = null;
        if (previewContent != null) {
            previewCheckBox = previewContent.findViewById(R.id.preview_check_box);
            closeButton = previewContent.findViewById(R.id.close_btn_preview);
        }
        SharedPreferences prefs = PrefsHelper.getPreferences(this);
        prefsEditor = prefs.edit();
        if (prefs.getBoolean("circle_checked", true)) {
            previewDialog.show();
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(view -> onPreviewCloseClicked(previewDialog, view));
        }
    }

    /**
     * If the box is ticked when the dialog is closed, false is stored, and showPreviewDialog no
     * longer shows the hint on later launches.
     */
    private void onPreviewCloseClicked(Dialog previewDialog, View view) {
        if (previewCheckBox.isChecked()) {
            prefsEditor.putBoolean("circle_checked", false);
            prefsEditor.apply();
        }
        previewDialog.dismiss();
    }

    /**
     * Highlights the feather tab, sets currentMode and swaps the panels. The feather panel slides
     * in only if it is hidden and the blur panel slides out only if it is showing, so repeated
     * taps do not replay the animations.
     */
    private void onFeatherClick(View view) {
        featherLayout.setBackgroundColor(Color.parseColor("#FF4081"));
        blurLayout.setBackgroundColor(Color.TRANSPARENT);
        doneLayout.setBackgroundColor(Color.TRANSPARENT);
        currentMode = featherMode;
        featherClick.startAnimation(bounceAnimation);
        blurClick.clearAnimation();
        saveClick.clearAnimation();
        currentMode = featherMode;
        if (featherSeekLayout.getVisibility() == View.INVISIBLE) {
            featherSeekLayout.setVisibility(View.VISIBLE);
            featherSeekLayout.startAnimation(slideInAnimation);
        }
        if (blurSeekLayout.getVisibility() == View.VISIBLE) {
            blurSeekLayout.setVisibility(View.INVISIBLE);
            blurSeekLayout.startAnimation(slideOutAnimation);
        }
    }

    /**
     * Same steps as onFeatherClick, for the blur tab and its panel.
     */
    private void onBlurClick(View view) {
        blurLayout.setBackgroundColor(Color.parseColor("#FF4081"));
        featherLayout.setBackgroundColor(Color.TRANSPARENT);
        doneLayout.setBackgroundColor(Color.TRANSPARENT);
        blurClick.startAnimation(bounceAnimation);
        featherClick.clearAnimation();
        saveClick.clearAnimation();
        currentMode = blurMode;
        if (blurSeekLayout.getVisibility() == View.INVISIBLE) {
            blurSeekLayout.setVisibility(View.VISIBLE);
            blurSeekLayout.startAnimation(slideInAnimation);
        }
        if (featherSeekLayout.getVisibility() == View.VISIBLE) {
            featherSeekLayout.setVisibility(View.INVISIBLE);
            featherSeekLayout.startAnimation(slideOutAnimation);
        }
    }

    /**
     * Highlights done and starts saveImage. currentMode and any open panel are left as they are.
     */
    private void onDoneClick(View view) {
        doneLayout.setBackgroundColor(Color.parseColor("#FF4081"));
        featherLayout.setBackgroundColor(Color.TRANSPARENT);
        blurLayout.setBackgroundColor(Color.TRANSPARENT);
        saveClick.startAnimation(bounceAnimation);
        featherClick.clearAnimation();
        blurClick.clearAnimation();
        saveImage();
    }

    /**
     * Above Lollipop MR1 the saved file is exposed as a FileProvider content URI, and on older
     * versions as a plain file URI. Read and write access is granted to each activity that
     * resolves the explicit ShareActivity intent, and the URI is passed as a string in the
     * "share_path" extra.
     */
    private void shareImage() {
        Intent shareIntent = new Intent(getApplicationContext(), ShareActivity.class);
        Uri fileUri;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            fileUri = FileProvider.getUriForFile(getApplicationContext(), "best.blurbackground.DSLReffect.fileprovider", shareFile);
        } else {
            fileUri = Uri.fromFile(shareFile);
        }
        for (ResolveInfo ri : getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
            grantUriPermission(ri.activityInfo.packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        shareIntent.putExtra("share_path", fileUri.toString());
        startActivity(shareIntent);
    }

    /**
     * Runs on the main thread after the save. It closes the saving dialog, clears the done
     * highlight and opens the share screen from the ad's callback.
     */
    private void showAdThenShare() {
        // The screen may have been closed while saving; its ads helper is gone then.
        if (isDestroyed()) {
            return;
        }
        if (!progressDialog.isDismissed()) {
            progressDialog.dismiss();
        }
        doneLayout.setBackgroundColor(Color.TRANSPARENT);
        adsUtils.showInterstitialAd(this::shareImage);
    }

    /**
     * Runs on the worker thread. It trims the transparent margins, writes the result under "Blur"
     * through ImageSaver, and then posts showAdThenShare to the main-thread handler so that the UI
     * work happens there.
     */
    private void saveBlurredImage(Bitmap bitmap, Handler handler) {
        Bitmap croppedBitmap = cropToContent(bitmap);
        shareFile = imageHelper.saveBitmap(getApplicationContext(), croppedBitmap, "Blur");
        handler.post(this::showAdThenShare);
    }

    /**
     * Renders the view at its current size into a new bitmap. It returns null when the view is
     * null or when creating or drawing throws, for example at zero width, and in that case the
     * error is only logged.
     */
    public Bitmap captureView(View view) {
        Bitmap bitmap = null;
        try {
            if (view != null) {
                bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
            }
        } catch (Exception e) {
            Log.d("ScreenShotActivity", "Failed to capture screenshot because:" + e.getMessage());
        }
        System.gc();
        return bitmap;
    }

    // Crops the bitmap to the bounds of its non-transparent pixels; null if it has none.
    Bitmap cropToContent(Bitmap bmp) {
        // The bounds start crossed (top at the height, bottom at -1, left at the width, right at
        // -1), so any one opaque pixel sets all four. If no opaque pixel is found they stay
        // crossed and the null return below fires.
        int top = bmp.getHeight();
        int bottom = -1;
        int left = bmp.getWidth();
        int right = -1;

        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                // Alpha is the top byte of the ARGB int. For example, opaque pixels only at (3,5)
                // and (7,9) give left 3, right 7, top 5 and bottom 9, which is a 5 by 5 crop.
                int alpha = (bmp.getPixel(x, y) >> 24) & 255;
                if (alpha > 0) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    if (y > bottom) bottom = y;
                }
            }
        }

        if ((right < left) || (bottom < top)) {
            return null;
        }
        // The +1 is needed because right and bottom are inclusive.
        return Bitmap.createBitmap(bmp, left, top, right - left + 1, bottom - top + 1);
    }

    // Stack blur on a downscaled copy, scaled back up to the photo's size.
    public Bitmap stackBlur(Bitmap sourceBitmap, float scaleFactor, int radius) {
        // Each side is scaled and rounded: with scale 0.3, a 1080 by 1920 photo is blurred at 324
        // by 576. Scaling back up later stretches each blurred pixel over about three photo
        // pixels. The copy is mutable so that setPixels can write into it.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, Math.round(sourceBitmap.getWidth() * scaleFactor), Math.round(sourceBitmap.getHeight() * scaleFactor), false);
        Bitmap blurredBitmap = scaledBitmap.copy(scaledBitmap.getConfig(), true);

        // A radius below 1 returns null; the scaled copy has already been made by then.
        if (radius < 1) {
            return null;
        }
        int bitmapWidth = blurredBitmap.getWidth();
        int bitmapHeight = blurredBitmap.getHeight();
        int pixelCount = bitmapWidth * bitmapHeight;
        int[] pixels = new int[pixelCount];
        Log.e("pix", bitmapWidth + " " + bitmapHeight + " " + pixelCount);
        blurredBitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

        int lastX = bitmapWidth - 1;
        int lastY = bitmapHeight - 1;
        // Triangular kernel with 2r+1 taps whose weights sum to (r+1) squared. For radius 6,
        // kernelSize is 13 and divisorValue is 49.
        int kernelSize = radius + radius + 1;
        int[] redChannel = new int[pixelCount];
        int[] greenChannel = new int[pixelCount];
        int[] blueChannel = new int[pixelCount];
        int[] offsetBuffer = new int[Math.max(bitmapWidth, bitmapHeight)];
        int divisorHalf = (kernelSize + 1) >> 1;
        int divisorValue = divisorHalf * divisorHalf;
        // Division table: entry s holds s / divisorValue, so a weighted sum becomes an average by
        // lookup. Its 256 * divisorValue entries cover the largest possible sum, 255 *
        // divisorValue (12495 for radius 6).
        int[] lookupTable = new int[divisorValue * 256];

        for (int i = 0; i < lookupTable.length; i++) {
            lookupTable[i] = i / divisorValue;
        }
        // Ring buffer of the kernelSize RGB triplets currently in the window. stackIndex marks the
        // slot of the centre pixel.
        int[][] rgbTriplets = new int[kernelSize][3];
        int radiusPlusOne = radius + 1;
        int pixelIndex = 0;
        int rowStartIndex = 0;
        int roundCounter = 0;
        // Horizontal pass, one round per row. Its averages go into redChannel, greenChannel and
        // blueChannel, not into pixels, so the vertical pass reads only row-blurred values.
        while (roundCounter < bitmapHeight) {
            int rSum = 0;
            int gSum = 0;
            int bSum = 0;
            int redSum = 0;
            int greenSum = 0;
            int blueSum = 0;
            int rSumOut = 0;
            int gSumOut = 0;
            int bSumOut = 0;
            for (int i = -radius; i <= radius; i++) {
                // Fills the window for x = 0. Positions left of the row or past its end are
                // clamped to its first or last pixel, so the edges repeat instead of reading
                // neighbouring rows.
                int pixel = pixels[pixelIndex + Math.min(lastX, Math.max(i, 0))];
                int[] triplet = rgbTriplets[i + radius];
                // Masks and shifts take the red, green and blue bytes. Alpha is ignored here and
                // is taken from the original pixel at the end.
                triplet[0] = (pixel & 16711680) >> 16;
                triplet[1] = (pixel & 65280) >> 8;
                triplet[2] = pixel & 255;
                // Tap i gets weight r + 1 - |i|; with radius 2 the weights run 1, 2, 3, 2, 1.
                int weight = radiusPlusOne - Math.abs(i);
                rSum += triplet[0] * weight;
                gSum += triplet[1] * weight;
                bSum += triplet[2] * weight;
                // In both passes redSum/greenSum/blueSum hold the right half of the window (i > 0)
                // and the *Out sums hold the left half including the centre.
                if (i > 0) {
                    redSum += triplet[0];
                    greenSum += triplet[1];
                    blueSum += triplet[2];
                } else {
                    rSumOut += triplet[0];
                    gSumOut += triplet[1];
                    bSumOut += triplet[2];
                }
            }
            int stackIndex = radius;
            for (int x = 0; x < bitmapWidth; x++) {
                // Writes the average for this pixel, then slides the window one pixel to the
                // right.
                redChannel[pixelIndex] = lookupTable[rSum];
                greenChannel[pixelIndex] = lookupTable[gSum];
                blueChannel[pixelIndex] = lookupTable[bSum];
                // Taking the left half (rSumOut) from the weighted sum lowers each left-side
                // weight by one. Adding back the right half, which by then includes the entering
                // pixel, raises each right-side weight by one. Together these give the triangle
                // centred one pixel further on.
                int rSumDiff = rSum - rSumOut;
                int gSumDiff = gSum - gSumOut;
                int bSumDiff = bSum - bSumOut;
                // The oldest slot, which holds the pixel r places left of the centre, leaves the
                // window. Its value is dropped from the left-half sum, and the slot is reused for
                // the entering pixel.
                int[] oldTriplet = rgbTriplets[((stackIndex - radius) + kernelSize) % kernelSize];
                int rOldDiff = rSumOut - oldTriplet[0];
                int gOldDiff = gSumOut - oldTriplet[1];
                int bOldDiff = bSumOut - oldTriplet[2];
                // offsetBuffer[x] caches the clamped column of the pixel entering at x, which is
                // radius + 1 to the right but never past lastX. It is filled on the first row and
                // reused for every later row.
                if (roundCounter == 0) {
                    offsetBuffer[x] = Math.min(x + radius + 1, lastX);
                }
                int newPixel = pixels[rowStartIndex + offsetBuffer[x]];
                oldTriplet[0] = (newPixel & 16711680) >> 16;
                oldTriplet[1] = (newPixel & 65280) >> 8;
                oldTriplet[2] = newPixel & 255;
                redSum += oldTriplet[0];
                greenSum += oldTriplet[1];
                blueSum += oldTriplet[2];
                rSum = rSumDiff + redSum;
                gSum = gSumDiff + greenSum;
                bSum = bSumDiff + blueSum;
                // The new centre's value moves from the right-half sum into the left-half sum,
                // which keeps the two halves split as the earlier comment states.
                stackIndex = (stackIndex + 1) % kernelSize;
                int[] nextTriplet = rgbTriplets[stackIndex];
                rSumOut = rOldDiff + nextTriplet[0];
                gSumOut = gOldDiff + nextTriplet[1];
                bSumOut = bOldDiff + nextTriplet[2];
                redSum -= nextTriplet[0];
                greenSum -= nextTriplet[1];
                blueSum -= nextTriplet[2];
                pixelIndex++;
            }
            rowStartIndex += bitmapWidth;
            roundCounter++;
        }
        // Vertical pass, one round per column. It reads the horizontal results and writes the
        // final colours back into pixels.
        for (int x = 0; x < bitmapWidth; x++) {
            int startOffset = -radius;
            int rSum = 0;
            int gSum = 0;
            int bSum = 0;
            int redSum = 0;
            int greenSum = 0;
            int blueSum = 0;
            int rSumOut = 0;
            int gSumOut = 0;
            int bSumOut = 0;
            // uvPointer is the row offset of tap i. It starts above the image, and Math.max clamps
            // it to row 0, so the top row repeats.
            int uvPointer = startOffset * bitmapWidth;
            for (int i = startOffset; i <= radius; i++) {
                int index = Math.max(0, uvPointer) + x;
                int[] triplet = rgbTriplets[i + radius];
                triplet[0] = redChannel[index];
                triplet[1] = greenChannel[index];
                triplet[2] = blueChannel[index];
                int weight = radiusPlusOne - Math.abs(i);
                rSum += redChannel[index] * weight;
                gSum += greenChannel[index] * weight;
                bSum += blueChannel[index] * weight;
                if (i > 0) {
                    redSum += triplet[0];
                    greenSum += triplet[1];
                    blueSum += triplet[2];
                } else {
                    rSumOut += triplet[0];
                    gSumOut += triplet[1];
                    bSumOut += triplet[2];
                }
                // uvPointer advances only while i is below lastY, which keeps it inside the image
                // when the radius reaches the image height.
                if (i < lastY) {
                    uvPointer += bitmapWidth;
                }
            }
            int stackIndex = radius;
            int pixelPos = x;
            for (int y = 0; y < bitmapHeight; y++) {
                // Keeps each pixel's original alpha byte and packs the averaged red, green and
                // blue below it.
                pixels[pixelPos] = (pixels[pixelPos] & 0xff000000) | (lookupTable[rSum] << 16) | (lookupTable[gSum] << 8) | lookupTable[bSum];
                int rSumDiff = rSum - rSumOut;
                int gSumDiff = gSum - gSumOut;
                int bSumDiff = bSum - bSumOut;
                int[] oldTriplet = rgbTriplets[((stackIndex - radius) + kernelSize) % kernelSize];
                int rOldDiff = rSumOut - oldTriplet[0];
                int gOldDiff = gSumOut - oldTriplet[1];
                int bOldDiff = bSumOut - oldTriplet[2];
                // Same caching as in the horizontal pass, but the entering row is stored already
                // multiplied by the width, and the buffer is filled on the first column.
                if (x == 0) {
                    offsetBuffer[y] = Math.min(y + radiusPlusOne, lastY) * bitmapWidth;
                }
                int newIndex = x + offsetBuffer[y];
                oldTriplet[0] = redChannel[newIndex];
                oldTriplet[1] = greenChannel[newIndex];
                oldTriplet[2] = blueChannel[newIndex];
                redSum += oldTriplet[0];
                greenSum += oldTriplet[1];
                blueSum += oldTriplet[2];
                rSum = rSumDiff + redSum;
                gSum = gSumDiff + greenSum;
                bSum = bSumDiff + blueSum;
                stackIndex = (stackIndex + 1) % kernelSize;
                int[] nextTriplet = rgbTriplets[stackIndex];
                rSumOut = rOldDiff + nextTriplet[0];
                gSumOut = gOldDiff + nextTriplet[1];
                bSumOut = bOldDiff + nextTriplet[2];
                redSum -= nextTriplet[0];
                greenSum -= nextTriplet[1];
                blueSum -= nextTriplet[2];
                pixelPos += bitmapWidth;
            }
        }
        Log.e("pix", bitmapWidth + " " + bitmapHeight + " " + pixelCount);
        // Writes the result into the small mutable copy, then scales it back to photoBitmap's size
        // with filtering, so photoBitmap must be loaded before any call.
        blurredBitmap.setPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        return Bitmap.createScaledBitmap(blurredBitmap, photoBitmap.getWidth(), photoBitmap.getHeight(), true);
    }

    @Override
    public void onBackPressed() {
        // Back first closes whichever seek panel is open and resets currentMode to 0. It finishes
        // the activity only when no panel is open.
        if (currentMode == blurMode) {
            blurSeekLayout.startAnimation(slideOutAnimation);
            blurSeekLayout.setVisibility(View.INVISIBLE);
            currentMode = 0;
        } else if (currentMode == featherMode) {
            featherSeekLayout.startAnimation(slideOutAnimation);
            featherSeekLayout.setVisibility(View.INVISIBLE);
            currentMode = 0;
        } else {
            finish();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circlemask);

        circlePaint = new Paint();
        doneLayout = findViewById(R.id.done);
        captureLayout = findViewById(R.id.capturerelative);
        progressDialog = new LoadingDialog(this);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        // The screen height is the second size limit passed to scaleBitmap, after the screen
        // width.
        int maxSize = metrics.heightPixels;

        slideInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_left_in);
        slideOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_right_out);

        // photoWidth and photoHeight record the scaled photo's size for the outline composite in
        // applyBlurPreview.
        String path = getIntent().getExtras().getString("path");
        if (path != null) {
            photoBitmap = imageHelper.scaleBitmap(BitmapFactory.decodeFile(path), screenWidth, maxSize);
            photoWidth = photoBitmap.getWidth();
            photoHeight = photoBitmap.getHeight();
        }

        showPreviewDialog();
        bounceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce_vara);
        // Initial blur with radius 6 at scale 0.3. The blur bar repeats this work with a new
        // radius each time it is released.
        blurredBitmap = stackBlur(photoBitmap, 0.3f, 6);

        featherLayout = findViewById(R.id.featherlinear);
        blurLayout = findViewById(R.id.blurlinear);

        featherSeekLayout = findViewById(R.id.featherseeklinear);
        blurSeekLayout = findViewById(R.id.blurseeklinear);

        SeekBar featherSeekBar = findViewById(R.id.feathervalue);
        SeekBar blurSeekBar = findViewById(R.id.blurvale);

        // The initial feather of 20 matches the feather bar's starting progress set below.
        maskBitmap = createFeatherMask(20);

        backgroundView = findViewById(R.id.background);
        ImageView holePhotoView = findViewById(R.id.holephotoiv);
        ImageView touchView = findViewById(R.id.touchiv);
        holePhotoView.setImageBitmap(photoBitmap);
        // matrixtouch moves the circle by changing imageMatrix and redraws the preview on each
        // touch event.
        touchView.setOnTouchListener(new matrixtouch());

        featherSeekBar.setProgress(20);
        blurSeekBar.setProgress(40);

        // The blur bar spans 0 to 100, which onStopTrackingTouch maps to radii 1 to 20.
        blurSeekBar.setMax(100);

        drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        overlayBitmap = loadCircleBitmap(getApplicationContext());

        // Resized to the mask's screenWidth square so that the outline and the cut share one
        // coordinate space under imageMatrix.
        overlayBitmap = Bitmap.createScaledBitmap(overlayBitmap, maskBitmap.getWidth(), maskBitmap.getHeight(), true);

        saveClick = findViewById(R.id.save_click);
        featherClick = findViewById(R.id.feather_click);
        blurClick = findViewById(R.id.blur_click);
        featherSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is skipped, so the mask is never rebuilt with a feather of zero. Any
                // other change rebuilds the mask and redraws the preview at once.
                if (progress != 0) {
                    maskBitmap = createFeatherMask(seekBar.getProgress());
                    Bitmap blurredMaskBitmap = applyBlurPreview(blurredBitmap);
                    System.out.println(blurredMaskBitmap);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // The blur is recomputed only once, when the bar is released. Progress maps to a
                // radius by (p * 2) / 10 with integer division: 40 gives 8 and 100 gives 20.
                // Progress 0 to 4 gives 0, which is raised to 1 so stackBlur never receives a
                // radius below 1.
                blurRadius = (seekBar.getProgress() * 2) / 10;
                if (blurRadius == 0) {
                    blurRadius = 1;
                }
                blurredBitmap = stackBlur(photoBitmap, 0.3f, blurRadius);
                applyBlurPreview(blurredBitmap);
            }
        });

        featherLayout.setOnClickListener(this::onFeatherClick);
        blurLayout.setOnClickListener(this::onBlurClick);
        doneLayout.setOnClickListener(this::onDoneClick);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adsUtils is released and set to null here; showAdThenShare checks isDestroyed before it
        // uses adsUtils.
        if (adsUtils != null) {
            adsUtils.destroy();
            adsUtils = null;
        }
    }

    /**
     * Draws a circle of radius screenWidth / 3 at the centre of a screenWidth square, with its
     * edge softened by a normal BlurMaskFilter of radius featherValue. A 1080 px wide screen gives
     * centre (540, 540) and radius 360. The shared circlePaint keeps this filter until the next
     * call.
     */
    public Bitmap createFeatherMask(int featherValue) {

        int radius = screenWidth / 3;

        BlurMaskFilter cMaskFilter = new BlurMaskFilter(featherValue, BlurMaskFilter.Blur.NORMAL);
        Bitmap singleBitmap = Bitmap.createBitmap(screenWidth, screenWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(singleBitmap);
        circlePaint.setMaskFilter(cMaskFilter);
        circlePaint.setColor(Color.parseColor("#CD5C5C"));
        canvas.drawCircle(screenWidth / 2.0f, screenWidth / 2.0f, radius, circlePaint);
        return singleBitmap;
    }

    /**
     * Copies blurredbitmap onto a new bitmap, then draws maskBitmap through imageMatrix with
     * DST_OUT. This clears the destination where the mask is opaque and leaves a soft-edged
     * transparent circle. While a finger is down, the outline is drawn on top through the same
     * matrix into a photo-sized copy. Any exception only shows a toast, and the bitmap is returned
     * if it was created.
     */
    public Bitmap applyBlurPreview(Bitmap blurredbitmap) {
        Bitmap blurcanvasBitmap = null;
        try {

            Canvas canvas = new Canvas();
            blurcanvasBitmap = Bitmap.createBitmap(blurredbitmap.getWidth(), blurredbitmap.getHeight(), Bitmap.Config.ARGB_8888);
            canvas.setBitmap(blurcanvasBitmap);

            drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            drawPaint.setAntiAlias(true);
            drawPaint.setFilterBitmap(true);
            drawPaint.setDither(true);
            canvas.drawBitmap(blurredbitmap, 0, 0, drawPaint);
            drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(maskBitmap, imageMatrix, drawPaint);
            drawPaint.setXfermode(null);
            if (overlayVisible) {
                Bitmap backgroundbitmap = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
                Canvas temp_canvas = new Canvas(backgroundbitmap);
                temp_canvas.drawBitmap(blurcanvasBitmap, 0, 0, null);
                temp_canvas.drawBitmap(overlayBitmap, imageMatrix, null);
                backgroundView.setImageBitmap(backgroundbitmap);
            } else {
                backgroundView.setImageBitmap(blurcanvasBitmap);
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Large Image",
                    Toast.LENGTH_SHORT).show();
        }
        return blurcanvasBitmap;
    }

    /**
     * The view is captured here on the main thread, where Android views are drawn. Only the crop
     * and the file write run on a new single-thread executor, which is shut down at once so its
     * thread ends after the one task.
     */
    public void saveImage() {
        // The saving dialog is shown only if it is not already up, so a second tap does not show
        // it again.
        if (progressDialog.isDismissed()) {
            progressDialog.setMessage("Saving...");
            progressDialog.show();
        }
        Bitmap capturedBitmap = captureView(captureLayout);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(getMainLooper());
        executor.execute(() -> saveBlurredImage(capturedBitmap, handler));
        executor.shutdown();
    }

    // Drag moves the focus circle; two fingers scale and rotate it.
    public class matrixtouch implements View.OnTouchListener {
        /**
         * savedMatrix holds imageMatrix as it was when the current gesture began. Each move
         * rebuilds the matrix from it instead of stacking small deltas.
         */
        Matrix savedMatrix = new Matrix();
        /**
         * touchMode is 0 when idle, 1 for a one-finger drag and 2 for a two-finger scale and
         * rotate.
         */
        int touchMode = 0;
        float startAngle = 0.0f;
        PointF startPoint = new PointF();
        PointF midPoint = new PointF();
        float oldDist = 1.0f;
        /**
         * Only checked for null. A non-null value marks that a second pointer went down, which
         * enables rotation.
         */
        float[] pointerCoords = null;
        float rotation = 0.0f;

        /**
         * Angle in degrees of the line from pointer 1 to pointer 0, taken from atan2 of their
         * differences.
         */
        private float angle(MotionEvent motionEv) {
            return (float) Math.toDegrees(Math.atan2(motionEv.getY(0) - motionEv.getY(1), motionEv.getX(0) - motionEv.getX(1)));
        }

        private void midPoint(PointF point, MotionEvent motionEv) {
            point.set((motionEv.getX(0) + motionEv.getX(1)) / 2.0f, (motionEv.getY(0) + motionEv.getY(1)) / 2.0f);
        }

        /**
         * Euclidean distance between the first two pointers.
         */
        private float spacing(MotionEvent motionEv) {
            float x = motionEv.getX(0) - motionEv.getX(1);
            float y = motionEv.getY(0) - motionEv.getY(1);
            return (float) Math.sqrt((x * x) + (y * y));
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent motionEv) {
            ImageView imageView = (ImageView) view;
            // Masking drops the pointer index.
            switch (motionEv.getAction() & MotionEvent.ACTION_MASK) {
                // Starts a drag: the outline is turned on and the matrix and start point are
                // saved.
                case MotionEvent.ACTION_DOWN:
                    overlayVisible = true;
                    savedMatrix.set(imageMatrix);
                    startPoint.set(motionEv.getX(), motionEv.getY());
                    touchMode = 1;
                    pointerCoords = null;
                    break;
                // Lifting the last finger hides the outline. Lifting one of two fingers only ends
                // the gesture, so the remaining finger does not drag until a new ACTION_DOWN.
                case MotionEvent.ACTION_UP:
                    overlayVisible = false;
                    // fall through
                case MotionEvent.ACTION_POINTER_UP:
                    touchMode = 0;
                    pointerCoords = null;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchMode == 1) {
                        // Translates by the finger's total displacement. A finger that went down
                        // at (100, 200) and is now at (130, 180) shifts the saved matrix by (30,
                        // -20).
                        imageMatrix.set(savedMatrix);
                        imageMatrix.postTranslate(motionEv.getX() - startPoint.x, motionEv.getY() - startPoint.y);
                    } else if (touchMode == 2 && motionEv.getPointerCount() == 2) {
                        float fSpacing = spacing(motionEv);
                        imageMatrix.set(savedMatrix);
                        // Scaling applies only when the fingers are more than 50 px apart. The
                        // factor is the current spacing over the spacing at pointer-down, centred
                        // on the first midpoint, so 300 px now over 200 px then gives 1.5.
                        if (fSpacing > 50.0f) {
                            float scale = fSpacing / oldDist;
                            imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        }
                        if (pointerCoords != null) {
                            rotation = angle(motionEv);
                            // Rotation is the change in finger angle since pointer-down, applied
                            // about the view's centre rather than the fingers' midpoint.
                            imageMatrix.postRotate(rotation - startAngle, imageView.getMeasuredWidth() / 2.0f, imageView.getMeasuredHeight() / 2.0f);
                        }
                    }
                    break;
                // Saves the starting spacing, midpoint, angle and matrix for the two-finger
                // gesture.
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(motionEv);
                    savedMatrix.set(imageMatrix);
                    midPoint(midPoint, motionEv);
                    touchMode = 2;
                    pointerCoords = new float[4];
                    pointerCoords[0] = motionEv.getX(0);
                    pointerCoords[1] = motionEv.getX(1);
                    pointerCoords[2] = motionEv.getY(0);
                    pointerCoords[3] = motionEv.getY(1);
                    startAngle = angle(motionEv);
                    break;
            }
            // Every event, including ones that change nothing, reapplies the matrix to the view
            // and redraws the whole preview.
            imageView.setImageMatrix(imageMatrix);
            applyBlurPreview(blurredBitmap);
            return true;
        }
    }
}
