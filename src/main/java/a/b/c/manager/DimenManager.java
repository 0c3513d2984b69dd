package a.b.c.manager;

import android.content.Context;
import android.util.TypedValue;

/**
 * Dimension conversions.
 */
public class DimenManager {

    /**
     * Converts dp to pixels for the context's display.
     */
    public static float dp2px(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
