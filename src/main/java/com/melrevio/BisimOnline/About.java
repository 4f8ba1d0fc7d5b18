/*
 * Shows an information screen whose title, message and button use the shared DataService fonts.
 * The button opens DataService.LowLink in an external viewer and is hidden when that link is
 * blank. init runs from onCreate after the layout is set, because it looks up views in that
 * layout.
 */
package com.melrevio.BisimOnline;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class About extends AppCompatActivity {


	public ListView list;
	TextView msgT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);
		init();
	}
	public void backClick(View view) {
		finish();
	}

	public void lowClick(View view) {

		startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse(DataService.LowLink)));

	}

	private void init() {


		((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);

		msgT = (TextView) findViewById(R.id.msgT);
		msgT.setTypeface(DataService.Yekan);


		((Button) findViewById(R.id.signupB)).setTypeface(DataService.Yekan);

		// Trimming makes a link of only spaces count as blank, which hides the button.
		if (DataService.LowLink.trim().length() == 0) {
			findViewById(R.id.signupB).setVisibility(View.GONE);
		}else{
			findViewById(R.id.signupB).setVisibility(View.VISIBLE);
		}
	}
}
