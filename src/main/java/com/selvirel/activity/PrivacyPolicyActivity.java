/*
 * Shows the privacy policy page in a WebView under a custom title bar whose left icon closes the
 * activity. The policy URL is passed through ServerSetting.route before loading.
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

public class PrivacyPolicyActivity extends Activity {
	private WebView webView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, since Android rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_privacy_policy);
		ImageView normal_titlelayout_left= findViewById(R.id.other_title_left);
		TextView normal_titlelayout_center = findViewById(R.id.other_title_center);
		normal_titlelayout_center.setText(R.string.opt_privacy);
		normal_titlelayout_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				PrivacyPolicyActivity.this.finish();
			}
		});
		webView=findViewById(R.id.web_view_container_privacy);
		// With a WebViewClient set, links on the page load inside this WebView instead of being
		// handed to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(ServerSetting.route("http://www.readapp.example/privacy_policy.html"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
