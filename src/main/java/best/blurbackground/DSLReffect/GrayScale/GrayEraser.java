/*
 * Loads a photo from a file path, shows it in colour behind a grayscale copy, and lets the user
 * erase parts of the grayscale layer with a finger to reveal the colour underneath. The inner
 * EraserView records each touch gesture as a path in an activity-level undo list and, on every
 * draw, clears those paths out of a bitmap captured from the grayscale image view. Undo and redo
 * move paths between the two lists and rebuild the view from an untouched bitmap copy. Sliders set
 * the brush size and an x/y offset between finger and erase point. Saving captures the middle
 * layout, crops transparent borders, writes the file on a worker thread, then shows an
 * interstitial ad before opening the share screen.
 */
package best.blurbackground.DSLReffect.GrayScale;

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
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import android.widget.FrameLayout;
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
import best.blurbackground.DSLReffect.unified.GalaxyAdsUtils;

import helpers.LoadingDialog;
import helpers.ImageSaver;

import prefs.PrefsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GrayEraser extends AppCompatActivity {
  static int screenHeight;
  static int screenWidth;
  private ImageView frontImage;
  private LinearLayout brushlinear;
  /**
   * Brush diameter in pixels: it is the stroke width given to each new stroke and twice the radius
   * of the red outline circle. The size slider maps progress 1..100 to 1..150.
   */
  private int brushSize = 15;
  private LinearLayout done;
  private RelativeLayout eraseLayout;
  /**
   * Untouched snapshot of the erasable bitmap, replaced each time an EraserView is built. Undo and
   * redo pass it in as the next view's drawing surface.
   */
  private Bitmap eraseBitmap;


  private RelativeLayout midLayout;
  private LinearLayout redoLayout;
  private  LinearLayout undoLayout;
  private ImageView backImage;
  public static Animation bounceAnimation;
  private LinearLayout brushvalues;
  private Animation slideInAnimation;
  private Animation slideOutAnimation;
  /**
   * Added to the finger position so strokes land away from the finger. After a slider is moved
   * each offset lies in -100..100 pixels.
   */
  private float offsetX;
  private float offsetY;
  private Bitmap frontBitmap;
  private EraserView eraserView;
  private int viewWidth;
  private int viewHeight;
  private RelativeLayout.LayoutParams layoutParams;
  /**
   * Shared by all three sliders: until any one of them is touched, progress changes (including
   * programmatic ones) are ignored by every listener.
   */
  private boolean seekTouched;
  GalaxyAdsUtils adsUtils = MyApplication.getInstance().getAdsUtils();

  private File shareFile;
  private ImageView brushImage;
  private ImageView postImage;
  private ImageView redoImage;
  private ImageView undoImage;
  private LoadingDialog loadingHelper;
  private SharedPreferences.Editor prefsEditor;
  private AppCompatCheckBox previewCheckBox;
  ImageSaver fileSaver = ImageSaver.getInstance();
  /**
   * Either 0 or eraseMode; onBackPressed uses it to decide between closing the brush panel and
   * finishing.
   */
  public int currentMode = 0;
  public int eraseMode = 2;
  /**
   * undoStack is exactly the set of strokes onDraw clears from the bitmap; redoStack holds strokes
   * popped by undo and is emptied on every new touch-down.
   */
  ArrayList<BlurStroke> redoStack = new ArrayList<>();
  ArrayList<BlurStroke> undoStack = new ArrayList<>();
  
  /**
   * Full-screen overlay that owns the erasable bitmap; touch gestures become BlurStroke paths in
   * undoStack, and every draw reapplies them all before showing the bitmap.
   */
  public class EraserView extends View {
    public boolean showBrush=true;
    private BlurStroke currentStroke;
    Context context;
    /**
     * The surface passed in; canvas below wraps this same bitmap, so stroke drawing through canvas
     * changes what onDraw later displays.
     */
    Bitmap bitmap;
    Canvas canvas;
    Paint erasePaint;
/**
 * Finger position plus offset, where strokes are drawn; touchX/touchY keep the raw finger position
 * for the green indicator dot.
 */
private float adjustedX;
    private float adjustedY;
    private float touchX;
    private float touchY;
    Paint brushFillPaint;
    Paint brushOutlinePaint;

    public EraserView(Context viewContext, int width, int height, Bitmap sourceBitmap) {
      super(viewContext);
      context = viewContext;
      bitmap = sourceBitmap;
      // Copied before any stroke touches the passed bitmap, so the snapshot is clean. Undo/redo
      // hand this copy to the next view, whose constructor copies it again before drawing, keeping
      // a pristine snapshot alive through every rebuild.
      eraseBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
      canvas = new Canvas(sourceBitmap);
      canvas.save();
      // width and height are used only to start the brush indicator at their centre, for example
      // (540, 960) for 1080 by 1920.
      touchX = width / 2.0f;
      touchY = height / 2.0f;
      adjustedX = touchX + offsetX;
      adjustedY = touchY + offsetY;
      brushOutlinePaint = new Paint();
      brushOutlinePaint.setColor(Color.RED);
      brushOutlinePaint.setAntiAlias(true);
      brushOutlinePaint.setStyle(Paint.Style.STROKE);
      brushOutlinePaint.setStrokeWidth(3.0f);
      brushFillPaint = new Paint();
      brushFillPaint.setColor(Color.GREEN);
      brushFillPaint.setAntiAlias(true);
      brushFillPaint.setStyle(Paint.Style.FILL);
      erasePaint = new Paint();
      erasePaint.setDither(true);
      erasePaint.setColor(Color.TRANSPARENT);
      erasePaint.setAntiAlias(true);
      // CLEAR sets covered destination pixels to fully transparent whatever the paint colour, so
      // the colour set above has no visible effect.
      erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
      erasePaint.setStyle(Paint.Style.STROKE);
      erasePaint.setStrokeJoin(Paint.Join.ROUND);
      erasePaint.setStrokeCap(Paint.Cap.ROUND);
      // Rounds the sharp joins between successive lineTo segments with a 10 pixel radius.
      erasePaint.setPathEffect(new CornerPathEffect(10.0f));
      erasePaint.setAntiAlias(true);
    }
    /**
     * Emptying both lists means the next draw reapplies nothing; pixels already cleared in the
     * bitmap stay cleared.
     */
    public void reset() {
      undoStack.clear();
      redoStack.clear();
      invalidate();
    }
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas viewCanvas) {
      super.onDraw(viewCanvas);
      // Strokes are drawn into the backing bitmap through `canvas`, not into viewCanvas. CLEAR
      // mode makes those pixels transparent in the bitmap itself, and the bitmap is what gets
      // captured on save. They are cleared before the bitmap is shown.
      Iterator<BlurStroke> it = undoStack.iterator();
      while (it.hasNext()) {
        BlurStroke path = it.next();
        // Each stroke keeps the width from its touch-down, so moving the size slider later does
        // not resize strokes already made.
        erasePaint.setStrokeWidth(path.strokeWidth);
        canvas.save();
        // Clearing the same pixels again leaves them transparent, so replaying every stroke on
        // each frame does not change earlier results.
        canvas.drawPath(path, erasePaint);
        canvas.restore();
      }
      // The bitmap is stretched to backImage's current size; if the two sizes match, pixels map
      // one to one.
      viewCanvas.drawBitmap(bitmap, null, new Rect(0, 0, backImage.getWidth(), backImage.getHeight()), null);
      if (this.showBrush) {
        // Green dot marks the finger; the red ring at the offset position shows where and how wide
        // the erase will be.
        viewCanvas.drawCircle(touchX, touchY, 10.0f, brushFillPaint);
        viewCanvas.drawCircle(touchX+ offsetX, this.touchY + GrayEraser.this.offsetY, brushSize / 2.0f, brushOutlinePaint);
      }
    }
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent motionEvent) {
      touchX = motionEvent.getX();
      touchY = motionEvent.getY();
      adjustedX = touchX + offsetX;
      adjustedY = touchY + offsetY;
      // getAction is not masked, so second-finger pointer events carry index bits, match none of
      // the three codes, and are ignored.
      int action = motionEvent.getAction();
      if (action != MotionEvent.ACTION_DOWN) {
        if (action != MotionEvent.ACTION_UP) {
          if (action == MotionEvent.ACTION_MOVE) {
            currentStroke.lineTo(adjustedX, adjustedY);
          }
        } else {
          currentStroke = null;
        }
      } else {
        // Starting a new gesture discards redo history, as in most undo models.
        redoStack.clear();
        currentStroke = new BlurStroke(brushSize, 50);
        currentStroke.moveTo(adjustedX, adjustedY);
       // The stroke is listed on touch-down, so later MOVE events extend a path that onDraw
       // already replays.
       undoStack.add(currentStroke);
        // Right after the add the undo list is never empty and the redo list was just cleared, so
        // this always enables undo and disables redo.
        if (undoStack.size() > 0) {
          undoLayout.setClickable(true);
          undoLayout.setAlpha(1.0f);
        } else {
          undoLayout.setClickable(false);
          undoLayout.setAlpha(0.5f);
        }
        if (redoStack.size() > 0) {
          redoLayout.setClickable(true);
          redoLayout.setAlpha(1.0f);
        } else {
          redoLayout.setClickable(false);
          redoLayout.setAlpha(0.5f);
        }
      }
      invalidate();
      return true;
    }
  }
  /**
   * A Path that also remembers the stroke width in force at touch-down and carries a
   * BlurMaskFilter built from the brush size.
   */
  private class BlurStroke extends Path {
    protected BlurMaskFilter blurFilter;
    int strokeWidth;

    BlurStroke(int strokeWidth, float factor) {
      this.strokeWidth = strokeWidth;
      // Uses the activity's current brushSize: with 15 and factor 50 the radius is 15 * 50 / 200 =
      // 3.75. A radius of zero or below falls back to 1.
      float blurRadius = brushSize * factor / 200.0f;
      if (blurRadius <= 0.0f) {
        blurRadius = 1.0f;
      }
      blurFilter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
    }
  }

  /**
   * Renders the view at its laid-out size into a new ARGB bitmap. A null view, or a failure such
   * as a zero width or height, yields null.
   */
  public Bitmap captureView(View view) {
    Bitmap bitmap = null;
    if (view != null) {
      try {
        bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
      } catch (Exception e) {
        Log.d("ScreenShotActivity", "Failed to capture screenshot because:" + e.getMessage());
      }
    }
    System.gc();
    return bitmap;
  }

  // Crops the bitmap to the bounds of its non-transparent pixels; null if there are none.
  Bitmap cropToContent(Bitmap bitmap) {
    int left = bitmap.getWidth();
    int top = bitmap.getHeight();
    // left and top are the running minimum x and y. They start at the full size, so any pixel
    // with non-zero alpha lowers them. If no such pixel is found, right stays -1 and the method
    // returns null.
    int right = -1;
    int bottom = -1;
    for (int y = 0; y < bitmap.getHeight(); y++) {
      for (int x = 0; x < bitmap.getWidth(); x++) {
        // The alpha channel is the top byte of the packed ARGB int; for example 0x80FFFFFF gives
        // 128, counting as content.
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
    if (right < left || bottom < top) {
      return null;
    }
    // Example: non-transparent pixels only at (3,5) and (7,9) give left 3, top 5, right 7, bottom
    // 9, so a 5 by 5 crop starting at (3,5).
    return Bitmap.createBitmap(bitmap,left,top,right - left + 1,bottom - top + 1);
  }


  /**
   * A ticked checkbox stores false under "check_gray", which stops showPreviewDialog from showing
   * the dialog again.
   */
  private void dismissPreviewDialog(Dialog dialog, View view) {
    if (previewCheckBox.isChecked()) {
      prefsEditor.putBoolean("check_gray", false);
      prefsEditor.apply();
    }
    dialog.dismiss();
  }

  /**
   * Cleared CLEAR pixels cannot be painted back, so undo removes the last stroke and rebuilds the
   * view on the clean snapshot; the new view's first draw replays only the strokes still listed.
   */
  private void onUndoClick(View view) {
    undoLayout.setBackgroundColor(Color.parseColor("#FF4081"));
    done.setBackgroundColor(Color.TRANSPARENT);
    redoLayout.setBackgroundColor(Color.TRANSPARENT);
    brushlinear.setBackgroundColor(Color.TRANSPARENT);

    undoImage.startAnimation(bounceAnimation);
    brushImage.clearAnimation();
    postImage.clearAnimation();
    redoImage.clearAnimation();
    if (undoStack.size() > 0) {
      eraseLayout.removeView(eraserView);
      // The popped stroke keeps its path and width, so redo can replay it unchanged.
      redoStack.add(undoStack.remove(undoStack.size() - 1));
      // The new view restarts its brush indicator at the screen centre.
      eraserView = new EraserView(getApplicationContext(),viewWidth, viewHeight, eraseBitmap);
      eraseLayout.addView(eraserView);
      eraseLayout.invalidate();
      if (undoStack.size() <= 0) {
        undoLayout.setAlpha(0.5f);
        undoLayout.setClickable(false);
      }
      redoLayout.setAlpha(1.0f);
      redoLayout.setClickable(true);
    }
    System.gc();
  }

  /**
   * Mirrors undo: the last redone stroke returns to undoStack and the view is rebuilt from the
   * clean snapshot so the next draw replays it with the rest.
   */
  private void onRedoClick(View view) {
    redoLayout.setBackgroundColor(Color.parseColor("#FF4081"));
    done.setBackgroundColor(Color.TRANSPARENT);
    undoLayout.setBackgroundColor(Color.TRANSPARENT);
    brushlinear.setBackgroundColor(Color.TRANSPARENT);
    redoImage.startAnimation(bounceAnimation);
    brushImage.clearAnimation();
    postImage.clearAnimation();
    undoImage.clearAnimation();
    if (redoStack.size() > 0 && eraserView != null) {
      undoStack.add(redoStack.remove(redoStack.size() - 1));
      eraseLayout.removeView(eraserView);
      eraserView = new EraserView(getApplicationContext(),viewWidth, viewHeight, eraseBitmap);
      eraseLayout.addView(eraserView);
      eraseLayout.invalidate();
      System.gc();
      if (redoStack.size() <= 0) {
        redoLayout.setAlpha(0.5f);
        redoLayout.setClickable(false);
      }
      undoLayout.setAlpha(1.0f);
      undoLayout.setClickable(true);
    }
  }

  /**
   * Highlights this button, closes the brush panel and leaves erase mode before capturing and
   * saving.
   */
  private void onSaveClick(View view) {
    done.setBackgroundColor(Color.parseColor("#FF4081"));
    undoLayout.setBackgroundColor(Color.TRANSPARENT);
    redoLayout.setBackgroundColor(Color.TRANSPARENT);
    brushlinear.setBackgroundColor(Color.TRANSPARENT);

    postImage.startAnimation(bounceAnimation);
    brushImage.clearAnimation();
    undoImage.clearAnimation();
    redoImage.clearAnimation();
    brushvalues.setVisibility(View.INVISIBLE);
    currentMode = 0;
    // captureView calls draw directly, so the flag must be false during that call to keep the
    // brush circles out of the saved image; saveEditedImage turns it back on.
    eraserView.showBrush = false;
    midLayout.invalidate();
    saveEditedImage();

  }

  /**
   * Enters erase mode and slides the brush panel in only if it is hidden, so repeated taps do not
   * replay the animation.
   */
  private void onBrushClick(View view) {
    currentMode =eraseMode;
    brushlinear.setBackgroundColor(Color.parseColor("#FF4081"));
    done.setBackgroundColor(Color.TRANSPARENT);
    redoLayout.setBackgroundColor(Color.TRANSPARENT);
    undoLayout.setBackgroundColor(Color.TRANSPARENT);
    brushImage.startAnimation(bounceAnimation);
    undoImage.clearAnimation();
    postImage.clearAnimation();
    redoImage.clearAnimation();
    if (brushvalues.getVisibility() == View.INVISIBLE) {
      brushvalues.setVisibility(View.VISIBLE);
      brushvalues.startAnimation(slideInAnimation);
    }
  }

  /**
   * Passes the saved file to ShareActivity as a URI string in the "share_path" extra.
   */
  private void launchShareActivity() {
    Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
    Uri shareUri;
    // From API 23 up a FileProvider content URI is built with this authority; older versions get a
    // plain file URI.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
      shareUri = FileProvider.getUriForFile(getApplicationContext(), "best.blurbackground.DSLReffect.fileprovider", shareFile);
    } else {
      shareUri = Uri.fromFile(shareFile);
    }
    // Grants both read and write URI permission to every activity that can handle the intent.
    for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
      grantUriPermission(resolveInfo.activityInfo.packageName, shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
    intent.putExtra("share_path", shareUri.toString());
    startActivity(intent);
  }
  /**
   * Runs on the main thread; the loading dialog is closed before the ad, and launchShareActivity
   * runs from the ad callback.
   */
  private void showAdAndShare() {
    if (loadingHelper.isShowing()) {
      loadingHelper.dismiss();
    }
    adsUtils.showInterstitialAd(()-> launchShareActivity());
  }
  /**
   * Runs on the worker thread: crops and writes the file, then posts back to the main looper
   * because dialog and activity work must happen there.
   */
  private void saveImageToFile(Bitmap bitmap,Handler handler) {
    shareFile = fileSaver.saveBitmap(getApplicationContext(), cropToContent(bitmap),"GrayScale");
    handler.post(()-> showAdAndShare());
  }
  /**
   * The dialog is shown only while "check_gray" is true, which is the default when the key is
   * absent. The editor kept here is used later by dismissPreviewDialog.
   */
  private void showPreviewDialog() {
    Dialog dialog = new Dialog(this);
    // FEATURE_NO_TITLE must be requested before setContentView.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    FrameLayout closeButton = null;
    View previewView = View.inflate(this, R.layout.preview_crop_layout22, null);
    if (previewView != null) {
      dialog.setContentView(previewView);
    }
    if (dialog.getWindow() != null) {
      dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
      dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    ((ImageView) dialog.findViewById(R.id.img_view_temp)).setImageResource(R.drawable.gray_blur);
    // Back can cancel the dialog, but a touch outside it cannot.
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(false);
    if (previewView != null) {
      this.previewCheckBox = previewView.findViewById(R.id.preview_check_box);
      closeButton = previewView.findViewById(R.id.close_btn_preview);
    }
    SharedPreferences preferences = PrefsHelper.getPreferences(getApplicationContext());
    this.prefsEditor = preferences.edit();
    if (preferences.getBoolean("check_gray", true)) {
      dialog.show();
    }
    if (closeButton != null) {
      closeButton.setOnClickListener(view -> dismissPreviewDialog(dialog, view));
    }
  }

  /**
   * The capture happens on the calling thread while the view tree is intact; only cropping and
   * file writing move to the worker.
   */
  public void saveEditedImage() {
    Bitmap bakedBitmap = captureView(midLayout);
    eraserView.showBrush = true;
    if (!loadingHelper.isShowing()) {
      loadingHelper.setMessage("Saving...");
      loadingHelper.show();
    }
    // A fresh single-thread executor per save; shutdown lets the queued task finish and then ends
    // the thread.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler handler = new Handler(getMainLooper());
    executor.execute(() -> {
      saveImageToFile(bakedBitmap,handler);
    });
    executor.shutdown();
  }


  /**
   * Draws the input through a zero-saturation colour matrix into a same-sized RGB_565 bitmap,
   * which has no alpha channel.
   */
  public Bitmap toGrayscale(Bitmap bitmap) {
    Bitmap grayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
    Canvas canvas = new Canvas(grayBitmap);
    Paint paint = new Paint();
    ColorMatrix colorMatrix = new ColorMatrix();
    colorMatrix.setSaturation(0.0f);
    paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
    return grayBitmap;
  }

  /**
   * Back first closes the brush panel when in erase mode; only a second press, or one outside
   * erase mode, finishes the activity.
   */
  @Override
  public void onBackPressed() {
    if (currentMode == eraseMode) {
      brushvalues.startAnimation(slideOutAnimation);
      brushvalues.setVisibility(View.INVISIBLE);
      currentMode = 0;
    } else {
      finish();
    }
  }


  @Override
  public void onCreate(Bundle bundle) {

    super.onCreate(bundle);
    setContentView(R.layout.fingerbackgroungolddd);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    GrayEraser.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    screenWidth = displayMetrics.widthPixels;
    screenHeight = displayMetrics.heightPixels;
    // Shown before the views are looked up; it does not depend on them.
    showPreviewDialog();
    done = findViewById(R.id.done);
    eraseLayout = findViewById(R.id.eraseLayout);
    midLayout = findViewById(R.id.midRelative);
    bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.btn_bounce_vara);
    brushvalues = findViewById(R.id.brushvalues);
    slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
    slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
    SeekBar xMoveSeekBar = findViewById(R.id.xMoveSeekBar);
    SeekBar yMoveSeekBar = findViewById(R.id.yMoveSeekBar);
    undoLayout = findViewById(R.id.undolinear);
    redoLayout = findViewById(R.id.redolinear);
    brushlinear = findViewById(R.id.brushlinear);
    SeekBar sizeSeekBar = findViewById(R.id.sizeSeekBar);
    postImage=findViewById(R.id.save_click);
    brushImage=findViewById(R.id.bresh);
    undoImage = findViewById(R.id.undo);
    redoImage = findViewById(R.id.redo);
    DisplayMetrics resourceMetrics = getResources().getDisplayMetrics();
    viewWidth = resourceMetrics.widthPixels;
    viewHeight = resourceMetrics.heightPixels;
    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    backImage = findViewById(R.id.backImage);
    frontImage = findViewById(R.id.frontImage);
    Bundle extras = getIntent().getExtras();
    Bitmap photoBitmap = BitmapFactory.decodeFile(extras != null ? extras.getString("path") : null);
    undoLayout.setAlpha(0.5f);
    undoLayout.setClickable(false);
    redoLayout.setAlpha(0.5f);
    redoLayout.setClickable(false);
    // The colour original goes behind and its grayscale copy in front, so erased areas of the
    // front layer reveal colour.
    Bitmap grayscale = toGrayscale(photoBitmap);
    backImage.setImageBitmap(photoBitmap);
    frontImage.setImageBitmap(grayscale);
    // Views have no size during onCreate; waiting for the first layout lets captureView get
    // non-zero dimensions. The listener removes itself so this runs once.
    this.midLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        GrayEraser.this.midLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // The bitmap is the grayscale image as frontImage draws it at its laid-out size, not the
        // raw decoded photo, so its pixels follow view coordinates.
        frontBitmap = captureView(frontImage);
        if (GrayEraser.this.eraserView == null) {
          GrayEraser.this.eraserView = new EraserView(getApplicationContext(), GrayEraser.this.viewWidth, GrayEraser.this.viewHeight, GrayEraser.this.frontBitmap);
        }
        // Clears both stroke lists, so a fresh session starts with undo and redo empty.
        GrayEraser.this.eraserView.reset(); // Ensure the eraserView is reset before using it
        GrayEraser.this.eraserView.showBrush=true;
        eraseLayout.addView(eraserView);
        eraseLayout.setLayoutParams(layoutParams);
        undoLayout.setAlpha(0.5f);
        undoLayout.setClickable(false);
        redoLayout.setAlpha(0.5f);
        redoLayout.setClickable(false);
        }
            });
    loadingHelper = new LoadingDialog(this);

    undoLayout.setOnClickListener(this::onUndoClick);
    redoLayout.setOnClickListener(this::onRedoClick);
    done.setOnClickListener(this::onSaveClick);
    brushlinear.setOnClickListener(this::onBrushClick);
    sizeSeekBar.setMax(100);
    sizeSeekBar.setProgress(brushSize);
    sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekTouched) {
          // Progress 0 maps to 1, otherwise progress * 1.5 truncated: 15 gives 22 and 100 gives
          // 150.
          brushSize = progress <= 0 ? 1 : (int) (progress * 1.5);
          eraserView.invalidate();
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        seekTouched = true;
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });
    xMoveSeekBar.setMax(100);
    xMoveSeekBar.setProgress(50);
    xMoveSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekTouched) {
          // Maps progress 0..100 linearly to -100..100 around the centre 50; for example 30 gives
          // -40 and 80 gives 60.
          if (progress < 50) {
            offsetX = -(50 - progress) * 2;
          } else if (progress > 50) {
            offsetX = (progress - 50) * 2;
          } else {
            offsetX = 0;
          }
          if (eraserView != null) {
            eraserView.invalidate();
          }
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        seekTouched = true;
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });
    yMoveSeekBar.setMax(100);
    yMoveSeekBar.setProgress(50);
    yMoveSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekTouched) {
          // Same mapping as the x slider: for example 20 gives -60 and 75 gives 50.
          if (progress < 50) {
            offsetY = -(50 - progress) * 2;
          } else if (progress > 50) {
            offsetY = (progress - 50) * 2;
          } else {
            offsetY = 0;
          }
          if (eraserView != null) {
            eraserView.invalidate();
          }
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        seekTouched = true;
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });
    // Both sliders were just set to 50, so this *3 mapping yields 0 for each offset; the
    // listeners' *2 mapping applies once a slider is touched.
    int xProgress = xMoveSeekBar.getProgress();
    if (xProgress < 50) {
      offsetX = -(50 - xProgress) * 3f;
    } else if (xProgress > 50) {
      offsetX = (xProgress - 50) * 3f;
    } else {
      offsetX = 0f;
    }

    int yProgress = yMoveSeekBar.getProgress();
    if (yProgress < 50) {
      offsetY = -(50 - yProgress) * 3f;
    } else if (yProgress > 50) {
      offsetY = (yProgress - 50) * 3f;
    } else {
      offsetY = 0f;
    }

  }
}
