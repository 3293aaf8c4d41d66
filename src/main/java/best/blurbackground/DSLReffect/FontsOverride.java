/*
 * Replaces a static Typeface field, looked up by name through reflection, with a typeface loaded
 * from the app's assets, so later uses of that default pick up the asset font.
 */
package best.blurbackground.DSLReffect;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public class FontsOverride {
    /**
     * Replaces one of Typeface's default typefaces (for example "SERIF") with a font from assets.
     * A failure is only logged, so the app still starts with the system font.
     */
    public static void setDefaultFont(Context context, String typefaceField, String assetFont) {
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), assetFont);
            Field field = Typeface.class.getDeclaredField(typefaceField);
            field.setAccessible(true);
            // The null target works because the field being replaced is static; a wrong field name
            // or a missing asset ends in the catch.
            field.set(null, typeface);
        } catch (Exception e) {
            Log.w("FontsOverride", "Default font " + typefaceField + " kept: " + e);
        }
    }
}
