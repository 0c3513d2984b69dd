package a.b.c.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import a.b.c.User;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One request to the app's server, built in any order:
 * <pre>
 * UrlManager.okHttp(ctx).path("api/userapp/login.jsp").action("checkUserLogin")
 *         .put("username", u).put("password", p).post(callback);
 * </pre>
 * URL = base + path. "action" and the put parameters go in the query (get) or in a urlencoded
 * form body (post). The stored user's id is added as "userid" when a user is signed in and the
 * request put none. The callback runs on the main thread; a cancelled call calls back nothing.
 */
public class OkHttpManager {

    private static final String TAG = "OkHttpManager";

    private static OkHttpClient sClient;

    private final Context mContext;
    private final String mBaseUrl;
    private String mPath = "";
    private String mAction;
    private final LinkedHashMap<String, String> mParams = new LinkedHashMap<>();

    OkHttpManager(Context context, String baseUrl) {
        mContext = context;
        mBaseUrl = baseUrl;
    }

    private static synchronized OkHttpClient client() {
        if (sClient == null) {
            sClient = new OkHttpClient();
        }
        return sClient;
    }

    public OkHttpManager path(String path) {
        mPath = path;
        return this;
    }

    public OkHttpManager action(String action) {
        mAction = action;
        return this;
    }

    public OkHttpManager put(String key, String value) {
        mParams.put(key, value == null ? "" : value);
        return this;
    }

    public OkHttpManager put(String key, int value) {
        return put(key, String.valueOf(value));
    }

    public OkHttpManager put(String key, long value) {
        return put(key, String.valueOf(value));
    }

    /**
     * Sends the request as GET, parameters in the query.
     */
    public Call get(Callback callback) {
        HttpUrl.Builder url = HttpUrl.get(mBaseUrl + mPath).newBuilder();
        for (Map.Entry<String, String> entry : params().entrySet()) {
            url.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return enqueue(new Request.Builder().url(url.build()).get().build(), callback);
    }

    /**
     * Sends the request as POST, parameters in a urlencoded form body.
     */
    public Call post(Callback callback) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params().entrySet()) {
            body.add(entry.getKey(), entry.getValue());
        }
        return enqueue(new Request.Builder().url(mBaseUrl + mPath).post(body.build()).build(), callback);
    }

    /**
     * action first, then the put parameters, then the stored user's id unless one was put.
     */
    private Map<String, String> params() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (mAction != null) {
            params.put("action", mAction);
        }
        params.putAll(mParams);
        if (!params.containsKey("userid")) {
            String userId = new User(mContext).userId;
            if (!TextUtils.isEmpty(userId) && !"0".equals(userId)) {
                params.put("userid", userId);
            }
        }
        return params;
    }

    private Call enqueue(Request request, final Callback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Call call = client().newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(handler, call, callback, new Result(mContext, null), false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body = null;
                try {
                    body = response.body() != null ? response.body().string() : null;
                } catch (IOException e) {
                    e.printStackTrace();
                    deliver(handler, call, callback, new Result(mContext, null), false);
                    return;
                } finally {
                    response.close();
                }
                deliver(handler, call, callback, new Result(mContext, body), response.isSuccessful());
            }
        });
        return call;
    }

    private static void deliver(Handler handler, final Call call, final Callback callback, final Result result, final boolean success) {
        if (call.isCanceled()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A call cancelled while the reply was on its way is not delivered either.
                if (call.isCanceled() || callback == null) {
                    return;
                }
                try {
                    if (success) {
                        callback.success(result);
                    } else {
                        callback.failure(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Receives the outcome of a request on the main thread. success() gets every 2xx reply;
     * failure() gets network errors and other HTTP statuses.
     */
    public interface Callback {
        void success(Result result) throws Exception;

        void failure(Result result) throws Exception;
    }

    /**
     * The reply of a request.
     */
    public static class Result {

        private final Context mContext;
        private final String mBody;

        Result(Context context, String body) {
            mContext = context;
            mBody = body;
        }

        /**
         * The body as a JSON object, or null when it is not one. log = true also logs the body.
         */
        public JSONObject jsonObject(boolean log) {
            if (log) {
                Log.d(TAG, String.valueOf(mBody));
            }
            if (mBody == null) {
                return null;
            }
            try {
                return new JSONObject(mBody);
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * Whether the device has a connected network, to tell a failed request from no network.
         */
        public boolean hasNetwork() {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
    }
}
