/*
 * Shows the image to be cropped and records the finger trace in two forms: drawnPath, a dashed red
 * outline drawn over the image, and touchPoints, integer positions that FingerCroppingActivity
 * later turns into a crop mask. Both are static, so the activity shares them and they persist
 * across view instances until reset() clears them. While a finger is down, onDraw refreshes a
 * circular magnifier in the top-left corner that shows the image and trace around the touch point.
 * The view reads and writes FingerCroppingActivity's static fields directly, so that activity must
 * assign resetLayout before reset() or onDraw runs.
 */
package best.blurbackground.DSLReffect.CropBlur;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import best.blurbackground.DSLReffect.R;

import java.util.ArrayList;

public class SomeView extends AppCompatImageView implements View.OnTouchListener
{
    /**
     * Only ACTION_MOVE adds entries; initCircle replaces the list with a new empty one each time a
     * view is constructed.
     */
    public static ArrayList<Point> touchPoints = new ArrayList<>();
    /**
     * Only ever reset, never replaced, so the activity and every view share one path object.
     */
    public static Path drawnPath = new Path();
    /**
     * Translation that moves the area around the touch onto maskBitmap's origin; updateMaskBitmap
     * sets it anew on each call.
     */
    private Matrix matrix;
    private Bitmap zoomBitmap;
    /**
     * A 200x200 square (2 * radius) that holds the clipped magnifier image; maskCanvas draws into
     * it.
     */
    private Bitmap maskBitmap;
    private Canvas maskCanvas;
    Paint strokePaint;
    private Path circlePath;
    private Paint circlePaint;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, and the magnifier content is
     * refreshed only while it is set.
     */
    private boolean dragging;

    /**
     * Last touch position, limited in onTouch; reset() parks it at (-1000, 100), off screen.
     */
    float circleX;
    float circleY;
    int radius = 100;

    /**
     * Set by any touch, and it decides both the reset control's state and whether the magnifier is
     * drawn.
     */
    boolean hasDrawn = false;
    /**
     * Tells ACTION_DOWN whether to start the path with moveTo or extend it with lineTo.
     */
    boolean pathStarted = false;

