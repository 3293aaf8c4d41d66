/*
 * Lets the user erase a blurred copy of a photo with a finger so the sharp original shows through,
 * then saves and shares the result. The photo is decoded from the "path" intent extra and shown
 * sharp in backImageView, with a stack-blurred copy in frontImageView on top. Once layout is done
 * the blurred view is captured into overlayBitmap, and an EraserView is laid over it that clears
 * each recorded StrokePath out of that bitmap with a CLEAR paint. Undo, redo and a blur change
 * each rebuild the EraserView, which replays the shared strokes list. Done captures the whole
 * middle layout, trims transparent edges and saves it on a worker thread, then returns to the main
 * thread to show an interstitial ad and open ShareActivity.
 */
package best.blurbackground.DSLReffect.EraserBlur;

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
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import best.blurbackground.DSLReffect.MyApplication;
import best.blurbackground.DSLReffect.R;
import best.blurbackground.DSLReffect.ShareActivity;
import best.blurbackground.DSLReffect.BlurUtils;
import best.blurbackground.DSLReffect.unified.GalaxyAdsUtils;

import helpers.LoadingDialog;
import helpers.ImageSaver;
import prefs.PrefsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FingerBackgroundBlur extends AppCompatActivity {
    private LoadingDialog progress;
    /**
     * Which tool panel is open: 0 for none, otherwise blurMode (1) or brushMode (2); onBackPressed
     * reads it to close the panel before it closes the screen.
     */
    public int currentMode = 0;
    public int blurMode = 1;
    public int brushMode = 2;
    private LinearLayout blurSeekLayout;
    private LinearLayout brushValuesLayout;
    private Animation slideLeftInAnimation;
    private Animation slideRightOutAnimation;
    /**
     * The view that is on screen now; undo, redo and a blur change replace it with a fresh
     * instance rather than editing it.
     */
    private EraserView drawView;

    private ImageView backImageView;
    private ImageView frontImageView;
    private Bitmap originalBitmap;
    private Bitmap blurredBitmap;
    static int screenWidth;
    static int screenHeight;
    /**
     * Written by every EraserView constructor as a copy of its bitmap, taken before any erasing,
     * so undo and redo can start a new view from an unerased overlay.
     */
    private Bitmap workingBitmap;
    private File savedFile;
    private RelativeLayout.LayoutParams layoutParams;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Screen capture of frontImageView, used as the bitmap that the erase strokes are cleared
     * from.
     */
    private Bitmap overlayBitmap;
    private ImageView brushButton;
    private ImageView blurButton;
    private ImageView saveButton;
    private RelativeLayout midLayout;
    private RelativeLayout eraseLayout;
    private Animation bounceAnimation;
    private ImageView redoButton;
    private ImageView undoButton;
    private AppCompatCheckBox previewCheckBox;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Diameter in pixels of the brush for new strokes; the size bar maps its progress to 1.5 times
     * the progress, with a minimum of 1.
     */
    private int brushSize = 50;

    /**
     * Radius passed to BlurUtils.stackBlur; it starts at 8 and the blur bar sets it to progress /
     * 8, which gives 0 to 12 on that bar's 0 to 100 range.
     */
    public int blurRadius = 8;
    /**
     * Strokes in the order they were drawn; each EraserView replays all of them on every draw, so
     * removing one here and rebuilding the view undoes it.
     */
    ArrayList<StrokePath> strokes = new ArrayList<>();
    ArrayList<StrokePath> undoneStrokes = new ArrayList<>();
    private int blurProgress = 40;
    /**
     * Pixel shift from the touch point to the brush centre, so the finger does not hide the area
     * being erased; offsetY works the same way on the vertical axis.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Stays false until one of the offset or size bars is first touched, and their progress
     * listeners do nothing before then.
     */
    private boolean seeking;
    private LinearLayout doneLayout, undoLayout, blurLayout, brushLayout, redoLayout;
    ImageSaver imageSaver = ImageSaver.getInstance();
    GalaxyAdsUtils adsUtils = MyApplication.getInstance().getAdsUtils();

    /**
     * Stack-blurs the bitmap, or returns null when the input is null or the blur runs out of
     * memory, so callers must handle a null result.
     */
    static Bitmap safeBlur(Bitmap bitmap,int blurSize) {
        if(bitmap != null) {
            try {
                return BlurUtils.stackBlur(bitmap, blurSize);
            }catch ( OutOfMemoryError e){
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Runs a blur off the UI thread with a loading dialog showing, and then resets the eraser over
     * the newly blurred image.
     */
    class BlurTask extends AsyncTask<String,String,Bitmap> {
        private final int blurRadius;
        private final Bitmap sourceBitmap;

        BlurTask(Bitmap sourceBitmap, int blurRadius) {
            this.blurRadius = blurRadius;
            this.sourceBitmap = sourceBitmap;
        }

        protected Bitmap doInBackground(String... strings) {
            return safeBlur(sourceBitmap,blurRadius);
        }

        /**
         * Hands off to applyBlurResult on the UI thread; the new blur is taken from originalBitmap
         * and the activity's blurRadius there.
         */
        protected void onPostExecute(Bitmap blurredBitmap) {
            FingerBackgroundBlur.this.runOnUiThread(()
                    ->applyBlurResult());
        }

        /**
         * Re-blurs the sharp original at the current radius, shows it, and builds a new EraserView
         * over a fresh capture of the blurred view.
         */
        private void applyBlurResult(){
            blurredBitmap = BlurUtils.stackBlur(originalBitmap, FingerBackgroundBlur.this.blurRadius);
            backImageView.setImageBitmap(originalBitmap);
            frontImageView.setImageBitmap(blurredBitmap);

            // All strokes and redo history are dropped, because they were cleared out of the old
            // overlay and the new overlay starts whole.
            drawView.clearStrokes();

            eraseLayout.removeView(drawView);

            drawView = null;

            // The capture must come after setImageBitmap so the overlay holds the new blur and not
            // the previous one.
            overlayBitmap = captureView(frontImageView);

            if (drawView == null) {
                drawView = new EraserView(FingerBackgroundBlur.this.getApplicationContext(), canvasWidth, canvasHeight, overlayBitmap);
            }
            drawView.showCursor = true;

            eraseLayout.addView(drawView);
            eraseLayout.setLayoutParams(layoutParams);

            // The dialog was shown in onPreExecute; the isDismissed check avoids dismissing it
            // twice.
            if (!progress.isDismissed())
                progress.dismiss();
        }
        @Override
        protected void onPreExecute() {
            progress.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.fingerbackgrounblur);
            // The one-time tips dialog is shown before the loading dialog and the views are set
            // up.
            showPreviewDialog();

            this.progress = new LoadingDialog(this);

            DisplayMetrics displayMetrics = new DisplayMetrics();

            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;

            doneLayout = findViewById(R.id.done);
            eraseLayout = findViewById(R.id.eraseLayout);
            midLayout = findViewById(R.id.midRelative);
            brushValuesLayout = findViewById(R.id.brushvalues);

            slideLeftInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
            slideRightOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
            bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.btn_bounce_vara);

            blurSeekLayout = findViewById(R.id.blurseeklinearrr);
            SeekBar sizeSeekBar = findViewById(R.id.sizeSeekBar);
            SeekBar xMoveSeekBar = findViewById(R.id.xMoveSeekBar);
            SeekBar yMoveSeekBar = findViewById(R.id.yMoveSeekBar);
            SeekBar blurseek = findViewById(R.id.blurseek);

            undoLayout = findViewById(R.id.undolinear);
            redoLayout = findViewById(R.id.redolinear);
            blurLayout = findViewById(R.id.blurlinear);
            brushLayout = findViewById(R.id.brushlinear);

            saveButton = findViewById(R.id.save_click);
            brushButton = findViewById(R.id.bresh);
            blurButton = findViewById(R.id.blur);
            undoButton = findViewById(R.id.undo);
            redoButton = findViewById(R.id.redo);


            // These sizes are used only to place the brush cursor in the screen centre when an
            // EraserView is created.
            DisplayMetrics resourceMetrics = getResources().getDisplayMetrics();
            canvasWidth = resourceMetrics.widthPixels;
            canvasHeight = resourceMetrics.heightPixels;
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            backImageView = findViewById(R.id.backImage);
            frontImageView = findViewById(R.id.frontImage);
             originalBitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("path"));
            // Undo and redo start greyed and not clickable because there are no strokes yet.
            undoLayout.setAlpha(0.5f);
            undoLayout.setClickable(false);
            redoLayout.setAlpha(0.5f);
            redoLayout.setClickable(false);

            // First blur at the default radius of 8, done on the UI thread before the blur bar is
            // first used.
            blurredBitmap = BlurUtils.stackBlur(originalBitmap, blurRadius);

        backImageView.setImageBitmap(originalBitmap);
        backImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the resize runs on the first layout pass only.
                backImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = backImageView.getWidth();
                int height = backImageView.getHeight();

                // Gives the blurred front view the same size as the sharp back view, centred, so
                // the two images line up pixel for pixel.
                RelativeLayout.LayoutParams frontLayoutParams = new RelativeLayout.LayoutParams(width, height);
                frontLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                frontImageView.setLayoutParams(frontLayoutParams);
            }
        });



            frontImageView.setImageBitmap(blurredBitmap);

            // The overlay can only be captured once the views have real sizes; before layout,
            // captureView would get a zero-size view.
            midLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    midLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    FingerBackgroundBlur.this.overlayBitmap = FingerBackgroundBlur.this.captureView(FingerBackgroundBlur.this.frontImageView);
                    if (drawView == null) {
                        drawView = new EraserView(FingerBackgroundBlur.this.getApplicationContext(), canvasWidth, canvasHeight, overlayBitmap);
                    }
                    // Any strokes left over are cleared so the first view starts from an empty
                    // history.
                    drawView.clearStrokes();
                    drawView.showCursor = true;
                    eraseLayout.addView(drawView);

                    eraseLayout.setLayoutParams(layoutParams);


                    undoLayout.setAlpha(0.5f);
                    undoLayout.setClickable(false);
                    redoLayout.setAlpha(0.5f);
                    redoLayout.setClickable(false);
                }
            });



            undoLayout.setOnClickListener(this::onUndoClick);

            redoLayout.setOnClickListener(this::onRedoClick);

            doneLayout.setOnClickListener(this::onDoneClick);

            brushLayout.setOnClickListener(this::onBrushClick);

            blurLayout.setOnClickListener(this::onBlurClick);

        // The bar starts at 40, which would map to radius 5, while blurRadius itself stays 8 until
        // the bar is moved.
        blurseek.setMax(100);
        blurseek.setProgress(blurProgress);
            blurseek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    FingerBackgroundBlur.this.blurProgress = seekBar.getProgress();
                    System.out.println("seek bar movement "+blurProgress);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                    // The blur is redone once, when the finger lifts, and not on each progress
                    // step, since each blur covers the whole image.
                    BlurTask blurTask = new BlurTask(blurredBitmap, blurRadius);
                    blurTask.execute();
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Undo and redo are turned off because the blur that follows clears the stroke
                    // history.
                    undoLayout.setAlpha(0.5f);
                    undoLayout.setClickable(false);
                    redoLayout.setAlpha(0.5f);
                    redoLayout.setClickable(false);
                    // For example, progress 40 gives 40 / 8 = 5, and any progress below 8 gives 0.
                    blurRadius = progress / 8;
                }
            });

            xMoveSeekBar.setMax(100);
            // Starting at 50, the bar's centre, which the listener maps to an offset of 0.
            xMoveSeekBar.setProgress(brushSize);

            xMoveSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    FingerBackgroundBlur.this.seeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Maps progress 0 to 100 onto -100 to +100 pixels: 30 gives -(20) * 2 = -40,
                    // 50 gives 0 and 80 gives +60; the view is redrawn so the cursor moves at
                    // once.
                    if (seeking) {
                        if (progress < 50) {
                            offsetX = -(50 - progress) * 2.0f;
                        } else {
                            if (progress <= 50) {
                                FingerBackgroundBlur.this.offsetX = 0.0f;
                            } else {
                                offsetX = ((progress - 50) * 2.0f);
                            }
                        }
                        if (drawView != null) {
                            drawView.invalidate();
                        }
                    }
                }
            });
            yMoveSeekBar.setMax(100);
            // The vertical bar starts at 10, so by default the brush sits above the finger.
            yMoveSeekBar.setProgress(10);

            yMoveSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    FingerBackgroundBlur.this.seeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (seeking) {
                        if (progress < 50) {
                            offsetY = -(50 - progress) * 2.0f;
                        } else {
                            if (progress <= 50) {
                                offsetY = 0.0f;
                            } else {
                                offsetY = (progress - 50) * 2.0f;
                            }
                        }
                        if (drawView != null) {
                            drawView.invalidate();
                        }
                    }
                }
            });

            // The starting offsets are set here with a factor of 3, not the listener's 2; x
            // progress 50 gives 0.
            int xNewOffset = xMoveSeekBar.getProgress();
            if (xNewOffset < 50) {
                offsetX = -(50 - xNewOffset) * 3.0f;
            } else {
                if (xNewOffset <= 50) {
                    offsetX = 0.0f;
                } else {
                    offsetX = (xNewOffset - 50) * 3.0f;
                }
            }

            // With the y bar at 10 this gives -(50 - 10) * 3 = -120, so the brush starts 120
            // pixels above the touch point until the bar is moved.
            int yNewOffset = yMoveSeekBar.getProgress();
            if (yNewOffset < 50) {
                offsetY = -(50 - yNewOffset) * 3.0f;
            } else {
                if (yNewOffset <= 50) {
                    offsetY = 0.0f;
                } else {
                    offsetY = (yNewOffset - 50) * 3.0f;
                }
            }

            sizeSeekBar.setMax(100);
            sizeSeekBar.setProgress(brushSize);
            sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    seeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (seeking) {
                        // For example, progress 50 gives 75 pixels, 100 gives 150, and 0 is raised
                        // to 1 so a stroke never has zero width.
                        brushSize = progress <= 0 ? 1 : (int) (progress * 1.5d);
                        drawView.invalidate();
                    }
                }
            });


    }

    /**
     * Builds a full-width tips dialog with a sample image, shown only while the "finger_checked"
     * preference is true, which it is by default.
     */
    private void showPreviewDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = View.inflate(this, R.layout.preview_crop_layout22, null);

        if (contentView != null) {
            dialog.setContentView(contentView);
        }
        if (dialog.getWindow() != null) {
            // The dialog spans the screen width.
            dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ImageView previewImage = dialog.findViewById(R.id.img_view_temp);
        previewImage.setImageResource(R.drawable.eraser_blur);
        dialog.setCancelable(true);
        // Back can close the dialog but a touch outside it cannot.
        dialog.setCanceledOnTouchOutside(false);
        CardView closeButton = null;

        if (contentView != null) {
            this.previewCheckBox = contentView.findViewById(R.id.preview_check_box);
            closeButton = contentView.findViewById(R.id.close_btn_preview);
        }
        SharedPreferences preferences = PrefsHelper.getPreferences(this);
        this.prefsEditor = preferences.edit();
        // Only the close button's checkbox ever sets this preference to false, so the dialog keeps
        // showing until the user ticks it.
        if (preferences.getBoolean("finger_checked", true)) {
            dialog.show();
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(view -> onPreviewClose(dialog, view));
        }
    }

    /**
     * Ticking the checkbox saves "finger_checked" as false so the dialog is skipped next time; the
     * dialog closes either way.
     */
    private void onPreviewClose(Dialog dialog, View view) {
        if (this.previewCheckBox.isChecked()) {
            this.prefsEditor.putBoolean("finger_checked", false);
            this.prefsEditor.apply();
        }
        dialog.dismiss();
    }

    /**
     * Highlights the undo button, moves the newest stroke onto the redo stack, and rebuilds the
     * eraser so the removed stroke's pixels come back.
     */
    private void onUndoClick(View view) {
        undoLayout.setBackgroundColor(Color.parseColor("#FF4081"));
        blurLayout.setBackgroundColor(Color.parseColor("#00000000"));
        doneLayout.setBackgroundColor(Color.parseColor("#00000000"));
        redoLayout.setBackgroundColor(Color.parseColor("#00000000"));
        brushLayout.setBackgroundColor(Color.parseColor("#00000000"));
        undoButton.startAnimation(bounceAnimation);
        brushButton.clearAnimation();
        blurButton.clearAnimation();
        saveButton.clearAnimation();
        redoButton.clearAnimation();
        if (this.strokes.size() > 0) {
            this.eraseLayout.removeView(this.drawView);
            // The newest stroke moves to undoneStrokes, so redo restores the most recently undone
            // stroke first.
            this.undoneStrokes.add(this.strokes.remove(this.strokes.size() - 1));
            // Erasing is permanent on a view's own bitmap, so the new view starts from
            // workingBitmap, the unerased snapshot its predecessor took, and replays only the
            // strokes that remain.
            this.drawView = new EraserView(this.getApplicationContext(), this.canvasWidth, this.canvasHeight, this.workingBitmap);
            this.eraseLayout.addView(this.drawView);
            this.eraseLayout.invalidate();
            if (this.strokes.size() <= 0) {
                this.undoLayout.setAlpha(0.5f);
                this.undoLayout.setClickable(false);
            }
            // One stroke has just been undone, so redo is enabled.
            this.redoLayout.setAlpha(1.0f);
            this.redoLayout.setClickable(true);
        }
        System.gc();
    }

    /**
     * Highlights the redo button, moves the newest undone stroke back onto strokes, and rebuilds
     * the eraser so it is cleared again.
     */
    private void onRedoClick(View view) {
        redoLayout.setBackgroundColor(Color.parseColor("#FF4081"));
        blurLayout.setBackgroundColor(Color.parseColor("#00000000"));
        doneLayout.setBackgroundColor(Color.parseColor("#00000000"));
        undoLayout.setBackgroundColor(Color.parseColor("#00000000"));
        brushLayout.setBackgroundColor(Color.parseColor("#00000000"));
        redoButton.startAnimation(bounceAnimation);
        brushButton.clearAnimation();
        blurButton.clearAnimation();
        saveButton.clearAnimation();
        undoButton.clearAnimation();
        if (this.undoneStrokes.size() > 0 && this.drawView != null) {
            this.strokes.add(this.undoneStrokes.remove(this.undoneStrokes.size() - 1));
            this.eraseLayout.removeView(this.drawView);
            // As in undo, the new view starts from the unerased snapshot and replays the full
            // strokes list, now including the restored stroke.
            this.drawView = new EraserView(this.getApplicationContext(), this.canvasWidth, this.canvasHeight, this.workingBitmap);
            this.eraseLayout.addView(this.drawView);
            this.eraseLayout.invalidate();
            System.gc();
            if (this.undoneStrokes.size() <= 0) {
                this.redoLayout.setAlpha(0.5f);
                this.redoLayout.setClickable(false);
            }
            // There is now at least one stroke, so undo is enabled again.
            this.undoLayout.setAlpha(1.0f);
            this.undoLayout.setClickable(true);
        }
    }

    /**
     * Closes both panels and saves the current composite; hiding the cursor first keeps the red
     * circle and green dot out of the saved image.
     */
    private void onDoneClick(View view) {
        doneLayout.setBackgroundColor(Color.parseColor("#FF4081"));
        blurLayout.setBackgroundColor(Color.parseColor("#00000000"));
        undoLayout.setBackgroundColor(Color.parseColor("#00000000"));
        redoLayout.setBackgroundColor(Color.parseColor("#00000000"));
        brushLayout.setBackgroundColor(Color.parseColor("#00000000"));
        saveButton.startAnimation(bounceAnimation);
        brushButton.clearAnimation();
        undoButton.clearAnimation();
        blurButton.clearAnimation();
        redoButton.clearAnimation();
        brushValuesLayout.setVisibility(View.INVISIBLE);
        blurSeekLayout.setVisibility(View.INVISIBLE);
        currentMode = 0;
        // captureView draws this view through onDraw, and onDraw draws the cursor only while
        // showCursor is true.
        drawView.showCursor =false;
        midLayout.invalidate();
        saveImage();
    }

    private void onBrushClick(View view) {
        brushLayout.setBackgroundColor(Color.parseColor("#FF4081"));
        blurLayout.setBackgroundColor(Color.parseColor("#00000000"));
        doneLayout.setBackgroundColor(Color.parseColor("#00000000"));
        redoLayout.setBackgroundColor(Color.parseColor("#00000000"));
        undoLayout.setBackgroundColor(Color.parseColor("#00000000"));
        brushButton.startAnimation(bounceAnimation);
        undoButton.clearAnimation();
        blurButton.clearAnimation();
        saveButton.clearAnimation();
        redoButton.clearAnimation();
        // Opening the brush panel slides it in and slides the blur panel out, so at most one panel
        // shows at a time.
        currentMode = brushMode;
        if (brushValuesLayout.getVisibility() == View.INVISIBLE) {
            brushValuesLayout.setVisibility(View.VISIBLE);
            brushValuesLayout.startAnimation(slideLeftInAnimation);
        }
        if (blurSeekLayout.getVisibility() == View.VISIBLE) {
            blurSeekLayout.setVisibility(View.INVISIBLE);
            blurSeekLayout.startAnimation(slideRightOutAnimation);
        }
    }

    private void onBlurClick(View view) {
        blurLayout.setBackgroundColor(Color.parseColor("#FF4081"));
        undoLayout.setBackgroundColor(Color.parseColor("#00000000"));
        doneLayout.setBackgroundColor(Color.parseColor("#00000000"));
        redoLayout.setBackgroundColor(Color.parseColor("#00000000"));
        brushLayout.setBackgroundColor(Color.parseColor("#00000000"));
        blurButton.startAnimation(bounceAnimation);
        brushButton.clearAnimation();
        undoButton.clearAnimation();
        saveButton.clearAnimation();
        redoButton.clearAnimation();
        // Same as the brush panel with the roles swapped; the mode decides which panel the back
        // button closes.
        currentMode = blurMode;
        if (blurSeekLayout.getVisibility() == View.INVISIBLE) {
            blurSeekLayout.setVisibility(View.VISIBLE);
            blurSeekLayout.startAnimation(slideLeftInAnimation);
        }
        if (brushValuesLayout.getVisibility() == View.VISIBLE) {
            brushValuesLayout.setVisibility(View.INVISIBLE);
            brushValuesLayout.startAnimation(slideRightOutAnimation);
        }
    }

    /**
     * Opens ShareActivity with the saved file's URI in the "share_path" extra.
     */
    private void shareImage() {

        Intent shareIntent = new Intent(this.getApplicationContext(), ShareActivity.class);
        Uri uriForFile;

        // On API 23 and above the file is shared as a FileProvider content URI; older versions use
        // a plain file URI.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            uriForFile = FileProvider.getUriForFile(this.getApplicationContext(), "best.blurbackground.DSLReffect.fileprovider", this.savedFile);
        } else {
            uriForFile = Uri.fromFile(this.savedFile);
        }

        // Read and write access to the URI is granted to each package whose activity resolves the
        // intent, so the receiver can open the file.
        for (ResolveInfo resolveInfo : this.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
            this.grantUriPermission(resolveInfo.activityInfo.packageName, uriForFile, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        shareIntent.putExtra("share_path", uriForFile.toString());
        this.startActivity(shareIntent);

    }

    /**
     * Runs on the main thread after the save, closes the "Saving..." dialog, and opens the share
     * screen once the interstitial ad step calls back.
     */
    private void shareAfterAd(){
        if (!progress.isDismissed())
            progress.dismiss();
        doneLayout.setBackgroundColor(Color.parseColor("#00000000"));
        adsUtils.showInterstitialAd(this::shareImage);

    }

    /**
     * Runs on the background executor: trims the captured image, saves it, and posts the share
     * step back to the main thread through the handler.
     */
    private void saveBlurredImage(Bitmap bitmap, Handler handler) {
        // The saved file is kept in savedFile so shareImage can build its URI afterwards.
        savedFile = imageSaver.saveBitmap(getApplicationContext(), trimTransparent(bitmap),"Blur");
        handler.post(this::shareAfterAd);
    }

    /**
     * Draws a view into a new ARGB_8888 bitmap of the view's current size, and returns null when
     * that fails.
     */
    public Bitmap captureView(View view) {
        Bitmap screenshot = null;
        try {
            if (view != null) {
                // A view that has not been laid out has zero width or height; createBitmap then
                // throws, the catch logs it, and null is returned.
                screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(screenshot);
                view.draw(canvas);
            }
        } catch (Exception e) {
            Log.d("ScreenShotActivity", "Failed to capture screenshot because:" + e.getMessage());
        }
        System.gc();
        return screenshot;
    }

     // Crops the bitmap to the bounds of its non-transparent pixels, or returns null if it has none.
     Bitmap trimTransparent(Bitmap bitmap) {
        // The sentinels start with each max below each min, so if no pixel is found the check
        // after the loops sees an empty box.
        int maxX = -1,i;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int minY = height;
        int minX = width;
        int maxY = -1;
        // Every pixel is read with getPixel, so the time grows with width times height.
        for ( i = 0; i < bitmap.getHeight(); i++) {
            for (int j = 0; j < bitmap.getWidth(); j++) {
                // The top byte of the ARGB int is alpha; any value above zero counts as visible.
                if ((bitmap.getPixel(j, i) >> 24 & 255) > 0) {
                    if (j < minX) {
                        minX = j;
                    }
                    if (j > maxX) {
                        maxX = j;
                    }
                    if (i < minY) {
                        minY = i;
                    }
                    if (i > maxY) {
                        maxY = i;
                    }
                }
            }
        }
        // The bitmap is fully transparent when no visible pixel was found.
        if (maxX < minX || maxY < minY) {
            return null;
        }
        // For example, visible pixels only in columns 10 to 19 and rows 5 to 9 give a 10 by 5 crop
        // starting at (10, 5).
        return Bitmap.createBitmap(bitmap, minX, minY, (maxX - minX) + 1, (maxY - minY) + 1);
    }

    /**
     * Captures the middle layout on the main thread, then hands the save to a worker so disk I/O
     * does not block the UI.
     */
    public void saveImage() {
        if (progress.isDismissed()) {
            progress.setMessage("Saving...");
            progress.show();
        }
        // The capture happens here, on the UI thread, while the cursor is still hidden by
        // onDoneClick.
        Bitmap screenshot = captureView(midLayout);
        // The cursor comes back right after the capture, so the user still sees it while the save
        // runs.
        drawView.showCursor = true;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(getMainLooper());

        executor.execute(() -> saveBlurredImage(screenshot, handler));
        // shutdown lets the single queued save finish and then ends the worker thread.
        executor.shutdown();
    }








    /**
     * Full-screen view that draws the overlay bitmap with the strokes cleared out of it, plus a
     * cursor showing the touch point and the brush circle.
     */
    public class EraserView extends View {
        private StrokePath currentStroke;
        Context context;
        private float touchX;
        private float touchY;
        private float brushX;
        private float brushY;
        Bitmap bitmap;
        public boolean showCursor = true;
        Paint dotPaint;
        Paint erasePaint;
        Canvas canvas;
        Paint outlinePaint;

        /**
         * The bitmap given here is erased in place through the canvas set up below, so each view
         * owns its bitmap from then on.
         */
        public EraserView(Context context, int width, int height, Bitmap bitmap) {
            super(context);
            this.context = context;
            this.bitmap = bitmap;
            // Snapshot taken before any stroke is drawn, so undo and redo can rebuild from pixels
            // that have not been erased.
            workingBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            canvas = new Canvas(bitmap);
            canvas.save();
            // Until the first touch the cursor sits at the centre of the given width and height.
            touchX = width / 2.0f;
            touchY = height / 2.0f;

            brushX = touchX + offsetX;
            brushY = touchY + offsetY;
            outlinePaint = new Paint();
            outlinePaint.setColor(Color.RED);
            outlinePaint.setAntiAlias(true);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(3.0f);

            dotPaint = new Paint();
            dotPaint.setColor(Color.GREEN);
            dotPaint.setAntiAlias(true);
            dotPaint.setStyle(Paint.Style.FILL);

            erasePaint = new Paint();
            erasePaint.setDither(true);
            erasePaint.setColor(Color.TRANSPARENT);
            erasePaint.setAntiAlias(true);
            // CLEAR sets covered pixels to fully transparent, which lets the sharp image behind
            // show through.
            erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            erasePaint.setStyle(Paint.Style.STROKE);
            erasePaint.setStrokeJoin(Paint.Join.ROUND);
            erasePaint.setStrokeCap(Paint.Cap.ROUND);
            // Rounds sharp corners in the finger path so quick direction changes do not leave
            // jagged edges.
            erasePaint.setPathEffect(new CornerPathEffect(10));
            erasePaint.setAntiAlias(true);
        }

        /**
         * Empties both the stroke and redo lists, which the activity owns and every EraserView
         * shares.
         */
        public void clearStrokes() {
            strokes.clear();
            undoneStrokes.clear();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The overlay is stretched to the back image's size, which the front view was resized
            // to match after layout.
            Rect rect = new Rect(0, 0, backImageView.getWidth(), backImageView.getHeight());
            // Strokes are erased straight into the overlay bitmap, before it is shown.
            for (StrokePath strokePath : strokes) {
                // Strokes are replayed each frame; clearing pixels that are already clear changes
                // nothing, so replaying them again gives the same result.
                erasePaint.setStrokeWidth(strokePath.strokeWidth);
                this.canvas.save();
                this.canvas.drawPath(strokePath, erasePaint);
                this.canvas.restore();
            }
            canvas.drawBitmap(bitmap, null, rect, null);
            if (showCursor) {
                // Green dot at the finger and red circle of the brush's diameter at the offset
                // point, where erasing happens.
                canvas.drawCircle(touchX, touchY, 10.0f, dotPaint);
                canvas.drawCircle(touchX + offsetX, touchY + offsetY, brushSize / 2f, outlinePaint);
            }
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouchEvent(MotionEvent motionEvent) {
            // The brush point is worked out again on every event, so offset changes apply to the
            // next stroke point.
            touchX = motionEvent.getX();
            touchY = motionEvent.getY();
            brushX = touchX + offsetX;
            brushY = touchY + offsetY;
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Starting a new stroke empties the redo stack.
                    undoneStrokes.clear();
                    // Each stroke holds the brush size at the moment it starts, so later size
                    // changes do not alter strokes already drawn.
                    currentStroke = new StrokePath(brushSize,50.0f);
                    currentStroke.moveTo(brushX, brushY);
                    strokes.add(currentStroke);

                    // The stroke was just added, so this branch always enables undo.
                    if (strokes.size() > 0) {
                        undoLayout.setClickable(true);
                        undoLayout.setAlpha(1.0f);
                    } else {
                        undoLayout.setClickable(false);
                        undoLayout.setAlpha(0.5f);
                    }


                    // undoneStrokes was just cleared, so this branch always disables redo.
                    if (undoneStrokes.size() > 0) {
                        redoLayout.setClickable(true);
                        redoLayout.setAlpha(1.0f);
                    } else {
                        redoLayout.setClickable(false);
                        redoLayout.setAlpha(0.5f);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Extends the stroke started on the last down event; invalidate below redraws
                    // it so the erase follows the finger.
                    currentStroke.lineTo(brushX, brushY);
                    break;
                case MotionEvent.ACTION_UP:
                    currentStroke = null;
            }
            invalidate();
            return true;
        }

    }

    /**
     * A Path that also records the brush width to erase with.
     */
    private class StrokePath extends Path {
        int strokeWidth;
        protected BlurMaskFilter blurFilter;

        StrokePath(int strokeWidth,float strokeHardness) {
            this.strokeWidth = strokeWidth;
            // Uses the activity's brushSize; with size 50 and hardness 50 this gives 50 * 50 / 200
            // = 12.5, and anything at or below 0 is raised to 1.
            float blurRadius = brushSize * strokeHardness / 200.0f;
            if (blurRadius <= 0.0f) {
                blurRadius = 1.0f;
            }
            blurFilter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
        }

    }

    /**
     * The first back press closes whichever panel is open and resets the mode; only a press with
     * no panel open closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (this.currentMode == this.blurMode) {
            blurSeekLayout.startAnimation(slideRightOutAnimation);
            blurSeekLayout.setVisibility(View.INVISIBLE);
            this.currentMode = 0;
            return;
        }
        if (this.currentMode == this.brushMode) {
            brushValuesLayout.startAnimation(slideRightOutAnimation);
            brushValuesLayout.setVisibility(View.INVISIBLE);
            this.currentMode = 0;
            return;
        }
        finish();
    }

}
