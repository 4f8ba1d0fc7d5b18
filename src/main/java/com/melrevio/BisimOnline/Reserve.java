/*
 * Builds a "yyyy-MM-dd HH:mm" time from the pickers and posts it with tripParams to reserve on a
 * background AsyncTask. A reply whose res is 1 returns RESULT_OK and finishes; any other reply or
 * failure shows the server-error alert and leaves the screen open.
 */
package com.melrevio.BisimOnline;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Reserves the trip set up in CabStart for a date and time the user picks: the fields that svr3
 * sends, plus that time, go to the server's reserve; success returns RESULT_OK.
 */
public class Reserve extends AppCompatActivity {
	DatePicker dateP;
	TimePicker timeP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reserve);
		((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
		((Button) findViewById(R.id.okB)).setTypeface(DataService.Titr);
		dateP = (DatePicker) findViewById(R.id.dateP);
		timeP = (TimePicker) findViewById(R.id.timeP);
		timeP.setIs24HourView(true);
	}

	public void okClick(View v) {
		// DatePicker months count from 0, hence the +1; Locale.US keeps the digits Latin, and the
		// 24-hour values give, for example, "09:05" for five past nine in the morning.
		final String time = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d", dateP.getYear(), dateP.getMonth() + 1,
				dateP.getDayOfMonth(), timeP.getCurrentHour(), timeP.getCurrentMinute());
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... a) {
				try {
					// tripParams is inside the try, so an encoding error or an out-of-range minInc
					// also ends as "" and the error alert.
					return DataService.post("reserve", tripParams() + "&time=" + URLEncoder.encode(time, "UTF-8"), 0);
				} catch (Exception e) {
					return "";
				}
			}

			@Override
			protected void onPostExecute(String s) {
				try {
					// The same cut from the first "{" to the last "}" as the login uses; a reply
					// without braces throws and reaches the alert.
					if (new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1)).getInt("res") == 1) {
						setResult(RESULT_OK);
						finish();
						return;
					}
				} catch (Exception e) {
				}
				DataService.showAlert(Reserve.this, getString(R.string.serverErr), getString(R.string.serverErrFull),
						getString(R.string.ok), "", null);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** The trip as SearchCar's svr3 request sends it. */
	static String tripParams() throws Exception {
		// Addresses go through setInputPostParam, then SetPrNumbers, then URL encoding;
		// coordinates are written as Java double text, so 35.7 gives "35.7"; weight is sent
		// unencoded, and minInc -1 sends "n" instead of a stop name.
		return "fromlat=" + DataService.fromLat + "&fromlng=" + DataService.fromLng + "&weight=" + DataService.weight
				+ "&value=" + URLEncoder.encode(DataService.setInputPostParam(DataService.value), "UTF-8")
				+ "&fromAddress=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.fromAddress)), "UTF-8")
				+ "&tolat=" + DataService.toLat + "&tolng=" + DataService.toLng
				+ "&toAddress=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.toAddress)), "UTF-8")
				+ "&to2lat=" + DataService.to2Lat + "&to2lng=" + DataService.to2Lng
				+ "&to2Address=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.to2Address)), "UTF-8")
				+ "&t=" + DataService.carType + "&price=" + DataService.myFinalPrice + "&offcode=" + DataService.offCode
				+ "&id=" + DataService.idS + "&willback=" + (DataService.willBack ? 1 : 0) + "&hurry=" + (DataService.hurry ? 1 : 0)
				+ "&min=" + (DataService.minInc == -1 ? "n" : URLEncoder.encode(DataService.minNames[DataService.minInc], "UTF-8"));
	}

	public void backClick(View v) {
		finish();
	}
}
