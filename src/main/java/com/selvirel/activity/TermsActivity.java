/*
 * Shows the terms page in a WebView under a custom title bar whose left icon closes the screen.
 */
package com.selvirel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.util.ServerSetting;

public class TermsActivity extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the platform rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_terms);
		ImageView leftTitle = findViewById(R.id.other_title_left);
		TextView centerTitle = findViewById(R.id.other_title_center);
		centerTitle.setText(R.string.opt_terms);
		leftTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		webView = findViewById(R.id.web_view_container_terms);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to a browser.
		webView.setWebViewClient(new WebViewClient());
		// The address passes through ServerSetting.route before it is loaded.
		webView.loadUrl(ServerSetting.route("http://www.app.example/xieyi.html"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the WebView once the screen is destroyed.
		webView.destroy();
	}
}
