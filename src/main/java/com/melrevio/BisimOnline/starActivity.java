/*
 * Shows the finished service's price, rounded and followed by moneyStr, and posts the user's star
 * rating for starSvrID to star on a background AsyncTask. A reply containing "true" thanks the
 * user and closes the screen; anything else shows the server-error alert.
 */
package com.melrevio.BisimOnline;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/** The finished service's price, and the user's rating of the driver for starSvrID. */
public class starActivity extends AppCompatActivity {
	RatingBar starR;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_star);
		((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
		((Button) findViewById(R.id.okB)).setTypeface(DataService.Titr);
		TextView priceT = (TextView) findViewById(R.id.priceT);
		priceT.setTypeface(DataService.Yekan);
		// Math.round drops the fraction, so 12500.6 is shown as 12501.
		priceT.setText("مبلغ سرویس: " + Math.round(DataService.starSvrPrice) + " " + DataService.moneyStr);
		starR = (RatingBar) findViewById(R.id.starR);
	}

	public void okClick(View v) {
		// The parameters are built on the main thread before the task starts; the rating is
		// rounded to a whole star, so 3.5 sends 4.
		final String params = "id=" + DataService.idS + "&svr=" + DataService.starSvrID + "&star=" + Math.round(starR.getRating());
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... a) {
				return DataService.post("star", params, 0);
			}

			@Override
			protected void onPostExecute(String s) {
				// Any reply containing "true" anywhere counts as success; the "" of a failed post
				// shows the alert and keeps the screen open.
				if (s.contains("true")) {
					Toast.makeText(starActivity.this, "با تشکر از امتیاز شما", Toast.LENGTH_LONG).show();
					finish();
				} else
					DataService.showAlert(starActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull),
							getString(R.string.ok), "", null);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void backClick(View v) {
		finish();
	}
}
