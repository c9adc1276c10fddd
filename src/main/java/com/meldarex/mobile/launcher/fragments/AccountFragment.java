package com.meldarex.mobile.launcher.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.meldarex.mobile.R;

import java.io.File;
import java.io.IOException;

import org.ini4j.Wini;
import org.json.JSONObject;

/**
 * Hosts the account PCU site in a WebView and enforces the mobile idle timeout.
 */
public class AccountFragment extends Fragment {
	private static final String TAG = "LSRP_PCU";
	private static final String PCU_BASE_URL = "https://pcu.example";
	private static final String STATE_PREFERENCES = "lsrp_pcu_mobile_state";
	private static final String LAST_ACTIVITY_KEY = "last_activity_ms";
	/**
	 * One hour: 60 × 60 × 1000 = 3,600,000 ms.
	 */
	private static final long IDLE_TIMEOUT_MS = 60L * 60L * 1000L;

	/**
	 * Bound to the main looper so the idle check runs on the UI thread, where the WebView must be
	 * used.
	 */
	private final Handler idleHandler = new Handler(Looper.getMainLooper());
	/**
	 * A single instance, so removeCallbacks can cancel the pending check before another one is
	 * posted.
	 */
	private final Runnable idleRunnable = this::checkIdleTimeout;

	private WebView webView;
	private ProgressBar loading;
	private View errorView;
	private SharedPreferences state;
	/**
	 * True only from the end of onCreateView until onDestroyView; onPageFinished, showError and
	 * onResume check it so that events arriving outside that window do nothing.
	 */
	private boolean viewReady;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_account, container, false);
		webView = view.findViewById(R.id.pcu_webview);
		loading = view.findViewById(R.id.pcu_loading);
		errorView = view.findViewById(R.id.pcu_error);
		// Must be set before recordActivity or isIdleExpired run below, since both return early
		// while state is null.
		state = requireContext().getSharedPreferences(STATE_PREFERENCES, Context.MODE_PRIVATE);
		configureWebView();

		view.findViewById(R.id.pcu_retry).setOnClickListener(ignored -> {
			recordActivity();
			loadPcu();
		});

		// Set before the first load so that showError and onPageFinished, triggered by that load,
		// are not ignored.
		viewReady = true;
		// A stored time an hour or more old means the earlier session went idle, so the login page
		// loads instead of the dashboard; otherwise opening the screen counts as activity and
		// restarts the countdown.
		if (isIdleExpired()) {
			expireSessionAndOpenLogin();
		} else {
			recordActivity();
			loadPcu();
		}
		return view;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebView() {
		CookieManager cookies = CookieManager.getInstance();
		cookies.setAcceptCookie(true);
		cookies.setAcceptThirdPartyCookies(webView, false);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		settings.setSaveFormData(false);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setDisplayZoomControls(false);
		settings.setSafeBrowsingEnabled(true);
		// Appends a launcher tag to the default user agent instead of replacing it.
		settings.setUserAgentString(settings.getUserAgentString() + " LSRP-Mobile/199");

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (loading != null) {
					// The spinner hides once progress reaches 100; onPageStarted shows it again
					// for the next load.
					loading.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
				}
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showLoading();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (!viewReady) {
					return;
				}
				showContent();
				// Writes cookies set by the page to persistent storage right away rather than
				// waiting for the WebView to do it.
				CookieManager.getInstance().flush();
				prefillCharacterIfNeeded(url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// True cancels the in-WebView load after the URL has been handed to another app;
				// false lets the WebView load it.
				return openExternallyIfNeeded(request.getUrl());
			}

			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return openExternallyIfNeeded(Uri.parse(url));
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Failed subresources such as images are ignored; only a failed page load replaces
				// the page with the error view.
				if (request.isForMainFrame()) {
					showError();
				}
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Do not expose the account session behind a TLS warning.
				handler.cancel();
				showError();
			}
		});

		webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
				openExternalUri(Uri.parse(url)));
		// Each finger press counts as activity; returning false leaves the touch to the WebView
		// for scrolling and taps.
		webView.setOnTouchListener((v, event) -> {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				recordActivity();
			}
			return false;
		});
	}

	private void loadPcu() {
		if (webView == null) {
			return;
		}
		showLoading();
		// With a configured name Player_1 the result is the base URL plus
		// /dashboard?launcher=android&character=Player_1; with no name the character parameter is
		// left out.
		Uri.Builder builder = Uri.parse(PCU_BASE_URL + "/dashboard").buildUpon()
				.appendQueryParameter("launcher", "android");
		String character = readConfiguredCharacter();
		if (!character.isEmpty()) {
			builder.appendQueryParameter("character", character);
		}
		webView.loadUrl(builder.build().toString());
	}

	private void openLogin(boolean idleReason) {
		if (webView == null) {
			return;
		}
		Uri.Builder loginUri = Uri.parse(PCU_BASE_URL + "/login").buildUpon()
				.appendQueryParameter("launcher", "android");
		String character = readConfiguredCharacter();
		if (!character.isEmpty()) {
			loginUri.appendQueryParameter("character", character);
		}
		// Lets the login page know the user was logged out for inactivity.
		if (idleReason) {
			loginUri.appendQueryParameter("reason", "idle");
		}
		webView.loadUrl(loginUri.build().toString());
	}

	private boolean openExternallyIfNeeded(@Nullable Uri uri) {
		// Returns whether the WebView should skip the URL: false keeps matching hosts in the
		// WebView, and true means it was sent out.
		if (isTrustedPcuUri(uri)) {
			return false;
		}
		openExternalUri(uri);
		return true;
	}

	private boolean isTrustedPcuUri(@Nullable Uri uri) {
		if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) {
			return false;
		}
		String base = Uri.parse(PCU_BASE_URL).getHost();
		String host = uri.getHost();
		return base != null && host != null
				&& (host.equalsIgnoreCase(base)
				|| host.equalsIgnoreCase("www." + base)
				|| base.equalsIgnoreCase("www." + host));
	}

	private void openExternalUri(@Nullable Uri uri) {
		// startActivity and requireContext throw once the fragment is detached, so a detached
		// fragment drops the link.
		if (uri == null || !isAdded()) {
			return;
		}
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException ignored) {
			Toast.makeText(requireContext(),
					"No encontramos una aplicación para abrir este enlace.",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void prefillCharacterIfNeeded(@Nullable String url) {
		if (webView == null || url == null || !url.contains("/login")) {
			return;
		}
		String character = readConfiguredCharacter();
		if (character.isEmpty()) {
			return;
		}
		// JSONObject.quote returns a double-quoted string literal with quotes and backslashes
		// escaped, so the name is embedded in the script as data.
		String quoted = JSONObject.quote(character);
		// Fills the field only if it exists and is empty, then fires a bubbling input event so
		// scripts on the page react as if the user had typed.
		webView.evaluateJavascript(
				"(function(){var i=document.getElementById('character');" +
						"if(i&&!i.value){i.value=" + quoted + ";" +
						"i.dispatchEvent(new Event('input',{bubbles:true}));}})();",
				null);
	}

	@SuppressWarnings("deprecation")
	@NonNull
	private String readConfiguredCharacter() {
		if (!isAdded()) {
			return "";
		}
		// The name comes from the name key in the client section of SAMP/settings.ini under the
		// app's external files directory; if the file is missing, the name is empty.
		File settings = new File(requireContext().getExternalFilesDir(null), "SAMP/settings.ini");
		if (!settings.isFile()) {
			return "";
		}
		try {
			String value = new Wini(settings).get("client", "name", String.class);
			String normalized = value == null ? "" : value.trim();
			// Only 2 to 24 letters, digits, underscores or hyphens are kept: " Player_1 " trims to
			// Player_1 and passes, while "A" or "Jo Do" yield an empty name.
			return normalized.matches("[A-Za-z0-9_-]{2,24}") ? normalized : "";
		} catch (IOException ex) {
			// The character name is optional; continue without it.
			Log.w(TAG, "Could not read the configured character", ex);
			return "";
		}
	}

	private void recordActivity() {
		if (state == null) {
			return;
		}
		// apply writes asynchronously, so the new time is in memory at once for scheduleIdleCheck
		// below.
		state.edit().putLong(LAST_ACTIVITY_KEY, System.currentTimeMillis()).apply();
		// Rescheduling from the new time pushes the deadline a full hour ahead.
		scheduleIdleCheck();
	}

	private boolean isIdleExpired() {
		if (state == null) {
			return false;
		}
		long lastActivity = state.getLong(LAST_ACTIVITY_KEY, 0L);
		// Zero means no activity is stored, for example on first launch, and never counts as
		// expired.
		return lastActivity > 0L && System.currentTimeMillis() - lastActivity >= IDLE_TIMEOUT_MS;
	}

	private void scheduleIdleCheck() {
		idleHandler.removeCallbacks(idleRunnable);
		if (state == null) {
			return;
		}
		long lastActivity = state.getLong(LAST_ACTIVITY_KEY, 0L);
		// Waits only for what is left of the hour: activity 20 minutes ago gives 60 − 20 = 40
		// minutes, and an overdue time gives a negative wait that is clamped to 1 ms so the check
		// runs almost at once.
		long wait = IDLE_TIMEOUT_MS - (System.currentTimeMillis() - lastActivity);
		idleHandler.postDelayed(idleRunnable, Math.max(1L, wait));
	}

	private void checkIdleTimeout() {
		if (isIdleExpired()) {
			expireSessionAndOpenLogin();
		} else {
			scheduleIdleCheck();
		}
	}

	private void expireSessionAndOpenLogin() {
		if (state != null) {
			state.edit().remove(LAST_ACTIVITY_KEY).apply();
		}
		// Expires both session cookie names, then flushes so the deletions are stored before the
		// login page is requested.
		expirePcuCookie("lsrp_pcu_session");
		expirePcuCookie("brp_pcu_session");
		CookieManager.getInstance().flush();
		openLogin(true);
		// Starts a fresh hour from the moment of expiry so the timer keeps running on the login
		// page.
		recordActivity();
	}

	private void expirePcuCookie(String cookieName) {
		Uri base = Uri.parse(PCU_BASE_URL);
		String host = base.getHost();
		if (host == null || host.isEmpty()) {
			return;
		}
		String scheme = base.getScheme() == null ? "https" : base.getScheme();
		String bareHost = host.startsWith("www.") ? host.substring(4) : host;
		expireCookie(scheme + "://" + bareHost, cookieName);
		expireCookie(scheme + "://www." + bareHost, cookieName);
	}

	private void expireCookie(String domainUrl, String cookieName) {
		CookieManager.getInstance().setCookie(domainUrl,
				cookieName + "=; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Lax");
	}

	private void showLoading() {
		if (loading != null) {
			loading.setVisibility(View.VISIBLE);
		}
		if (errorView != null) {
			errorView.setVisibility(View.GONE);
		}
		if (webView != null) {
			webView.setVisibility(View.VISIBLE);
		}
	}

	private void showContent() {
		if (loading != null) {
			loading.setVisibility(View.GONE);
		}
		if (errorView != null) {
			errorView.setVisibility(View.GONE);
		}
		if (webView != null) {
			webView.setVisibility(View.VISIBLE);
		}
	}

	private void showError() {
		if (!viewReady) {
			return;
		}
		if (loading != null) {
			loading.setVisibility(View.GONE);
		}
		if (webView != null) {
			webView.setVisibility(View.GONE);
		}
		if (errorView != null) {
			errorView.setVisibility(View.VISIBLE);
		}
	}

	public boolean handleBackPressed() {
		// Returns true when the press was used to go back in the WebView history, and false when
		// there is no history to go back to.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!viewReady) {
			return;
		}
		// The stored time is wall-clock time, so time spent in the background counts toward the
		// hour; coming back after it has run out forces the login page.
		if (isIdleExpired()) {
			expireSessionAndOpenLogin();
		} else {
			recordActivity();
		}
		if (webView != null) {
			webView.onResume();
		}
	}

	@Override
	public void onPause() {
		// No check runs while paused; onResume decides again from the stored time.
		idleHandler.removeCallbacks(idleRunnable);
		if (webView != null) {
			webView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Cleared first so that callbacks fired during teardown are ignored.
		viewReady = false;
		idleHandler.removeCallbacks(idleRunnable);
		if (webView != null) {
			webView.stopLoading();
			// Listeners and clients are detached before destroy so the WebView stops calling back
			// into this fragment.
			webView.setOnTouchListener(null);
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.loadUrl("about:blank");
			webView.destroy();
		}
		webView = null;
		loading = null;
		errorView = null;
		// With state null, recordActivity and isIdleExpired do nothing if a listener or posted
		// callback still runs.
		state = null;
		super.onDestroyView();
	}
}
