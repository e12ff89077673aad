/*
 * Builds and drives a full-screen web page screen for a host activity through the MWActivity
 * callback interface, keyed by a window key read from the launching intent. onCreate builds a
 * title bar with a back label and an optional share label, a main web view that loads the page URL
 * for that key, and, when a float URL exists, a half-transparent strip of web content pinned to
 * the bottom. Both web views get the same JavaScript bridge for sharing and user data. The
 * lifecycle callbacks pause, resume and destroy the web views and report pause and resume to
 * tracking. Vertical swipes on the main view slide the bottom strip out of view or back in.
 */
package com.lorvirex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvirex.common.base.MWActivity;
import com.google.gson.JsonObject;
import com.lorvirex.common.util.DebugLog;
import com.lorvirex.common.util.SPHelper;
import com.lorvirex.common.util.Util;
import com.lorvirex.share.BMShare;

public class WebViewActivity implements MWActivity.AdActivityImplementation {

	private Activity mActivity;
	private ProgressWebView webView;
	private WebView bottomWebView;
	/**
	 * Selects the title bar colours, both URLs, the share check, share target and tracking events;
	 * it is null when the intent has no such extra.
	 */
	private String mWindowKey;
	/**
	 * Y position of the last finger down and of the latest move, written by
	 * ProgressWebView.onTouchEvent and compared on finger up.
	 */
	private float mPosY, mCurPosY;
	private BMShare mShare;

	public WebViewActivity(Activity activity) {
		mActivity = activity;

		mWindowKey = mActivity.getIntent().getStringExtra("WEB_VIEW_WINDOWKEY");
	}

	@Override
	public void onCreate() {
		// Must run before setContentView, since Android rejects window features requested after
		// content is set.
		mActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mActivity.setContentView(initWebViewLayout());
		// Keeps the keyboard hidden on entry and pans rather than resizes the layout when it
		// opens.
		mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		DebugLog.e("MW WebViewActivity onCreate");

	}

	@Override
	public void onRestart() {

	}

	@Override
	public void onBackPressed() {
		// Back presses reaching this implementation do nothing.
		return;
	}

	@Override
	public void onPause() {
		Log.e("devtag ","web onPause");
		if (webView != null) {
			// pauseTimers pauses JavaScript timers for every WebView in the process, so it is
			// paired with resumeTimers in onResume.
			webView.pauseTimers();
			webView.onPause();
		}
		if (bottomWebView != null) {
			bottomWebView.pauseTimers();
			bottomWebView.onPause();
		}
		TrackAgent.currentEvent().onWebviewPause(mActivity, mWindowKey);
	}

	@Override
	public void onResume() {
		if (webView != null) {
			webView.resumeTimers();
			webView.onResume();
		}
		if (bottomWebView != null) {
			bottomWebView.resumeTimers();
			bottomWebView.onResume();
		}
		TrackAgent.currentEvent().onWebviewResume(mActivity, mWindowKey);
	}

	@Override
	public void onNewIntent(Intent intent) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onDestroy() {
		if (mShare != null) {
			mShare.dismiss();
			mShare = null;
		}
		// Child views are removed before destroy so the progress bar is detached from the web view
		// before it is torn down.
		if (webView != null) {
			webView.removeAllViews();
			webView.destroy();
		}
		if (bottomWebView != null) {
			bottomWebView.removeAllViews();
			bottomWebView.destroy();
		}
	}

	/**
	 * Registered under the name "JSInterface" on both web views; page scripts call these methods,
	 * which Android runs on a background thread rather than the UI thread.
	 */
	public class JavaScriptInterface {

		@JavascriptInterface
		public void share() {
			nativeShare();
		}

		@JavascriptInterface
		public void share(String url) {
			nativeShare(url);
		}
		
		@JavascriptInterface
		public String getProfile() {
			String profile = SPHelper.create().getUserProfile();
			Log.e("devtag",profile);
			// Returns a fresh read of the stored profile string; the value logged above comes from
			// a separate read.
			return SPHelper.create().getUserProfile();
		}
		
		@JavascriptInterface
		public String getAppId() {
			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("ak", Util.getMWAppId());
			jsonObject.addProperty("fq", Util.getMWAppId());
			jsonObject.addProperty("uid", SPHelper.create().getUserMd5());
			return jsonObject.toString();
		}

	}

	private void nativeShare() {
		// The no-argument form hands ShareHelper a null URL.
		nativeShare(null);
	}

	private void nativeShare(String url) {
		ShareHelper.share(mActivity, mWindowKey, url);
	}

