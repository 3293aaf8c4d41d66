/*
 * Lets the user blur a photo everywhere except a soft-edged band that can be dragged, pinch-scaled
 * and rotated. The image path comes from the starting intent; the photo is scaled to the screen, a
 * blurred copy is made with stackBlur, and composeResult erases the band from that copy with
 * maskBitmap placed by the shared matrix, so the sharp photo beneath shows through. The touch
 * listener, the feather and blur sliders and the done tab all change one input and then recompose.
 * Saving captures the on-screen layout, crops and writes it on a worker thread, then returns to
 * the main thread to open the share screen.
 */
package best.blurbackground.DSLReffect.Focus;

import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import best.blurbackground.DSLReffect.MyApplication;
import best.blurbackground.DSLReffect.R;
import best.blurbackground.DSLReffect.ShareActivity;
import best.blurbackground.DSLReffect.unified.GalaxyAdsUtils;

import helpers.LoadingDialog;
import helpers.ImageSaver;

import prefs.PrefsHelper;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GradientFocus extends AppCompatActivity {

    private LinearLayout blurSeekLayout;
    private ImageView blurClick;
    private ImageView featherClick;
    private LinearLayout blurTab;
    /**
     * Blurred copy at the source bitmap's size; it is replaced when the blur slider is released
     * and is the input every composeResult call erases the band from.
     */
    private Bitmap blurredBitmap;
    private LinearLayout doneTab;
    private Animation bounceAnimation;
    /**
     * Photo scaled by scaleToScreen; shown sharp in the hole view and the input to every stackBlur
     * call.
     */
    private Bitmap sourceBitmap;
    private Paint drawPaint;
    GalaxyAdsUtils adsHelper = MyApplication.getInstance().getAdsUtils();
    private LinearLayout featherTab;
    /**
     * Set only when the blur slider is released: progress times 2 divided by 10, raised to 1 when
     * that gives 0.
     */
    private int blurRadius;
    /**
     * Feathered band that is erased out of the blurred image; rebuilt by createMaskBitmap whenever
     * the feather slider moves.
     */
    private Bitmap maskBitmap;
    private ImageView backgroundView;
    /**
     * Scaled to the mask's exact size so that, drawn with the same matrix, it outlines the band
     * while a finger is down.
     */
    private Bitmap rectangleBitmap;
    /**
     * Equal to the source bitmap's size, which stackBlur also scales its result back to, so the
     * overlay bitmap matches the composed one.
     */
    private int resultWidth, resultHeight;
    /**
     * mode is 0 when no slider is open, modeBlur or modeFeather otherwise; onBackPressed uses it
     * to close an open slider instead of leaving.
     */
    public int mode = 0, modeBlur = 1, modeFeather = 2;
    private LinearLayout featherSeekLayout;
    private Dialog previewDialog;
    private AppCompatCheckBox previewCheckBox;
    private SharedPreferences.Editor prefsEditor;
    private LoadingDialog progressDialog;
    ImageSaver imageSaver = ImageSaver.getInstance();

    /**
     * Builds the hint dialog each time the screen is created but shows it only while the
     * "gradient_check" preference is still true, its default.
     */
    private void showPreviewDialog() {
        previewDialog = new Dialog(this);
        View previewView = View.inflate(this, R.layout.preview_crop_layout22, null);

        if (previewView != null) {
            previewDialog.setContentView(previewView);
        }

        if (previewDialog.getWindow() != null) {
            previewDialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
            previewDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            previewDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ImageView tempImageView = previewDialog.findViewById(R.id.img_view_temp);
        tempImageView.setImageResource(R.drawable.squr_blur);

        previewDialog.setCancelable(true);
        // Back can close the hint, but a touch outside cannot, so the user reaches the close
        // button and its checkbox.
        previewDialog.setCanceledOnTouchOutside(false);

        CardView closeButton = null;
        if (previewView != null) {
            previewCheckBox = previewView.findViewById(R.id.preview_check_box);
            closeButton = previewView.findViewById(R.id.close_btn_preview);
        }

        SharedPreferences prefs = PrefsHelper.getPreferences(this);
        prefsEditor = prefs.edit();

        boolean shouldShowPreview = prefs.getBoolean("gradient_check", true);
        if (shouldShowPreview) {
            previewDialog.show();
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(v -> onPreviewDismiss(v));
        }
    }

    /**
     * A checked box stores false under "gradient_check", so showPreviewDialog never shows the hint
     * again; unchecked, it only closes.
     */
    private void onPreviewDismiss(View view) {
        if (previewCheckBox.isChecked()) {
            prefsEditor.putBoolean("gradient_check", false);
            prefsEditor.apply();
        }
        previewDialog.dismiss();
    }

    /**
     * Highlights the feather tab, bounces its icon and swaps the blur slider out for the feather
     * slider.
     */
    private void onFeatherTabClick(View view) {
        featherTab.setBackgroundColor(Color.parseColor("#FF4081"));
        blurTab.setBackgroundColor(Color.TRANSPARENT);
        doneTab.setBackgroundColor(Color.TRANSPARENT);

        mode = modeFeather;
        featherClick.startAnimation(bounceAnimation);
        blurClick.clearAnimation();
        saveClick.clearAnimation();

        // The visibility checks keep a slider that is already shown or hidden from replaying its
        // slide animation.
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
     * Marks the done tab, closes both sliders and starts the save.
     */
    private void onDoneClick(View view) {
        doneTab.setBackgroundColor(Color.parseColor("#FF4081"));
        featherTab.setBackgroundColor(Color.TRANSPARENT);
        blurTab.setBackgroundColor(Color.TRANSPARENT);

        saveClick.startAnimation(bounceAnimation);
        featherClick.clearAnimation();
        blurClick.clearAnimation();

        // Both sliders are hidden without animation, so no mode stays open.
        featherSeekLayout.setVisibility(View.INVISIBLE);
        blurSeekLayout.setVisibility(View.INVISIBLE);
        mode = 0;

        saveBlur();
    }

    /**
     * Mirrors onFeatherTabClick for the blur slider: highlights the blur tab and slides the
     * feather slider out.
     */
    private void onBlurTabClick(View view) {
        blurTab.setBackgroundColor(Color.parseColor("#FF4081"));
        featherTab.setBackgroundColor(Color.TRANSPARENT);
        doneTab.setBackgroundColor(Color.TRANSPARENT);

        blurClick.startAnimation(bounceAnimation);
        featherClick.clearAnimation();
        saveClick.clearAnimation();

        mode = modeBlur;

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
     * Opens the share screen with the saved file, passing its URI as a string under "share_path".
     */
    private void shareBlurResult() {
        Intent shareIntent = new Intent(getApplicationContext(), ShareActivity.class);
        Uri shareUri;

        // From API 23 on a content URI from FileProvider is used, and the authority must match the
        // provider the app declares; older versions take a plain file URI.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            shareUri = FileProvider.getUriForFile(getApplicationContext(),
                    "best.blurbackground.DSLReffect.fileprovider", blurFile);
        } else {
            shareUri = Uri.fromFile(blurFile);
        }

        // Each package whose activity answers the share intent gets read and write access to the
        // URI, so the receiving screen can open the file.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resInfo : resInfoList) {
            grantUriPermission(resInfo.activityInfo.packageName, shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        shareIntent.putExtra("share_path", shareUri.toString());
        startActivity(shareIntent);
    }

    /**
     * Runs on the main thread. The share screen opens only after the ad helper's callback, and
     * not at all once the screen has been closed during the save.
     */
    private void onSaveFinished() {
        // onDestroy sets adsHelper to null, so this check also keeps the callback from using the
        // helper after the screen is gone.
        if (isDestroyed()) {
            return;
        }
        // The dialog is dismissed only while it is showing; saveBlur likewise shows it only while
        // dismissed.
        if (!progressDialog.isDismissed()) {
            progressDialog.dismiss();
        }
        doneTab.setBackgroundColor(Color.TRANSPARENT);
        // The share screen is opened from the ad helper's completion callback rather than
        // directly.
        adsHelper.showInterstitialAd(() -> shareBlurResult());
    }

    /**
     * Runs on the worker thread from saveBlur: crops transparent edges, writes the file, then
     * posts back to the main thread.
     */
    private void saveBlurToFile(Bitmap bitmapToSave, Handler handler) {
        Bitmap croppedBitmap = cropToContent(bitmapToSave);
        blurFile = imageSaver.saveBitmap(getApplicationContext(), croppedBitmap, "Blur");
        // blurFile is set before the post, so onSaveFinished and shareBlurResult see the file just
        // written.
        handler.post(() -> onSaveFinished());
    }

    /**
     * Turns touches on the touch view into changes of the shared matrix: one finger drags, two
     * fingers scale and rotate, each measured from the matrix saved when the gesture began.
     */
    public class MatrixTouchListener implements View.OnTouchListener {
        Matrix savedMatrix = new Matrix();
        int touchMode = 0; // NONE

        PointF startPoint = new PointF();
        PointF midPoint = new PointF();
        float startSpacing = 1f;
        /**
         * Used only as a flag: non-null while a two-finger gesture is active, so rotation is
         * applied.
         */
        float[] lastEvent = null;
        float startRotation = 0f;
        float currentRotation = 0f;

        // Reads the action name and pointer data of the event; nothing is output
        private void logTouchEvent(MotionEvent event) {
            String[] eventTypes = {"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"};
            String actionName = eventTypes[event.getAction() & MotionEvent.ACTION_MASK];

            for (int i = 0; i < event.getPointerCount(); i++) {
                event.getPointerId(i);
                event.getX(i);
                event.getY(i);
            }
        }

        /**
         * Average of the first two pointers; the pinch scale is anchored there.
         */
        private void calculateMidPoint(PointF point, MotionEvent event) {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }

        private float calculateRotation(MotionEvent event) {
            double dx = event.getX(0) - event.getX(1);
            double dy = event.getY(0) - event.getY(1);
            // atan2 yields the line between the fingers in the range -180 to 180 degrees, so the
            // rotation is the difference of two such angles.
            double radians = Math.atan2(dy, dx);
            return (float) Math.toDegrees(radians);
        }

        /**
         * Distance between the first two pointers, used as the pinch length.
         */
        private float calculateSpacing(MotionEvent event) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ImageView view = (ImageView) v;
            logTouchEvent(event);

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // Saving the matrix here lets each later move rebuild from it plus the total
                // offset, instead of adding small steps; the outline overlay turns on for the
                // gesture.
                case MotionEvent.ACTION_DOWN:
                    savedMatrix.set(matrix);
                    startPoint.set(event.getX(), event.getY());
                    touchMode = 1; // DRAG
                    lastEvent = null;
                    showOverlay = true;
                    break;

                // UP falls through on purpose: the overlay is hidden, then the mode and flag reset
                // like a lifted second finger.
                case MotionEvent.ACTION_UP:
                    showOverlay = false;
                // After a second finger lifts, the mode is NONE, so the remaining finger does
                // nothing until a new DOWN.
                case MotionEvent.ACTION_POINTER_UP:
                    touchMode = 0; // NONE
                    lastEvent = null;
                    break;

                // Records spacing, midpoint, finger positions and angle at the moment the second
                // finger lands; every later move is measured from these.
                case MotionEvent.ACTION_POINTER_DOWN:
                    startSpacing = calculateSpacing(event);
                    savedMatrix.set(matrix);
                    calculateMidPoint(midPoint, event);
                    touchMode = 2; // ZOOM MODE
                    lastEvent = new float[4];
                    lastEvent[0] = event.getX(0);
                    lastEvent[1] = event.getX(1);
                    lastEvent[2] = event.getY(0);
                    lastEvent[3] = event.getY(1);
                    startRotation = calculateRotation(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Drag: the saved matrix plus the total finger travel since DOWN.
                    if (touchMode == 1) { // DRAG
                        matrix.set(savedMatrix);
                        matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                    } else if (touchMode == 2 && event.getPointerCount() == 2) { // ZOOM MODE
                        float newSpacing = calculateSpacing(event);
                        matrix.set(savedMatrix);
                        // Scale is the ratio of current to starting spacing: fingers that started
                        // 200 px apart and are now 300 px apart give 1.5, applied around the
                        // starting midpoint.
                        if (newSpacing > 50f) { // Scale only when the fingers are far enough apart
                            float scale = newSpacing / startSpacing;
                            matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        }
                        if (lastEvent != null) {
                            currentRotation = calculateRotation(event);
                            float rotationDelta = currentRotation - startRotation;
                            // Rotation turns about the view's centre, not the midpoint between the
                            // fingers.
                            matrix.postRotate(rotationDelta, view.getMeasuredWidth() / 2f, view.getMeasuredHeight() / 2f);
                        }
                    }
                    break;
            }

            // Each event redraws the result, so the band follows the finger and the overlay hides
            // again on UP.
            view.setImageMatrix(matrix);
            GradientFocus.this.composeResult(blurredBitmap);

            return true; // Indicate event has been handled
        }
    }

    /**
     * Shared placement of the mask and the outline rectangle in result bitmap coordinates; only
     * the touch listener changes it.
     */
    Matrix matrix = new Matrix();
    /**
     * True from a finger's DOWN until its UP; composeResult then draws the rectangle outline on
     * the displayed image.
     */
    private boolean showOverlay = false;
    private RelativeLayout captureLayout;
    private Paint paint;
    private ImageView saveClick;
    private File blurFile;
    /**
     * Physical display size in pixels; it sets the scaled photo size and every dimension of the
     * mask.
     */
    private int screenWidth, screenHeight;

    @Override
    public void onBackPressed() {
        // Back closes whichever slider is open; only with none open does it finish the screen.
        if (mode == modeBlur) {
            blurSeekLayout.startAnimation(slideOutAnimation);
            blurSeekLayout.setVisibility(View.INVISIBLE);
            mode = 0;
        } else if (mode == modeFeather) {
            featherSeekLayout.startAnimation(slideOutAnimation);
            featherSeekLayout.setVisibility(View.INVISIBLE);
            mode = 0;
        } else {
            finish();
        }
    }

    private Animation slideInAnimation, slideOutAnimation;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paint = new Paint();
        this.setContentView(R.layout.gradientfocus);
        doneTab = findViewById(R.id.done);
        captureLayout = findViewById(R.id.capturerelative);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        showPreviewDialog();

        bounceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce_vara);
        featherTab = findViewById(R.id.featherlinear);
        blurTab = findViewById(R.id.blurlinear);

// Get the Intent that started this activity and retrieve the path string
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String path = extras != null ? extras.getString("path") : null;

// Decode the file from the path and scale the bitmap to fit the screen
        Bitmap originalBitmap = BitmapFactory.decodeFile(path);
        this.sourceBitmap = scaleToScreen(originalBitmap);

// Assign result dimensions to match the scaled source bitmap
        this.resultWidth = sourceBitmap.getWidth();
        this.resultHeight = sourceBitmap.getHeight();

// Load the animations
        slideInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_left_in);
        slideOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_right_out);
        // The first blur is built with radius 6 at 0.3 scale before any slider is touched.
        this.blurredBitmap = stackBlur(this.sourceBitmap, 0.3F, 6); // Blur the source bitmap

