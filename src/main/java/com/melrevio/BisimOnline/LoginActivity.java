/*
 * Takes the mobile number, posts it to login on a background AsyncTask, and on a reply whose res
 * is 1 fills DataService's settings and keys before returning RESULT_OK. The last number that
 * logged in is kept in the settings preferences and filled in next time. An empty reply, missing
 * braces, a res other than 1 or a missing key all end in the same server-error alert, and the
 * screen stays open.
 */
package com.melrevio.BisimOnline;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Sends the user's mobile number to the server; the reply gives the user id, the keys that post
 * sends and the app's settings. Back without logging in returns result 1, which closes the app.
 */
public class LoginActivity extends AppCompatActivity {
	EditText mobileE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
		((Button) findViewById(R.id.loginB)).setTypeface(DataService.Titr);
		mobileE = (EditText) findViewById(R.id.mobileE);
		mobileE.setTypeface(DataService.Yekan);
		// DataService.settings has to be set by CheckSettings before this screen opens.
		mobileE.setText(DataService.settings.getString("mobile", ""));
	}

	public void loginClick(View v) {
		String mobile = mobileE.getText().toString().trim();
		// Only emptiness is checked here; the number's format is left to the server.
		if (mobile.length() == 0) {
			DataService.showAlert(this, "شماره موبایل", "لطفا شماره موبایل خود را وارد کنید", getString(R.string.ok), "", null);
			return;
		}
		// The thread-pool executor keeps the login from waiting behind other AsyncTasks on the
		// serial executor.
		new LoginTask(mobile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void backClick(View v) {
		// Result 1 differs from both RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can
		// tell a deliberate back from other endings.
		setResult(1);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backClick(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class LoginTask extends AsyncTask<Void, Void, String> {
		final String mobile;

		LoginTask(String mobile) {
			this.mobile = mobile;
		}

		@Override
		protected String doInBackground(Void... v) {
			try {
				// An encoding failure is caught here and handled like an empty reply.
				return DataService.post("login", "mobile=" + URLEncoder.encode(mobile, "UTF-8"), 0);
			} catch (Exception e) {
				return "";
			}
		}

		@Override
		protected void onPostExecute(String s) {
			try {
				// Only the text from the first "{" to the last "}" is parsed, so anything around
				// it is ignored; without a "{" indexOf gives -1, substring throws, and the catch
				// falls through to the alert.
				JSONObject res = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));
				if (res.getInt("res") == 1) {
					// applySettings runs first, so if it throws, idS, uu, pp and loggedIn keep
					// their old values.
					DataService.applySettings(res.getJSONObject("set"));
					DataService.idS = res.getString("id");
					DataService.uu = res.getString("uu");
					DataService.pp = res.getString("pp");
					DataService.Mobile = mobile;
					DataService.loggedIn = true;
					DataService.settings.edit().putString("mobile", mobile).apply();
					setResult(RESULT_OK);
					finish();
					return;
				}
			} catch (Exception e) {
			}
			DataService.showAlert(LoginActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull),
					getString(R.string.ok), "", null);
		}
	}
}