	public class WebViewClient extends android.webkit.WebViewClient {
		/**
		 * Handles every link the page follows: it is offered to the system as a VIEW intent, and
		 * only if starting that fails is it loaded back into the same view after Util.decode.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("unsafe:")) {
				url = url.substring(7);
			}
			try {
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
				mActivity.startActivity(intent);
			} catch (Exception e) {
				view.loadUrl(Util.decode(url));
			}
			// Returning true stops the WebView from loading the link itself, since both paths
			// above already handled it.
			return true;
		}
	}

	@SuppressLint("AddJavascriptInterface")
	private View initWebViewLayout() {

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout relativeLayout = new RelativeLayout(mActivity);
		relativeLayout.setLayoutParams(layoutParams);

		RelativeLayout.LayoutParams topParams = null;
		RelativeLayout titlebar = new RelativeLayout(mActivity);
		titlebar.setVerticalGravity(14);
		titlebar.setBackgroundColor(CustomStyle.getWebViewTopBar(mWindowKey));
		// The web view below is placed with a BELOW rule on this same id.
		titlebar.setId(1000001);

		TextView left = new TextView(mActivity);
		RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		leftParams.leftMargin = Util.dip2px(mActivity, 8);

		left.setText("返回");
		left.setTextColor(CustomStyle.textColor(CustomStyle.getWebViewLeftMenuNormal(mWindowKey),
				CustomStyle.getWebViewLeftMenuPressed(mWindowKey)));
			
		left.setTextSize(16);

		TextView right = new TextView(mActivity);
		RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		rightParams.rightMargin = Util.dip2px(mActivity, 8);

		right.setText("分享");
		right.setTextColor(CustomStyle.textColor(CustomStyle.getWebViewRightMenuNormal(mWindowKey),
				CustomStyle.getWebViewRightMenuPressed(mWindowKey)));

		right.setTextSize(16);

		titlebar.addView(left, leftParams);

		// The share label is only added when the marketing config allows sharing for this window
		// key; its click listener is still attached either way.
		if (MarketingHelper.currentMarketing(MWConfiguration.getContext()).checkShare(mWindowKey)) {
			titlebar.addView(right, rightParams);
		}

		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mActivity.onBackPressed();
			}
		});
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				nativeShare();
			}
		});

		// Title bar is 42dp tall, pinned to the top; the main web view fills everything under it.
		topParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Util.dip2px(mActivity, 42));
		topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relativeLayout.addView(titlebar, topParams);

		webView = new ProgressWebView(mActivity, true);
		webView.setVerticalScrollBarEnabled(false);
		webView.addJavascriptInterface(new JavaScriptInterface(), "JSInterface");
		String url = MarketingHelper.currentMarketing(mActivity).getWebviewURL(mWindowKey);
		DebugLog.i("MW WebViewActivity " + url);
		webView.loadUrl(url);

		RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
		webParams.addRule(RelativeLayout.BELOW, 1000001);
		relativeLayout.addView(webView, webParams);

		// The bottom strip, and the swipe callback that moves it, exist only when a float URL is
		// configured; otherwise bottomWebView stays null and the lifecycle methods skip it.
		if (!TextUtils.isEmpty(MarketingHelper.currentMarketing(mActivity).getFloatWebURL(mWindowKey))) {
			bottomWebView = new WebView(mActivity);
			bottomWebView.setWebViewClient(new WebViewClient());
			bottomWebView.getSettings().setJavaScriptEnabled(true);
			bottomWebView.getSettings().setSupportZoom(true);
			bottomWebView.getSettings().setBuiltInZoomControls(true);
			bottomWebView.getSettings().setUseWideViewPort(true);
			bottomWebView.getSettings().setDomStorageEnabled(true);
			bottomWebView.getSettings().setLoadWithOverviewMode(true);
			bottomWebView.setVerticalScrollBarEnabled(false);
			bottomWebView.setHorizontalScrollBarEnabled(false);
			bottomWebView.addJavascriptInterface(new JavaScriptInterface(), "JSInterface");
			bottomWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Consuming move events keeps the strip from scrolling or panning, while taps
					// still reach its page.
					return event.getAction() == MotionEvent.ACTION_MOVE;
				}
			});
			bottomWebView.loadUrl(MarketingHelper.currentMarketing(mActivity).getFloatWebURL(mWindowKey));
			// The 62dp strip sits over the bottom of the main web view, so it is drawn half
			// transparent.
			bottomWebView.setAlpha(0.5f);
			RelativeLayout.LayoutParams bottomWebParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, Util.dip2px(mActivity, 62));
			bottomWebParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

			relativeLayout.addView(bottomWebView, bottomWebParams);

			webView.setOnScrollChangedCallback(new OnScrollChangedCallback() {
				public void onScroll(boolean show) {
					if (show) {
						// isShown checks stop the same animation from restarting on repeated
						// swipes in one direction.
						if (!bottomWebView.isShown()) {
							bottomWebView.setAnimation(moveToViewLocation());
							bottomWebView.setVisibility(View.VISIBLE);
						}
					} else {
						if (bottomWebView.isShown()) {
							bottomWebView.setAnimation(moveToViewBottom());
							bottomWebView.setVisibility(View.GONE);
						}
					}
				}
			});
		}
		return relativeLayout;
	}

	/**
	 * A WebView with a thin horizontal progress bar drawn inside it and a swipe detector that
	 * reports direction to a callback.
	 */
	public class ProgressWebView extends WebView {