// Setup seek bars and views
        SeekBar featherSeekBar = findViewById(R.id.feathervalue);
        SeekBar blurSeekBar = findViewById(R.id.blurvale);
        featherSeekLayout = findViewById(R.id.featherseeklinear);
        blurSeekLayout = findViewById(R.id.blurseeklinear);
        backgroundView = findViewById(R.id.background);
        ImageView holePhotoView = findViewById(R.id.holephotoiv);
        ImageView listenView = findViewById(R.id.touchiv);

// Create the mask bitmap
        this.maskBitmap = createMaskBitmap(20);
        holePhotoView.setImageBitmap(sourceBitmap); // Set the scaled source bitmap

        listenView.setOnTouchListener(new MatrixTouchListener());

// Initialize seek bars with defaults
        featherSeekBar.setProgress(20);
        blurSeekBar.setProgress(40);

        blurSeekBar.setMax(100);
        this.drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.rectangleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rectangle);
        // Both bitmaps then share a size, so the outline lines up with the band under the same
        // matrix.
        this.rectangleBitmap = Bitmap.createScaledBitmap(this.rectangleBitmap, this.maskBitmap.getWidth(), this.maskBitmap.getHeight(), true);
        this.saveClick = findViewById(R.id.save_click);
        this.featherClick = findViewById(R.id.feather_click);
        this.blurClick = findViewById(R.id.blur_click);

        progressDialog = new LoadingDialog(this);

