/*
 * Shows the page from the "url" extra in a WebView with JavaScript on, and closes with the back
 * button without returning a result.
 */
package com.melrevio.BisimOnline;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** The payment page of the "url" extra, inside the app (payinternal). */
public class PayActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
		WebView web = (WebView) findViewById(R.id.webV);
		web.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links loading inside this view instead of handing
		// them to a browser.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(getIntent().getStringExtra("url"));
	}

	public void backClick(View v) {
		finish();
	}
}
