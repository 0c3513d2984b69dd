package a.b.c.manager;

import android.content.Context;

import com.zendaza.ukfh.R;

/**
 * Where the app's server is: the base URL is the string resource server_url.
 */
public class UrlManager {

    /**
     * A new request to the app's server; see OkHttpManager.
     */
    public static OkHttpManager okHttp(Context context) {
        return new OkHttpManager(context, context.getString(R.string.server_url));
    }
}