		private ProgressBar progressbar;

		public ProgressWebView(Context context, boolean hasProgress) {
			super(context);
			// Bar is 5dp tall and shown at start only when hasProgress is true.
			progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Util
					.dip2px(mActivity, 5));
			progressbar.setLayoutParams(layoutParams);
			addView(progressbar);

			if (hasProgress) {
				progressbar.setVisibility(View.VISIBLE);
			} else {
				progressbar.setVisibility(View.GONE);
			}

			setWebChromeClient(new WebChromeClient());
			setWebViewClient(new WebViewClient());

			getSettings().setJavaScriptEnabled(true);
			getSettings().setSupportZoom(true);
			getSettings().setBuiltInZoomControls(true);
			getSettings().setUseWideViewPort(true);
			getSettings().setDomStorageEnabled(true);
			getSettings().setLoadWithOverviewMode(true);
			// Pages are always fetched from the network, never from the HTTP cache.
			getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			getSettings().setSavePassword(false);
		}

		public class WebChromeClient extends android.webkit.WebChromeClient {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar hides; any lower value shows it again, so a later load after a
				// finished one brings the bar back.
				if (newProgress == 100) {
					progressbar.setVisibility(View.GONE);
				} else {
					if (progressbar.getVisibility() == View.GONE) {
						progressbar.setVisibility(View.VISIBLE);
					}
					progressbar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			// WebView is an AbsoluteLayout, so the bar holds AbsoluteLayout params; setting x and
			// y to the scroll offset keeps it at the visible top-left instead of scrolling away
			// with the page.
			AbsoluteLayout.LayoutParams localLayoutParams = (AbsoluteLayout.LayoutParams) progressbar.getLayoutParams();
			localLayoutParams.x = l;
			localLayoutParams.y = t;
			progressbar.setLayoutParams(localLayoutParams);
			super.onScrollChanged(l, t, oldl, oldt);
		}

		@Override
		public boolean onTouchEvent(MotionEvent evt) {
			switch (evt.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mPosY = evt.getY();
				// a tap has no move: the last gesture's move must not count
				mCurPosY = mPosY;
				break;
			case MotionEvent.ACTION_MOVE:
				mCurPosY = evt.getY();
				break;
			case MotionEvent.ACTION_UP:
				// Only moves of more than 25 pixels count: down at y=100 and up at y=140 gives
				// +40, a finger moving down, which shows the strip; y=100 to y=70 gives -30 and
				// hides it; y=100 to y=120 does nothing.
				if (mCurPosY - mPosY > 0
						&& (Math.abs(mCurPosY - mPosY) > 25)) {
					// 向下滚动
					if (callback != null) {
						callback.onScroll(true);
					}
				} else if (mCurPosY - mPosY < 0
						&& (Math.abs(mCurPosY - mPosY) > 25)) {
					// 向上滚动
					if (callback != null) {
						callback.onScroll(false);
					}
				}

				break;
			}

			// Detection only observes events; the WebView still gets every event to scroll
			// normally.
			return super.onTouchEvent(evt);
		}

		/**
		 * Null unless a bottom strip was built, which the null checks above allow for.
		 */
		private OnScrollChangedCallback callback;

		public void setOnScrollChangedCallback(
				final OnScrollChangedCallback onScrollChangedCallback) {
			this.callback = onScrollChangedCallback;
		}
	}

	private interface OnScrollChangedCallback {
		public void onScroll(boolean show);
	}

	public static TranslateAnimation moveToViewBottom() {
		// Slides the view down by its own full height (y from 0 to 1.0 of its height) over 500 ms.
		TranslateAnimation hideAction = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		hideAction.setDuration(500);
		return hideAction;
	}

	public static TranslateAnimation moveToViewLocation() {

		// Reverse of moveToViewBottom: starts one own-height below and slides up into place over
		// 500 ms.
		TranslateAnimation showAction = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		showAction.setDuration(500);
		return showAction;
	}

}
