package a.b.c.manager;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages to the user.
 */
public class LogManager {

    /**
     * Shows text in a short toast.
     */
    public static void tS(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a string resource in a short toast.
     */
    public static void tS(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
