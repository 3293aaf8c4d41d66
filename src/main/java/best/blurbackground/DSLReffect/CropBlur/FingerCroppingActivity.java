/*
 * Lets the user trace an outline over an image and turns the trace into a cut-out bitmap with soft
 * edges. onCreate copies CropBlur.scaledImageBitmap into the static originalBitmap, which SomeView
 * draws and magnifies while it records the finger trace in its static touchPoints. Pressing done
 * reads those points in createCroppedBitmap, stores the result in the static croppedBitmap and
 * finishes with RESULT_OK; setResult passes no data, so the image travels only through that field.
 * resetLayout is static because SomeView enables and dims it directly, so it has to be assigned
 * before SomeView.reset() or onDraw touches it.
 */
package best.blurbackground.DSLReffect.CropBlur;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.cardview.widget.CardView;

import best.blurbackground.DSLReffect.R;

import prefs.PrefsHelper;

public class FingerCroppingActivity extends AppCompatActivity
{

    private SomeView customView;
    private ImageView resetButton, doneButton;

    private SharedPreferences.Editor prefsEditor;
    private Animation bounceAnimation;
    private AppCompatCheckBox previewCheckBox;
    private LinearLayout doneLayout;
    @SuppressLint("StaticFieldLeak")
    public static LinearLayout resetLayout;
    /**
     * Shared with SomeView, which draws it unscaled at (0,0) and copies it for the magnifier; it
     * also sets the size and config of croppedBitmap.
     */
    public static Bitmap originalBitmap;
    /**
     * Output of createCroppedBitmap: the same width, height and config as originalBitmap,
     * transparent outside the traced outline.
     */
    public static Bitmap croppedBitmap;
    /**
     * SomeView adds these to the touch position when it places its fallback magnifier circle;
     * onCreate sets both to 200.
     */
    public static float offsetX = 100, offsetY = 0;
    /**
     * When false, SomeView.onTouch records nothing and returns false.
     */
    public static boolean touchEnabled = true;

    /**
     * resetLayout is looked up before customView.reset() runs, because reset() writes to that
     * static field and on a first launch it would still be null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cropping_activity);
        customView = findViewById(R.id.customview);
        originalBitmap = CropBlur.scaledImageBitmap;
        customView.setImageBitmap(originalBitmap);

        doneLayout = findViewById(R.id.donelinear);
        resetLayout = findViewById(R.id.resetlinear);
        doneButton = findViewById(R.id.done_click);
        resetButton = findViewById(R.id.reset_click);
        bounceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce_vara);

        // The intro dialog appears only while the "crop_checked" preference is true, which is the
        // default; closePreview can turn it off.
        showPreviewDialog();

        // Starts with the reset control dimmed and unclickable, since there is no trace to clear
        // yet.
        try {
            if (originalBitmap != null)
                dimResetLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }

        resetLayout.setOnClickListener(this::onResetClick);
        doneLayout.setOnClickListener(this::onDoneClick);

        // 50 * 4 = 200 pixels for both offsets.
        offsetX = offsetY = 50 * 4;

        // touchPoints and drawnPath are static and outlive any earlier activity instance, so they
        // are cleared here to keep an old trace from being reused.
        if (customView != null) customView.reset();

    }

    /**
     * Builds a full-width dialog on a transparent background that the back button can cancel but a
     * touch outside cannot. The editor kept in prefsEditor is used later by closePreview.
     */
    private void showPreviewDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.preview_crop_layout22);

        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        ImageView tempImageView = dialog.findViewById(R.id.img_view_temp);
        tempImageView.setImageResource(R.drawable.crop_blur);

        previewCheckBox = dialog.findViewById(R.id.preview_check_box);
        CardView closePreviewButton = dialog.findViewById(R.id.close_btn_preview);

        SharedPreferences sharedPreferences = PrefsHelper.getPreferences(this);
        prefsEditor = sharedPreferences.edit();

        if (sharedPreferences.getBoolean("crop_checked", true)) dialog.show();

        if (closePreviewButton != null) {
            closePreviewButton.setOnClickListener(view -> closePreview(dialog, view));
        }
    }

    /**
     * A ticked check box stores false under "crop_checked", so showPreviewDialog skips the dialog
     * on later launches; an unticked box leaves the preference unchanged.
     */
    private void closePreview(Dialog dialog, View view) {
        if (previewCheckBox.isChecked()) {
            prefsEditor.putBoolean("crop_checked", false);
            prefsEditor.apply();
        }
        dialog.dismiss();
    }

    /**
     * Highlights the reset control and clears the trace through SomeView.reset(), which dims the
     * control again until the next touch.
     */
    private void onResetClick(View view) {
        resetLayout.setBackgroundColor(Color.parseColor("#FF4081"));
        doneLayout.setBackgroundColor(Color.TRANSPARENT);
        resetButton.startAnimation(bounceAnimation);
        if (customView != null) customView.reset();
    }

    /**
     * Highlights done; on success the activity finishes with RESULT_OK, otherwise it stays open.
     * With an empty trace createCroppedBitmap already shows its own toast, so two messages appear.
     */
    private void onDoneClick(View view) {
        doneLayout.setBackgroundColor(Color.parseColor("#FF4081"));
        resetLayout.setBackgroundColor(Color.TRANSPARENT);
        doneButton.startAnimation(bounceAnimation);
        customView.invalidate();

        try {
            if (createCroppedBitmap() != null) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "please crop your image", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dimResetLayout() {
        resetLayout.setAlpha(0.5F);
        resetLayout.setClickable(false);
    }

    /**
     * Returns null with a toast when no points were recorded; touchPoints only grows on
     * ACTION_MOVE, so a single tap yields nothing.
     */
    protected Bitmap createCroppedBitmap() {
        if (SomeView.touchPoints.size() == 0) {
            Toast.makeText(getApplicationContext(), "Please Select Through Out The Edge To Focus", Toast.LENGTH_SHORT).show();
            return null;
        } else {
            // The new bitmap starts fully transparent, and the path is painted into it first as a
            // mask.
            croppedBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), originalBitmap.getConfig());
            Canvas canvas = new Canvas(croppedBitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // A blur radius of 7 feathers the mask edge, so the cut-out fades out over a few
            // pixels instead of ending in a hard, jagged line.
            paint.setMaskFilter(new BlurMaskFilter(7.0f, BlurMaskFilter.Blur.NORMAL));
            Path path = new Path();
            int i;
            // Points are joined in the order they were recorded, the first with moveTo and the
            // rest with lineTo; for example (10,10), (100,10), (50,80) gives a triangle once the
            // path is closed.
            if (SomeView.touchPoints.size() > 0) {
                for (i = 0; i < SomeView.touchPoints.size(); ++i) {
                    float x = SomeView.touchPoints.get(i).x;
                    float y = SomeView.touchPoints.get(i).y;
                    if (i == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
            } else {
                path.moveTo(0, 0);
                path.lineTo(canvas.getWidth(), 0);
                path.lineTo(canvas.getWidth(), canvas.getHeight());
                path.lineTo(0, canvas.getHeight());
            }

            // Closing joins the last point back to the first, so the default FILL style paints the
            // enclosed area even if the finger never returned to where it started.
            path.close();
            canvas.drawPath(path, paint);
            // SRC_IN keeps the original's pixels only where the mask already has alpha, scaled by
            // that alpha, so pixels outside the outline stay transparent and those on the blurred
            // edge become partly transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(originalBitmap, 0, 0, paint);
            return croppedBitmap;
        }
    }
}