    @SuppressLint("ClickableViewAccessibility")
    public SomeView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setFocusable(true);
        setFocusableInTouchMode(true);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0f));
        strokePaint.setStrokeWidth(5);
        strokePaint.setColor(Color.RED);

        setOnTouchListener(this);
        initCircle();
    }


    // Renders the area around the touch point into the circular magnifier bitmap
    private void updateMaskBitmap() {
        // Translating by minus the circle's top-left corner puts the touch point at the bitmap
        // centre: a touch at (300, 250) with radius 100 gives translate(-200, -150), so image
        // pixel (300, 250) lands at (100, 100).
        maskCanvas.setBitmap(maskBitmap);
        matrix.setTranslate(-(this.circleX - this.radius), -(this.circleY - this.radius));
        // Limits all further drawing to the circle, so the corners of the square bitmap are not
        // painted.
        maskCanvas.clipPath(this.circlePath);
        // Grey shows wherever the shifted image does not reach, for example near the image edges.
        maskCanvas.drawColor(Color.DKGRAY);

        // Draws from a fresh full-size copy that has the trace on it, so the magnifier shows the
        // outline as well as the image.
        Bitmap tempBitmap = this.getBitmapFOR_CIRCLE();
        if (tempBitmap != null) {
            maskCanvas.drawBitmap(tempBitmap, this.matrix, null);
        } else {
            maskCanvas.drawColor(Color.DKGRAY);
        }

    }

    /**
     * Approximates a circle of radius 100 centred at (100, 100) with one vertex per degree from 0
     * to 360. Sin gives x and cos gives y, so angle 0 starts at (100, 200), the bottom middle.
     */
    void initCircle() {
        touchPoints = new ArrayList<>();
        this.circlePath = new Path();

        strokePaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0f));

        try {
            // If decoding or scaling fails, the exception is only printed and zoomBitmap stays
            // null.
            Bitmap temp = BitmapFactory.decodeResource(getResources(), R.drawable.zoom);
            zoomBitmap = Bitmap.createScaledBitmap(temp, radius * 2, radius * 2, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.circlePath.moveTo((float) (radius * Math.sin(Math.toRadians(0.0d)) + radius), (float) (radius * Math.cos(Math.toRadians(0.0d)) + radius));
        for (int i = 0; i <= 360; i++) {
            this.circlePath.lineTo((float) (radius * Math.sin(Math.toRadians(i)) + radius), (float) (radius * Math.cos(Math.toRadians(i)) + radius));
        }
        this.circlePath.close();
        this.matrix = new Matrix();
        this.maskBitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
        this.maskCanvas = new Canvas(this.maskBitmap);
        this.circlePaint = new Paint();
        this.circlePaint.setStyle(Paint.Style.STROKE);
        this.circlePaint.setStrokeWidth(3.0f);
        this.circlePaint.setColor(Color.RED);
    }

    /**
     * Clearing touchPoints and drawnPath empties the trace shared with the activity, and setting
     * pathStarted to false makes the next ACTION_DOWN begin a new subpath.
     */
    public void reset() {
        hasDrawn = false;

        drawnPath.reset();
        circleX = -1000F;
        circleY = 100F;
        pathStarted = false;

        touchPoints.clear();
        FingerCroppingActivity.resetLayout.setAlpha(0.5F);
        FingerCroppingActivity.resetLayout.setClickable(false);
        invalidate();
    }

    /**
     * Returns null when there is no image; otherwise it allocates a new full-size ARGB_8888 bitmap
     * on each call.
     */
    Bitmap getBitmapFOR_CIRCLE() {
        if (FingerCroppingActivity.originalBitmap != null) {
            Bitmap bitmap = Bitmap.createBitmap(FingerCroppingActivity.originalBitmap.getWidth(),
                    FingerCroppingActivity.originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.save();
            canvas.drawBitmap(FingerCroppingActivity.originalBitmap, 0.0f, 0.0f, null);
            canvas.drawPath(drawnPath, this.strokePaint);
            canvas.restore();
            return bitmap;
        }
        return null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // super.onDraw is not called, so the static originalBitmap is drawn unscaled at (0,0),
        // which keeps touch coordinates equal to the image pixel coordinates that
        // createCroppedBitmap uses.
        if (FingerCroppingActivity.originalBitmap != null) {
            canvas.drawBitmap(FingerCroppingActivity.originalBitmap, 0.0f, 0.0f, strokePaint);
        } else {
            canvas.drawColor(Color.BLUE);
        }
        canvas.drawPath(drawnPath, strokePaint);
        // The reset control is enabled once something is traced, and stays dimmed after reset().
        FingerCroppingActivity.resetLayout.setAlpha(hasDrawn ? 1.0f : 0.5f);
        FingerCroppingActivity.resetLayout.setClickable(hasDrawn);

        if (this.dragging) updateMaskBitmap();

        // initCircle creates maskBitmap, so this branch draws the magnifier and zoom overlay at
        // the top-left corner once anything has been traced.
        if (this.maskBitmap != null) {
            if (this.hasDrawn) {
                canvas.drawBitmap(this.maskBitmap, 0.0f, 0.0f, null);
                canvas.drawBitmap(this.zoomBitmap, 0.0f, 0.0f, null);
            }
        } else {
            // Draws the ring, the zoom image and a 3-pixel centre dot at the touch point shifted
            // by the activity's offsets.
            canvas.drawCircle(circleX + FingerCroppingActivity.offsetX,
                    circleY + FingerCroppingActivity.offsetY, radius, circlePaint);

            canvas.drawBitmap(this.zoomBitmap, (circleX + FingerCroppingActivity.offsetX) - radius,
                    (circleY + FingerCroppingActivity.offsetY) - radius, null);

            canvas.drawCircle(circleX + FingerCroppingActivity.offsetX,
                    circleY + FingerCroppingActivity.offsetY, 3.0f, circlePaint);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Point keeps truncated int coordinates, so 12.7 becomes 12, while circleX and circleY
        // keep the float values.
        Point point = new Point();
        point.x = (int) event.getX();
        point.y = (int) event.getY();
        circleX = event.getX();
        circleY = event.getY();

        // Keeps the magnifier centre inside the image, in both directions.
        if (circleX >= CropBlur.containerWidthF) circleX = CropBlur.containerWidthF;
        // Only upper bounds are limited, and they apply only to the magnifier position; the path
        // and touchPoints still use the raw event coordinates.
        if (circleY >= CropBlur.containerHeightF) circleY = CropBlur.containerHeightF - 3;

        if (FingerCroppingActivity.touchEnabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    hasDrawn = true;
                    this.dragging = true;
                    // A new touch after lifting the finger draws a straight line from the end of
                    // the last stroke, so separate strokes join into one outline; the down point
                    // itself is never added to touchPoints.
                    if (pathStarted) {
                        drawnPath.lineTo(event.getX(), event.getY());

                    } else {
                        drawnPath.moveTo(event.getX(), event.getY());
                        pathStarted = true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    hasDrawn = true;
                    drawnPath.lineTo(event.getX(), event.getY());
                    touchPoints.add(point);

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    this.dragging = false;
                    break;
            }
            // Runs on every touch event that is handled, just before the redraw request.
            System.gc();
            invalidate();
            return true;
        }
        // The event stays unconsumed when touches are disabled.
        return false;
    }
}
