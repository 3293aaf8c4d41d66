/*
 * Lays a chosen overlay picture over a photo, cuts a blurred circular hole in the overlay that the
 * user can drag, pinch-scale and rotate, and then saves and shares the result. onCreate decodes
 * the photo from the "path" extra and a default overlay, scales both to a screenWidth square,
 * builds the thumbnail strip and wires the seek bars, tabs and touch listener. Every change
 * (overlay pick, feather, opacity, touch) goes through composeOverlay, which rebuilds the
 * composite from baseBitmap, blurCircle and the shared matrix and shows it in overlayView. Saving
 * captures overlayView on the main thread, writes it on a worker thread, then posts back to
 * dismiss the dialog, show an interstitial and open ShareActivity.
 */
package best.blurbackground.DSLReffect.Overlay;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import best.blurbackground.DSLReffect.MyApplication;
import best.blurbackground.DSLReffect.R;
import best.blurbackground.DSLReffect.ShareActivity;
import best.blurbackground.DSLReffect.unified.GalaxyAdsUtils;

import helpers.LoadingDialog;
import helpers.ImageSaver;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OverLays extends AppCompatActivity {
    /**
     * Static, and loaded again on every onCreate; the tab and save handlers start it, so it must
     * be loaded before any button can be clicked.
     */
    public static Animation bounceAnimation;
    /**
     * Thumbnail i in the strip built by onCreate maps to overlayResIds[i], because the loop runs
     * over this array's length; adding an id here adds a thumbnail.
     */
    int[] overlayResIds = new int[]{
            R.drawable.overlay1, R.drawable.overlay2,
            R.drawable.overlay3, R.drawable.overlay4,
            R.drawable.overlay5, R.drawable.overlay6, R.drawable.overlay7, R.drawable.overlay8, R.drawable.overlay9, R.drawable.overlay10,
            R.drawable.overlay11, R.drawable.overlay12, R.drawable.overlay13, R.drawable.overlay14, R.drawable.overlay15, R.drawable.overlay16,
            R.drawable.overlay17, R.drawable.overlay18, R.drawable.overlay19, R.drawable.overlay20, R.drawable.overlay21, R.drawable.overlay22,
            R.drawable.overlay23, R.drawable.overlay24, R.drawable.overlay25};
    private Paint alphaPaint;
    private Bitmap baseBitmap;
    /**
     * A screenWidth square holding a blurred circle, used as the DST_OUT mask in composeOverlay;
     * the feather seek bar rebuilds it with a new blur radius.
     */
    private Bitmap blurCircle;
    private Paint blurPaint;
    /**
     * White circle drawn with the same matrix as the mask, only while a finger is down, so the
     * user can see where the hole is.
     */
    private Bitmap circleBitmap;
    private Paint compositePaint;
    private ImageView effectView;
    private ImageView featherView;
    private LinearLayout featherLayout;
    private Bitmap sourceBitmap;
    private ImageView opacityView;
    private LinearLayout opacityLayout;
    private LinearLayout overlayButtonLayout;
    private HorizontalScrollView overlaysScroll;
    private LinearLayout featherButtonLayout;
    private LinearLayout opacityButtonLayout;
    /**
     * Read from the default overlay after it is scaled to screenWidth, so it equals screenWidth,
     * as does overlayWidth.
     */
    private int overlayHeight;
    private LinearLayout saveButtonLayout;
    private ImageView saveView;
    private int overlayWidth;
    private ImageView overlayView;
    private LoadingDialog progressDialog;
    private int screenWidth;
    /**
     * Shared state: the touch listener writes it, and composeOverlay reads it to place both the
     * cutout and the guide circle, so the hole follows the gestures.
     */
    Matrix matrix = new Matrix();
    /**
     * True from ACTION_DOWN until ACTION_UP; composeOverlay draws the guide circle only while it
     * is set.
     */
    private boolean touching = false;
    /**
     * Used directly as a Paint alpha, which Paint takes in the 0–255 range. The starting value of
     * 100 matches the opacity bar's starting progress.
     */
    private int opacity = 100;

    ImageSaver imageSaver = ImageSaver.getInstance();
    GalaxyAdsUtils adsUtils = MyApplication.getInstance().getAdsUtils();

    /**
     * Captured on the main thread in saveOverlay before the worker thread writes it to a file.
     */
    private Bitmap snapshot;
    /**
     * Written by the worker thread and read by shareImage only after the handler post brings
     * control back to the main thread.
     */
    private File shareFile;

    /**
     * Draws the view at its current laid-out size, so the view must already have a nonzero width
     * and height when this is called.
     */
    private Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }


    private void applyOverlay(int pos, View v) {
        this.baseBitmap = BitmapFactory.decodeResource(getResources(), overlayResIds[pos]);
        // Scaled to the same screenWidth square as the mask and the result bitmap, because
        // composeOverlay draws every layer at 0,0.
        this.baseBitmap = Bitmap.createScaledBitmap(baseBitmap, this.screenWidth, this.screenWidth, true);
        // Replacing baseBitmap first means later feather, opacity and touch updates also use the
        // newly picked overlay; composeOverlay itself refreshes overlayView.
        Bitmap composedBitmap = this.composeOverlay(this.baseBitmap, opacity);
        System.out.println("Bitmap :" + composedBitmap);

    }

    /**
     * Each tab handler highlights its own button and shows only its own panel; the three panels
     * share one spot and switch between VISIBLE and INVISIBLE.
     */
    private void selectOverlayTab(View v) {
        effectView.startAnimation(bounceAnimation);
        this.overlayButtonLayout.setBackgroundColor(Color.parseColor("#FF4081"));
        this.featherButtonLayout.setBackgroundColor(Color.TRANSPARENT);
        this.opacityButtonLayout.setBackgroundColor(Color.TRANSPARENT);
        this.saveButtonLayout.setBackgroundColor(Color.TRANSPARENT);
        this.overlaysScroll.setVisibility(View.VISIBLE);
        this.opacityLayout.setVisibility(View.INVISIBLE);
        this.featherLayout.setVisibility(View.INVISIBLE);
    }

    private void selectOpacityTab(View v) {
        opacityView.startAnimation(bounceAnimation);
        this.opacityButtonLayout.setBackgroundColor(Color.parseColor("#FF4081"));
        this.featherButtonLayout.setBackgroundColor(Color.TRANSPARENT);
        this.overlayButtonLayout.setBackgroundColor(Color.TRANSPARENT);
        this.saveButtonLayout.setBackgroundColor(Color.TRANSPARENT);
        this.overlaysScroll.setVisibility(View.INVISIBLE);
        this.opacityLayout.setVisibility(View.VISIBLE);
        this.featherLayout.setVisibility(View.INVISIBLE);
    }

    private void selectFeatherTab(View v) {
        featherView.startAnimation(bounceAnimation);
        this.featherButtonLayout.setBackgroundColor(Color.parseColor("#FF4081"));
        this.opacityButtonLayout.setBackgroundColor(Color.TRANSPARENT);
        this.overlayButtonLayout.setBackgroundColor(Color.TRANSPARENT);
        this.saveButtonLayout.setBackgroundColor(Color.TRANSPARENT);
        this.overlaysScroll.setVisibility(View.INVISIBLE);
        this.opacityLayout.setVisibility(View.INVISIBLE);
        this.featherLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike the tabs, this leaves the visible panel unchanged; the save highlight set here is
     * cleared in shareAfterSave.
     */
    private void onSaveClick(View v) {
        saveView.startAnimation(bounceAnimation);
        this.saveButtonLayout.setBackgroundColor(Color.parseColor("#FF4081"));
        this.featherButtonLayout.setBackgroundColor(Color.TRANSPARENT);
        this.opacityButtonLayout.setBackgroundColor(Color.TRANSPARENT);
        this.overlayButtonLayout.setBackgroundColor(Color.TRANSPARENT);
        saveOverlay();
    }

    private void shareImage() {
        Uri imgUri;
        Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
        // On API 23 and later a content URI from FileProvider is used; the authority string must
        // match the provider authority the app declares.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            imgUri = FileProvider.getUriForFile(getApplicationContext(), "best.blurbackground.DSLReffect.fileprovider", this.shareFile);
        } else {
            imgUri = Uri.fromFile(this.shareFile);
        }
        // The intent names ShareActivity explicitly, so the read/write grant goes to each package
        // that resolves it before the URI is passed on.
        for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            grantUriPermission(resolveInfo.activityInfo.packageName, imgUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // The URI travels as a string under "share_path", so ShareActivity has to parse it back
        // into a Uri.
        intent.putExtra("share_path", imgUri.toString());
        startActivity(intent);
    }

    /**
     * The dialog is dismissed only if still showing, and the save tab highlight set in onSaveClick
     * is cleared here once saving ends. Nothing is shared once the screen has been closed.
     */
    private void shareAfterSave() {
        if (isDestroyed()) {
            return;
        }
        if (!this.progressDialog.isDismissed()) {
            this.progressDialog.dismiss();
        }
        this.saveButtonLayout.setBackgroundColor(Color.TRANSPARENT);
        // Sharing runs as the interstitial's callback, so ShareActivity opens only after the ad
        // step hands control back.
        OverLays.this.adsUtils.showInterstitialAd(() -> OverLays.this.shareImage());

    }

    /**
     * Runs on the executor's worker thread; the file write happens here, and the post moves the
     * dialog and share work back to the UI thread.
     */
    private void saveSnapshotToFile(Handler handler) {
        this.shareFile = this.imageSaver.saveBitmap(getApplicationContext(), this.snapshot, "OverLays");
        handler.post(() -> {
            OverLays.this.shareAfterSave();
        });
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.overlay);
        bounceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce_vara);
        featherView = findViewById(R.id.feather_click);
        effectView = findViewById(R.id.effect_click);
        saveView = findViewById(R.id.savee_click);
        opacityView = findViewById(R.id.opcitey_click);
        featherLayout = findViewById(R.id.featherseeklinear);
        opacityLayout = findViewById(R.id.opacityseeklinear);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.screenWidth = displayMetrics.widthPixels;
        this.blurPaint = new Paint();
        this.alphaPaint = new Paint();
        this.compositePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.overlayButtonLayout = findViewById(R.id.overlinear);
        this.opacityButtonLayout = findViewById(R.id.opacitylinear);
        this.featherButtonLayout = findViewById(R.id.featherlinear);
        this.saveButtonLayout = findViewById(R.id.savelinear);
        this.overlaysScroll = findViewById(R.id.horioverlays);
        LinearLayout thumbnailsLayout = findViewById(R.id.linerlayover);
        // The photo is stretched to a screenWidth square whatever its aspect ratio, so it lines up
        // pixel for pixel with the overlay and mask layers.
        this.sourceBitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("path"));
        this.sourceBitmap = Bitmap.createScaledBitmap(this.sourceBitmap, this.screenWidth, this.screenWidth, true);
        // Default overlay shown before any thumbnail is picked; its scaled size fixes overlayWidth
        // and overlayHeight for every composite.
        this.baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_magic_2);
        this.baseBitmap = Bitmap.createScaledBitmap(baseBitmap, this.screenWidth, this.screenWidth, true);
        this.overlayWidth = this.baseBitmap.getWidth();
        this.overlayHeight = this.baseBitmap.getHeight();
        SeekBar featherSeekBar = findViewById(R.id.feathervalue);
        SeekBar opacitySeekBar = findViewById(R.id.opacity);
        // Starts at a blur radius of 20, matching the feather bar's starting progress set below.
        this.blurCircle = createBlurCircle(20);
        this.overlayView = findViewById(R.id.overlayiv);
        ImageView touchView = findViewById(R.id.touchiv);
        // At first only the plain photo is shown; nothing is composed until the first touch or
        // slider change.
        this.overlayView.setImageBitmap(this.sourceBitmap);
        // Gestures land on touchView, but they move the shared matrix, which places the hole drawn
        // into overlayView.
        touchView.setOnTouchListener(new MatrixTouchListener());
        this.circleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.circle_white);
        // Scaled to the same square as blurCircle, so drawing both with the same matrix puts them
        // in the same place.
        this.circleBitmap = Bitmap.createScaledBitmap(circleBitmap, blurCircle.getWidth(), blurCircle.getHeight(), true);
        for (int i = 0; i < overlayResIds.length; i++) {
            ImageView imageView = new ImageView(getApplicationContext());
            thumbnailsLayout.addView(imageView);
            Bitmap thumbnail = BitmapFactory.decodeResource(getResources(), overlayResIds[i]);
            // Thumbnails are a seventh of the screen width; for example, a 1080 px wide screen
            // gives 154 px squares.
            thumbnail = Bitmap.createScaledBitmap(thumbnail, this.screenWidth / 7, this.screenWidth / 7, true);
            // An effectively final copy of i, so each click lambda keeps its own index.
            int index = i;
            imageView.setOnClickListener(v -> applyOverlay(index, v));
            imageView.setPadding(2, 4, 2, 4);
            imageView.setBackgroundColor(0x00FFFFFF);
            imageView.setAdjustViewBounds(true);
            imageView.setImageBitmap(thumbnail);
        }
        featherSeekBar.setProgress(20);
        opacitySeekBar.setProgress(100);
        featherSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is skipped because BlurMaskFilter rejects a radius of 0; the previous
                // circle stays in place.
                if (progress != 0) {
                    blurCircle = createBlurCircle(seekBar.getProgress());
                    composeOverlay(baseBitmap, opacity);
                }
            }
        });
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Zero is ignored, so the slider can never make the overlay fully transparent; the
                // last nonzero value stays in effect.
                if (progress != 0) {
                    opacity = progress;
                    composeOverlay(baseBitmap, opacity);
                }
            }
        });
        bounceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce_vara);
        this.overlayButtonLayout.setOnClickListener(v -> selectOverlayTab(v));
        this.opacityButtonLayout.setOnClickListener(v -> selectOpacityTab(v));
        this.featherButtonLayout.setOnClickListener(v -> selectFeatherTab(v));
        // Shown by saveOverlay and dismissed in shareAfterSave once the file is written.
        this.progressDialog = new LoadingDialog(this);
        this.progressDialog.setMessage("Saving...");
        saveButtonLayout.setOnClickListener(v -> onSaveClick(v));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adsUtils is set to null after it is destroyed, so a second call does nothing.
        if (adsUtils != null) {
            adsUtils.destroy();
            adsUtils = null;
        }
    }

    /**
     * The circle is centred in a screenWidth square with a radius of a third of the width; for
     * example, 1080 px gives a radius of 360 at (540,540), and the edge is softened by bluramt px.
     */
    public Bitmap createBlurCircle(int bluramt) {
        int radius = this.screenWidth / 3;
        BlurMaskFilter filter = new BlurMaskFilter(bluramt, BlurMaskFilter.Blur.NORMAL);
        Bitmap bitmap = Bitmap.createBitmap(this.screenWidth, this.screenWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // blurPaint is shared and changed on every call; with DST_OUT only the circle's alpha
        // matters, not its colour.
        this.blurPaint.setMaskFilter(filter);
        this.blurPaint.setColor(Color.parseColor("#CD5C5C"));
        canvas.drawCircle(this.screenWidth / 2.0f, this.screenWidth / 2.0f, radius, this.blurPaint);
        return bitmap;

    }

    // Cuts the blurred circle out of the overlay and draws the result over the source image.
    public Bitmap composeOverlay(Bitmap background, int progress) {
        // Stays null if an exception happens before the bitmap is created; callers other than
        // applyOverlay ignore the return value.
        Bitmap resultbtm = null;
        try {
            Canvas bitmapCanvas = new Canvas();
            resultbtm = Bitmap.createBitmap(this.screenWidth, this.screenWidth, Bitmap.Config.ARGB_8888);
            bitmapCanvas.setBitmap(resultbtm);
            this.compositePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.compositePaint.setAntiAlias(true);
            this.compositePaint.setFilterBitmap(true);
            this.compositePaint.setDither(true);
            bitmapCanvas.drawBitmap(background, 0, 0, this.compositePaint);
            // DST_OUT erases the overlay where the mask is opaque and partly erases it where the
            // blur fades, which gives the feathered edge of the hole.
            this.compositePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            bitmapCanvas.drawBitmap(this.blurCircle, this.matrix, this.compositePaint);
            this.compositePaint.setXfermode(null);
            if (this.touching) {
                Bitmap bitmap = Bitmap.createBitmap(this.overlayWidth, this.overlayHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The whole cut overlay is blended at this alpha; for example, a progress of 100
                // draws it at 100/255 over the photo.
                this.alphaPaint.setAlpha(progress);
                canvas.drawBitmap(this.sourceBitmap, 0, 0, null);
                canvas.drawBitmap(resultbtm, 0, 0, this.alphaPaint);
                // The guide circle goes onto the displayed bitmap only, not into resultbtm.
                canvas.drawBitmap(this.circleBitmap, this.matrix, null);
                this.overlayView.setImageBitmap(bitmap);
            } else {
                Bitmap bitmap = Bitmap.createBitmap(this.overlayWidth, this.overlayHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                this.alphaPaint.setAlpha(progress);
                canvas.drawBitmap(this.sourceBitmap, 0, 0, null);
                canvas.drawBitmap(resultbtm, 0, 0, this.alphaPaint);
                this.overlayView.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            // Any Exception during compositing shows this toast and leaves overlayView showing its
            // previous image.
            Toast.makeText(getApplicationContext(), "Large Image", Toast.LENGTH_SHORT).show();
        }
        return resultbtm;
    }

    public void saveOverlay() {
        // A new single-thread executor is made for each save; shutdown after execute lets the
        // queued task finish and then ends the thread.
        ExecutorService service = Executors.newSingleThreadExecutor();
        Handler uiHandler = new Handler(Looper.getMainLooper());

        this.progressDialog.show();
        // The view is drawn here on the main thread, because drawing views belongs on the UI
        // thread; the worker thread only writes the bitmap.
        this.snapshot = captureView(overlayView);

        service.execute(() -> {
            saveSnapshotToFile(uiHandler);
        });
        service.shutdown();
    }

    /**
     * Mode 0 means no gesture, 1 a one-finger drag and 2 a two-finger pinch/rotate. savedMatrix
     * holds the matrix from the start of the gesture, and each MOVE rebuilds from it instead of
     * adding to the last frame.
     */
    private class MatrixTouchListener implements View.OnTouchListener {
        Matrix savedMatrix = new Matrix();
        PointF startPoint = new PointF();
        float startAngle = 0.0f;
        PointF midPoint = new PointF();
        float[] coordinates = null;
        float startDistance = 1.0f;
        int mode = 0;
        float rotation = 0.0f;

        MatrixTouchListener() {
        }

        private void logEvent(MotionEvent motionEvent) {
            String[] names = {"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE",
                    "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"};
            String actionName = names[motionEvent.getAction() & MotionEvent.ACTION_MASK];
            for (int i = 0; i < motionEvent.getPointerCount(); i++) {
                motionEvent.getPointerId(i);
                motionEvent.getX(i);
                motionEvent.getY(i);
            }
        }

        private void midpoint(PointF pointF, MotionEvent motionEvent) {
            pointF.set((motionEvent.getX(0) + motionEvent.getX(1)) / 2.0f,
                    (motionEvent.getY(0) + motionEvent.getY(1)) / 2.0f);
        }

        /**
         * Degrees of the vector from pointer 1 to pointer 0, in the range −180 to 180; rotation
         * uses the change from startAngle.
         */
        private float angle(MotionEvent motionEvent) {
            return (float) Math.toDegrees(Math.atan2(motionEvent.getY(0) - motionEvent.getY(1),
                    motionEvent.getX(0) - motionEvent.getX(1)));
        }

        @SuppressLint({"FloatMath"})
        private float spacing(MotionEvent motionEvent) {
            // Distance between the first two pointers; for example, (0,0) and (30,40) give 50.
            return (float) Math.sqrt(
                    (motionEvent.getX(0) - motionEvent.getX(1)) *
                            (motionEvent.getX(0) - motionEvent.getX(1)) +
                            (motionEvent.getY(0) - motionEvent.getY(1)) *
                                    (motionEvent.getY(0) - motionEvent.getY(1)));
        }

        @Override
        @SuppressLint({"ClickableViewAccessibility"})
        public boolean onTouch(View view, MotionEvent motionEvent) {
            ImageView imageView = (ImageView) view;
            logEvent(motionEvent);
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touching = true;
                    this.savedMatrix.set(matrix);
                    this.startPoint.set(motionEvent.getX(), motionEvent.getY());
                    this.mode = 1;
                    // A null coordinates array means there is no rotation baseline, so a drag
                    // never rotates.
                    this.coordinates = null;
                    break;
                case MotionEvent.ACTION_UP:
                    touching = false;
                // ACTION_UP falls through to here on purpose: lifting the last finger also
                // clears touching, while lifting one of two fingers only ends the pinch and
                // leaves touching true.
                case MotionEvent.ACTION_POINTER_UP:
                    this.mode = 0;
                    this.coordinates = null;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (this.mode == 1) {
                        matrix.set(this.savedMatrix);
                        matrix.postTranslate(motionEvent.getX() - this.startPoint.x,
                                motionEvent.getY() - this.startPoint.y);
                    } else if (this.mode == 2 && motionEvent.getPointerCount() == 2) {
                        float spacing = spacing(motionEvent);
                        matrix.set(this.savedMatrix);
                        // Scaling is skipped when the fingers are 50 px or closer. Otherwise the
                        // factor is current over starting spacing; for example, 200 to 300 px
                        // scales by 1.5 about the midpoint taken at POINTER_DOWN.
                        if (spacing > 50.0f) {
                            float scale = spacing / this.startDistance;
                            matrix.postScale(scale, scale, this.midPoint.x, this.midPoint.y);
                        }
                        if (this.coordinates != null) {
                            this.rotation = angle(motionEvent);
                            // The rotation pivots on the view's centre, not on the fingers'
                            // midpoint.
                            matrix.postRotate(this.rotation - this.startAngle,
                                    imageView.getMeasuredWidth() / 2.0f,
                                    imageView.getMeasuredHeight() / 2.0f);
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    this.startDistance = spacing(motionEvent);
                    this.savedMatrix.set(matrix);
                    midpoint(this.midPoint, motionEvent);
                    this.mode = 2;
                    // Only whether this array is non-null is read, as the switch that lets MOVE
                    // apply rotation.
                    this.coordinates = new float[4];
                    this.coordinates[0] = motionEvent.getX(0);
                    this.coordinates[1] = motionEvent.getX(1);
                    this.coordinates[2] = motionEvent.getY(0);
                    this.coordinates[3] = motionEvent.getY(1);
                    this.startAngle = angle(motionEvent);
                    break;
            }
            // Runs after every event, including DOWN and UP, so the guide circle appears and
            // disappears as touching changes.
            imageView.setImageMatrix(matrix);
            composeOverlay(baseBitmap, opacity);
            // Returning true consumes ACTION_DOWN, which the view needs in order to keep receiving
            // the MOVE and UP events of the gesture.
            return true;

        }

    }
}
