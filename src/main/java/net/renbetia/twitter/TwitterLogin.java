package net.renbetia.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows Twitter's authorization page; when the page goes to the callback (myapp://oauth), it
 * finishes with RESULT_OK and the callback's oauth_verifier, else cancelled.
 */
public class TwitterLogin extends Activity {

	private static final String CALLBACK_URL = "myapp://oauth";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(CALLBACK_URL)) {
					return false;
				}
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				if (verifier != null) {
					setResult(RESULT_OK, new Intent().putExtra("oauth_verifier", verifier));
				}
				finish();
				return true;
			}
		});
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("auth_url"));
	}
}