// Add listener to feather seek bar
        featherSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is skipped because BlurMaskFilter needs a radius above zero; each
                // other value builds a new mask and recomposes at once.
                if (progress != 0) {
                    GradientFocus.this.maskBitmap = GradientFocus.this.createMaskBitmap(seekBar.getProgress());
                    Bitmap composedBitmap = GradientFocus.this.composeResult(GradientFocus.this.blurredBitmap);
                    System.out.println(composedBitmap);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

// Add listener to blur seek bar
        blurSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Integer maths: progress 40 gives 80 / 10 = 8, the top of 100 gives 20, and 0 to
                // 4 give 0, which becomes 1; the blur is redone only when the thumb is released.
                GradientFocus.this.blurRadius = (2 * seekBar.getProgress()) / 10;
                if (GradientFocus.this.blurRadius == 0) {
                    GradientFocus.this.blurRadius = 1;
                }
                if (GradientFocus.this.blurRadius >= 1) {
                    GradientFocus.this.blurredBitmap = GradientFocus.this.stackBlur(GradientFocus.this.sourceBitmap, 0.3F, GradientFocus.this.blurRadius);
                    GradientFocus.this.composeResult(GradientFocus.this.blurredBitmap);
                }
            }
        });

// Set click listeners for UI actions
        this.featherTab.setOnClickListener(this::onFeatherTabClick);
        this.doneTab.setOnClickListener(this::onDoneClick);
        this.blurTab.setOnClickListener(this::onBlurTabClick);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is set to null after destroy, which onSaveFinished guards against by
        // returning once the screen is destroyed.
        if (adsHelper != null) {
            adsHelper.destroy();
            adsHelper = null;
        }
    }

    /**
     * Draws an opaque band blurred by maskRadius into a bitmap wider than the screen. With a 1080
     * px wide screen the bitmap is 2000 x 500 and the rectangle runs from x -400 to 2800 and y 100
     * to 400, so only its top and bottom edges fade; the left and right ends lie outside the
     * bitmap.
     */
    public Bitmap createMaskBitmap(int maskRadius) {

        Rect dstRect = new Rect(-((int) (this.screenWidth / 2.7d)), (int) (this.screenWidth / 10.8d), (int) (this.screenWidth / 0.3857d), (int) (this.screenWidth / 2.7d));

        BlurMaskFilter blurMaskFilter = new BlurMaskFilter(maskRadius, BlurMaskFilter.Blur.NORMAL);

        Bitmap result = Bitmap.createBitmap((int) (this.screenWidth / 0.54d), (int) (this.screenWidth / 2.16d), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);

        // The shared paint field keeps the last mask filter set here.
        this.paint.setMaskFilter(blurMaskFilter);

        // Only the alpha of this colour matters, since composeResult uses the mask with DST_OUT.
        this.paint.setColor(Color.parseColor("#CD5C5C"));

        canvas.drawRect(dstRect, this.paint);
        return result;
    }

    /**
     * Draws the blurred bitmap into a fresh bitmap, erases the band through the matrix, shows the
     * result in the background view and returns it. A new bitmap is allocated on every call, and
     * so on every touch event.
     */
    public Bitmap composeResult(Bitmap bitmap) {

        Bitmap newBitmap = null;

        try {
            Canvas canvas = new Canvas();
            newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

            canvas.setBitmap(newBitmap);
            this.drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.drawPaint.setAntiAlias(true);

            this.drawPaint.setFilterBitmap(true);
            this.drawPaint.setDither(true);
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, this.drawPaint);

            // DST_OUT keeps the destination only where the mask is transparent: full alpha cuts a
            // hole and the feathered edge fades the blur out gradually.
            this.drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(this.maskBitmap, this.matrix, this.drawPaint);
            this.drawPaint.setXfermode(null);

            // While a finger is down, the outline is drawn onto a separate copy for display; the
            // returned bitmap never carries it.
            if (this.showOverlay) {
                Bitmap tempBitmap = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
                Canvas tempCanvas = new Canvas(tempBitmap);

                tempCanvas.drawBitmap(newBitmap, 0.0f, 0.0f, null);
                tempCanvas.drawBitmap(this.rectangleBitmap, this.matrix, null);
                backgroundView.setImageBitmap(tempBitmap);
                return newBitmap;
            } else {
                this.backgroundView.setImageBitmap(newBitmap);
                return newBitmap;
            }

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Large Image", Toast.LENGTH_SHORT).show();
            return newBitmap;
        }
    }

    /**
     * Picks a target size from the image's orientation and rescales with filtering.
     */
    private Bitmap scaleToScreen(Bitmap originalBitmap) {
        int imageWidth = originalBitmap.getWidth();
        int imageHeight = originalBitmap.getHeight();
        int targetWidth, targetHeight;

        if (imageWidth > imageHeight) {
            // Landscape orientation: scale based on screen width
            targetWidth = screenWidth;
            // A 4000 x 3000 image on a 1080 px wide screen gives ratio 3.7037 and a height of 810.
            float aspectRatio = (float) imageWidth / targetWidth;
            targetHeight = (int) (imageHeight / aspectRatio);
        } else if (imageHeight > imageWidth) {
            // Portrait orientation: scale based on screen height, unless the width would then
            // pass the screen's; a 900x1200 image on a 1080x1920 screen becomes 1080x1440.
            targetHeight = Math.min(screenHeight, imageHeight * screenWidth / imageWidth);
            float aspectRatio = (float) imageHeight / targetHeight;
            targetWidth = (int) (imageWidth / aspectRatio);
        } else {
            // Square image: scale both dimensions to screen width
            targetWidth = screenWidth;
            targetHeight = screenWidth;
        }

        return Bitmap.createScaledBitmap(originalBitmap, targetWidth, targetHeight, true);
    }

    /**
     * Returns null for a null view, or when drawing fails, for example a view not yet laid out,
     * whose zero size makes createBitmap throw.
     */
    public Bitmap captureView(View view) {
        Bitmap bitmap = null;
        try {
            if (view != null) {
                // Create a bitmap with the dimensions of the view
                bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

                // Create a canvas with the bitmap
                Canvas canvas = new Canvas(bitmap);

                // Draw the view on the canvas
                view.draw(canvas);
            }
        } catch (Exception e) {
            // Log the exception if something goes wrong
            Log.d("ScreenShotActivity", "Failed to capture screenshot because:" + e.getMessage());
        }
        return bitmap;
    }

    /**
     * Shows the loading dialog, captures the layout as displayed, and hands cropping and writing
     * to a new single-thread executor.
     */
    public void saveBlur() {
        if (this.progressDialog.isDismissed()) {
            this.progressDialog.setMessage("Saving...");
            this.progressDialog.show();
        }
        // The capture runs here, on the main thread, since it draws the view hierarchy; only the
        // file work moves off it.
        Bitmap capturedBitmap = captureView(this.captureLayout);

        ExecutorService executor = Executors.newSingleThreadExecutor();

        // The handler is bound to the main looper, so onSaveFinished runs on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            saveBlurToFile(capturedBitmap, handler);
        });
        // shutdown lets the queued save finish but accepts no more tasks; each save creates its
        // own executor.
        executor.shutdown();
    }

    // Crops the bitmap to the bounds of its non-transparent pixels, or returns null if there are none
    Bitmap cropToContent(Bitmap bitmap) {
        // Bounds start past the opposite edges so that any non-transparent pixel narrows them; if
        // none are found, right stays below left. For a 100 x 100 bitmap opaque only from (10,30)
        // to (19,39), the crop is 10 x 10 at (10,30).
        int left = bitmap.getWidth();
        int top = bitmap.getHeight();
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // The top byte of a pixel is its alpha; any value above 0 counts as content.
                if (((bitmap.getPixel(x, y) >> 24) & 255) > 0) {
                    if (x < left) {
                        left = x;
                    }
                    if (x > right) {
                        right = x;
                    }
                    if (y < top) {
                        top = y;
                    }
                    if (y > bottom) {
                        bottom = y;
                    }
                }
            }
        }
        return (right < left || bottom < top) ? null : Bitmap.createBitmap(bitmap, left, top, (right - left) + 1, (bottom - top) + 1);
    }

    /**
     * Blurs a shrunken copy with a stack blur: weights rise linearly to the centre pixel and fall
     * again. A horizontal pass writes separate channels, a vertical pass writes back into the
     * pixels, and the result is scaled up to the sourceBitmap field's size, which is the bitmap
     * both callers pass.
     */
    public Bitmap stackBlur(Bitmap originalBitmap, float scaleFactor, int radius) {
        // Scale down the bitmap
        int width = Math.round(originalBitmap.getWidth() * scaleFactor);
        int height = Math.round(originalBitmap.getHeight() * scaleFactor);

        // Create a scaled-down copy of the original bitmap
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, width, height, false);
        Bitmap blurredBitmap = scaledBitmap.copy(scaledBitmap.getConfig(), true);

        // Check if radius is valid
        if (radius < 1) {
            return null;
        }

        // Get the pixel data from the scaled or copied bitmap
        int blurredWidth = blurredBitmap.getWidth();
        int blurredHeight = blurredBitmap.getHeight();
        int imageSize = blurredWidth * blurredHeight;

        int[] pixels = new int[imageSize];
        Log.e("pix", blurredWidth + " " + blurredHeight + " " + imageSize);

        blurredBitmap.getPixels(pixels, 0, blurredWidth, 0, 0, blurredWidth, blurredHeight);

        // Calculate kernel size and other variables
        int kernelSize = radius + radius + 1;
        int[] rChannel = new int[imageSize];
        int[] gChannel = new int[imageSize];
        int[] bChannel = new int[imageSize];
        int[] edgePixelIndices = new int[Math.max(blurredWidth, blurredHeight)];
        int divisionFactor = (kernelSize + 1) >> 1;
        divisionFactor *= divisionFactor;
        // Lookup table replacing division: divisionTable[sum] is sum / 49 for radius 6, and its 49
        // * 256 entries cover the largest sum, 255 * 49.
        int[] divisionTable = new int[divisionFactor << 8];

        // Initialize the division table
        for (int i = 0; i < divisionTable.length; i++) {
            divisionTable[i] = i / divisionFactor;
        }

        // Initialize the color stack
        int[][] colorStack = new int[kernelSize][3];
        // The centre weight; a pixel at distance d from the centre weighs halfRadius - d.
        int halfRadius = radius + 1;
        int processedPixels = 0;
        int yOffset = 0;

        // Process the image in the horizontal direction (rows)
        for (int y = 0; y < blurredHeight; y++) {
            int rSum = 0, gSum = 0, bSum = 0; // RGB sum
            int rOutSum = 0, gOutSum = 0, bOutSum = 0; // Sums of the stack half that leaves next
            int rInSum = 0, gInSum = 0, bInSum = 0; // Sums of the stack half that enters next

            // Loop over the kernel size and process pixels in the row
            for (int x = -radius; x <= radius; x++) {
                // Positions left of the row are clamped to its first pixel and those past its end
                // to its last, so edges repeat rather than darken.
                int pixel = pixels[processedPixels + Math.min(blurredWidth - 1, Math.max(x, 0))];
                int[] stackEntry = colorStack[x + radius];
                stackEntry[0] = (pixel & 0xff0000) >> 16;
                stackEntry[1] = (pixel & 0x00ff00) >> 8;
                stackEntry[2] = pixel & 0x0000ff;

                int weight = halfRadius - Math.abs(x);
                rSum += stackEntry[0] * weight;
                gSum += stackEntry[1] * weight;
                bSum += stackEntry[2] * weight;

                // Out sums hold the centre and the left half, which lose weight as the window
                // moves; in sums hold the right half, which gains it.
                if (x > 0) {
                    rInSum += stackEntry[0];
                    gInSum += stackEntry[1];
                    bInSum += stackEntry[2];
                } else {
                    rOutSum += stackEntry[0];
                    gOutSum += stackEntry[1];
                    bOutSum += stackEntry[2];
                }
            }

            int stackIndex = radius;

            // Process each pixel in the row
            for (int x = 0; x < blurredWidth; x++) {
                // Each output pixel is its weighted sum divided through the table, written to
                // separate channel arrays; alpha is ignored in this pass.
                rChannel[processedPixels] = divisionTable[rSum];
                gChannel[processedPixels] = divisionTable[gSum];
                bChannel[processedPixels] = divisionTable[bSum];

                // Moving the window one pixel drops each left pixel's weight by one, the out sum,
                // then the oldest stack slot is reused for the incoming pixel.
                rSum -= rOutSum;
                gSum -= gOutSum;
                bSum -= bOutSum;

                int[] outStack = colorStack[(stackIndex - radius + kernelSize) % kernelSize];
                rOutSum -= outStack[0];
                gOutSum -= outStack[1];
                bOutSum -= outStack[2];

                // The clamped index of the incoming pixel is the same for every row, so it is
                // computed on the first row only and reused.
                if (y == 0) {
                    edgePixelIndices[x] = Math.min(x + radius + 1, blurredWidth - 1);
                }

                int pixel = pixels[yOffset + edgePixelIndices[x]];
                outStack[0] = (pixel & 0xff0000) >> 16;
                outStack[1] = (pixel & 0x00ff00) >> 8;
                outStack[2] = pixel & 0x0000ff;

                rInSum += outStack[0];
                gInSum += outStack[1];
                bInSum += outStack[2];

                rSum += rInSum;
                gSum += gInSum;
                bSum += bInSum;

                // The next pixel becomes the centre and moves from the in half to the out half,
                // keeping the split the same for the next step.
                stackIndex = (stackIndex + 1) % kernelSize;
                outStack = colorStack[stackIndex % kernelSize];

                rOutSum += outStack[0];
                gOutSum += outStack[1];
                bOutSum += outStack[2];

                rInSum -= outStack[0];
                gInSum -= outStack[1];
                bInSum -= outStack[2];

                processedPixels++;
            }
            yOffset += blurredWidth;
        }

        // Process the image in the vertical direction (columns)
        for (int x = 0; x < blurredWidth; x++) {
            int rSum, gSum, bSum, rInSum, gInSum, bInSum, rOutSum, gOutSum, bOutSum;
            rSum = gSum = bSum = rInSum = gInSum = bInSum = rOutSum = gOutSum = bOutSum = 0;

            // Starts radius rows above the top; max clamps those rows to row 0.
            int rowOffset = -radius * blurredWidth;
            for (int i = -radius; i <= radius; i++) {
                int pixelIndex = Math.max(0, rowOffset) + x;
                int[] stackEntry = colorStack[i + radius];
                stackEntry[0] = rChannel[pixelIndex];
                stackEntry[1] = gChannel[pixelIndex];
                stackEntry[2] = bChannel[pixelIndex];

                int weight = halfRadius - Math.abs(i);
                rSum += rChannel[pixelIndex] * weight;
                gSum += gChannel[pixelIndex] * weight;
                bSum += bChannel[pixelIndex] * weight;

                if (i > 0) {
                    rInSum += stackEntry[0];
                    gInSum += stackEntry[1];
                    bInSum += stackEntry[2];
                } else {
                    rOutSum += stackEntry[0];
                    gOutSum += stackEntry[1];
                    bOutSum += stackEntry[2];
                }

                // Once the offset reaches the last row it stops advancing, so images shorter than
                // the kernel reuse that row.
                if (i < blurredHeight - 1) {
                    rowOffset += blurredWidth;
                }
            }
            int pixelIndex = x;
            int stackIndex = radius;

            for (int i = 0; i < blurredHeight; i++) {
                // The original alpha is kept from the pixel array, which the horizontal pass left
                // unchanged; only RGB is replaced.
                pixels[pixelIndex] = (pixels[pixelIndex] & 0xff000000) | (divisionTable[rSum] << 16) | (divisionTable[gSum] << 8) | divisionTable[bSum];

                rSum -= rOutSum;
                gSum -= gOutSum;
                bSum -= bOutSum;

                int[] outStack = colorStack[(stackIndex - radius + kernelSize) % kernelSize];
                rOutSum -= outStack[0];
                gOutSum -= outStack[1];
                bOutSum -= outStack[2];

                if (x == 0) {
                    // Stores the start offset of the incoming row, clamped to the last row,
                    // computed during the first column only.
                    edgePixelIndices[i] = Math.min(i + halfRadius, blurredHeight - 1) * blurredWidth;
                }

                int sourceIndex = x + edgePixelIndices[i];

                outStack[0] = rChannel[sourceIndex];
                outStack[1] = gChannel[sourceIndex];
                outStack[2] = bChannel[sourceIndex];

                rInSum += outStack[0];
                gInSum += outStack[1];
                bInSum += outStack[2];

                rSum += rInSum;
                gSum += gInSum;
                bSum += bInSum;

                stackIndex = (stackIndex + 1) % kernelSize;
                outStack = colorStack[stackIndex];

                rOutSum += outStack[0];
                gOutSum += outStack[1];
                bOutSum += outStack[2];

                rInSum -= outStack[0];
                gInSum -= outStack[1];
                bInSum -= outStack[2];

                pixelIndex += blurredWidth;
            }
        }
        Log.e("pix", blurredWidth + " " + blurredHeight + " " + imageSize);
        blurredBitmap.setPixels(pixels, 0, blurredWidth, 0, 0, blurredWidth, blurredHeight);
        // Scaling back up with filtering smooths the small image; the result matches resultWidth
        // and resultHeight, which composeResult relies on.
        return Bitmap.createScaledBitmap(blurredBitmap, sourceBitmap.getWidth(), sourceBitmap.getHeight(), true);
    }

}
