package com.zendaza.ukfh.activity;

import a.b.c.activity.BaseActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.elvitec.header.HeaderManager;
import com.zendaza.ukfh.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WebpageView  extends BaseActivity {


	/**
	 * EXTRA_FLAG is not set here, so onCreate's default of true applies and the button bar is
	 * shown.
	 */
	public static void start(Context context,String url,String title){
		Intent intent = new Intent(context,WebpageView.class);
		intent.putExtra(EXTRA_TITLE,title);
		intent.putExtra(EXTRA_URL,url);
		context.startActivity(intent);
	}

	public static final  String EXTRA_TITLE = "extra_title";
	public static final  String EXTRA_URL = "extra_url";
	public static final  String EXTRA_FLAG = "extra_flag";
	private static final String ANDROID_CALLBACK = "androidcallback://";
	private static final String FILE_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/miao/Portrait/";

	private TextView title;
	private String strTitle;
	private WebView webview;
	private ProgressBar progressBar;
	private ImageButton ibBack ,ibForward, ibRefresh , ibHome;
	private LinearLayout mMenu;

	/**
	 * Last value from onProgressChanged, from 0 to 100; onClick treats anything other than 100 as
	 * still loading.
	 */
	private int loadProgress;
	final BaseActivity activity =this;
	private String action_http = "";
	/**
	 * ishuoqu is 1 when a title request is pending and is cleared once the script is issued;
	 * polling in foreachUserNotice keeps going while islunxun is 1, and the back key sets it to 0.
	 */
	private int ishuoqu = 0;
	private int islunxun = 1;

	private Handler mHandler = new Handler();
	private boolean mFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web);
		Intent intent = getIntent();
		strTitle = intent.getStringExtra(EXTRA_TITLE);
		action_http = intent.getStringExtra(EXTRA_URL);
		mFlag = intent.getBooleanExtra(EXTRA_FLAG,true);
		initview();

	}

	private void initview() {

		HeaderManager headerManager = new HeaderManager();
		headerManager.init(mActivity).title(strTitle);

		progressBar = this.findViewById(R.id.progressBar);
		ibBack = findViewById(R.id.web_ib_back);
		ibForward = findViewById(R.id.web_ib_forward);
		ibHome = findViewById(R.id.web_ib_home);
		ibRefresh = findViewById(R.id.web_ib_refresh);
		mMenu = findViewById(R.id.ll_menu);
		if(mFlag){
			mMenu.setVisibility(View.VISIBLE);
		}else{
			mMenu.setVisibility(View.GONE);
		}
		// All four buttons start disabled; the chrome client enables them at the first progress
		// report below 100.
		ibBack.setEnabled(false);
		ibRefresh.setEnabled(false);
		ibForward.setEnabled(false);
		ibHome.setEnabled(false);
		progressBar.setMax(100);
		webview = findViewById(R.id.webview);
		WebSettings webSettings = webview.getSettings();

		webSettings.setJavaScriptEnabled(true);

		webSettings.setSupportZoom(true);

		webSettings.setDomStorageEnabled(true);

		String dir = webview.getContext().getDir("database", Context.MODE_PRIVATE)
				.getPath();
		webview.getSettings().setDatabasePath(dir);

		// The name local_obj must match the javascript: URLs in onPageFinished and
		// foreachUserNotice that call window.local_obj.showSource.
		webview.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");

		webview.setWebViewClient(new MyWebViewClient());

		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				loadProgress = progress;
				System.out.println(" progress = [" + progress + "]");
				progressBar.setProgress(progress);
				// At 100 the bar is hidden and back/forward follow the history; while loading,
				// every button is enabled so forward can act as stop.
				if (loadProgress == 100) {
					if (progressBar != null) {
						progressBar.setVisibility(View.INVISIBLE);
					}
					if (webview.canGoBack()) {
						ibBack.setEnabled(true);
					} else {
						ibBack.setEnabled(false);
					}

					if (webview.canGoForward()) {
						ibForward.setEnabled(true);
					} else {
						ibForward.setEnabled(false);
					}
					ibForward.setImageResource(com.zendaza.ukfh.R.drawable.web_forward_selector);
				}else{
					// while loading, the forward button acts as a stop button
					ibForward.setImageResource(com.zendaza.ukfh.R.drawable.web_stop_selector);
					ibBack.setEnabled(true);
					ibForward.setEnabled(true);
					ibHome.setEnabled(true);
					ibRefresh.setEnabled(true);
				}
			}



		});
		webview.addJavascriptInterface(new Object() {
			public void clickOnAndroid(final String act, String data) {
				// Posting to mHandler runs the act check on the thread that created the activity's
				// handler.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (act.equals("savecookies")) {
						} else if (act.equals("clearcookies")) {
						}
					}
				});
			}
		}, "demo");
		webview.loadUrl(action_http);
	}

	/**
	 * Each call starts a thread that sleeps one second and then messages a handler created on the
	 * calling thread. The handler issues the title script if ishuoqu is 1 and calls this method
	 * again while islunxun is 1, giving a one-second poll.
	 */
	private void foreachUserNotice() {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				if (ishuoqu == 1) {
					webview.loadUrl("javascript:window.local_obj.showSource(''+document.getElementsByTagName('title')[0].innerHTML+'');");
					ishuoqu = 0;
				}
				if (islunxun == 1) {
					foreachUserNotice();
				}

			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					sleep(1000L);
					msg.what = 1;
				} catch (Exception e) {
					e.printStackTrace();
					// handleMessage ignores what, so an interrupted sleep still continues the
					// poll.
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}

		}.start();

	}
	public void onClick(View v) {

		// The clicked button stays disabled until onProgressChanged enables it again on a later
		// progress report.
		v.setEnabled(false);
		switch (v.getId()) {
			case com.zendaza.ukfh.R.id.web_ib_back:
				if (webview != null) {
					if (webview.canGoBack()) {
						webview.goBack();
					}
				}
				break;
			case com.zendaza.ukfh.R.id.web_ib_forward:
				if (webview != null ) {
					// For example, at loadProgress 40 a tap stops the load and restores the
					// forward icon; at 100 it goes forward only if history allows.
					if(loadProgress != 100){
						webview.stopLoading();
						ibForward.setImageResource(com.zendaza.ukfh.R.drawable.web_forward_selector);
					}else if (webview.canGoForward()) {
						webview.goForward();
					}
				}
				break;
			case com.zendaza.ukfh.R.id.web_ib_refresh:
				if (webview != null ) {
					webview.reload();
				}
				break;
			case com.zendaza.ukfh.R.id.web_ib_home:
				webview.loadUrl(action_http);
				break;
		}
	}

	final class InJavaScriptLocalObj {
		@JavascriptInterface
		public void showSource(String html) {
			// Stores the title text reported by the page; the header title set in initview is not
			// changed by this.
			strTitle = html;
		}
	}

	final class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Decoded for the callback's JSON only; a link is loaded as it was given.
			String decoded = url;
			try {
				// If decoding throws, decoded keeps the raw URL.
				decoded = URLDecoder.decode(url, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (decoded.startsWith(ANDROID_CALLBACK)) {

				String res = decoded.substring(ANDROID_CALLBACK.length());
				JSONTokener jsonParser = new JSONTokener(res);
				JSONObject jo = null;
				try {

					jo = (JSONObject) jsonParser.nextValue();

				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (jo == null) {
					Toast.makeText(WebpageView.this, "Service Error",
							Toast.LENGTH_SHORT).show();
					return true;

				}
			} else {

				// Any other URL is loaded in this same WebView; returning true tells WebView the
				// app handled the navigation.
				progressBar.setVisibility(View.VISIBLE);
				onLoadResource(view, url);
				view.loadUrl(url);

			}
			// Reached after a parsed callback or a normal load, and marks a title request as
			// pending.
			ishuoqu = 1;
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			// Setting the flag here also lets a running poll send the title request again.
			ishuoqu = 1;
			// hand the page title back through the local_obj interface
			view.loadUrl("javascript:window.local_obj.showSource(''+document.getElementsByTagName('title')[0].innerHTML+'');");


			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Toast.makeText(WebpageView.this , R.string.http_not_network,Toast.LENGTH_SHORT).show();
			// Any reported load error closes the screen after the toast.
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the page history; only when there is nothing to go back to does it stop
		// the poll and close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webview != null
				&& webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			islunxun = 0;
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
