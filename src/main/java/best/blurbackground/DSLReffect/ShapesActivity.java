/*
 * Changes only the feather mask that CircleFocus builds, tracing a star where the parent uses a
 * circle.
 */
package best.blurbackground.DSLReffect;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import best.blurbackground.DSLReffect.Focus.CircleFocus;

/**
 * Shape focus: CircleFocus with a star as the sharp area. Dragging, pinching, the sliders, the
 * tutorial and save are CircleFocus's.
 */
public class ShapesActivity extends CircleFocus {
    /**
     * The same screen-width square and feather as the circle's mask, with a five-pointed star of
     * outer radius width / 3 in its centre.
     */
    @Override
    public Bitmap createFeatherMask(int featherValue) {
        int size = getResources().getDisplayMetrics().widthPixels;
        float centre = size / 2.0f;
        float outer = size / 3.0f;
        Path star = new Path();
        // Ten vertices, 36 degrees apart starting straight up, alternate between the outer radius
        // and 0.45 of it. On a 320 px wide screen the centre is 160, the outer radius about 106.7
        // and the inner radius 48, so vertex 0 sits at 160, 53.3 and vertex 1 at about 188.2,
        // 121.2.
        for (int i = 0; i < 10; i++) {
            float radius = i % 2 == 0 ? outer : outer * 0.45f;
            double angle = Math.toRadians(-90 + i * 36);
            float x = centre + (float) (radius * Math.cos(angle));
            float y = centre + (float) (radius * Math.sin(angle));
            if (i == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The blur filter softens the star's edge over featherValue pixels, and that softened edge
        // is the mask's feather.
        paint.setMaskFilter(new BlurMaskFilter((float) featherValue, BlurMaskFilter.Blur.NORMAL));
        paint.setColor(Color.parseColor("#CD5C5C"));
        Bitmap mask = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(mask).drawPath(star, paint);
        return mask;
    }
}
