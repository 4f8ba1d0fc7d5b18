/*
 * Shows the user's balance and payment history from the server and lets the user start a top-up.
 * LoadReport posts the user id and a filter flag to "payreport" in the background. It then parses
 * the JSON object from the reply, sets the balance text and passes array "r" to showList. showList
 * fills nList for ReportAdapter, which reads the matching svrList entry by position for status,
 * date, reference and colour. Two panels swap: the report view (msgT or list, plus payl) and the
 * amount panel payStartL. payClick records in msgVisible which report view was shown, so the back
 * key and onResume can restore it.
 */
package com.melrevio.BisimOnline;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends AppCompatActivity {
	JSONArray svrList;
	ArrayList<String> nList = new ArrayList<>();
	LinearLayout payl, payStartL;
	EditText priceE;

	TextView msgT, paylabel, onlySucT, balanceT;
	/**
	 * onlySuc picks the report filter sent as s=1 or s=0. msgVisible remembers whether msgT, not
	 * list, was showing before the amount panel opened.
	 */
	boolean onlySuc = true, msgVisible = true;
	public ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_balance);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On return from the payment screen or browser, this closes the amount panel and restores
		// the earlier report view. The report then reloads on every resume, so a new payment shows
		// in the balance.
		if (payStartL.getVisibility() == View.VISIBLE) {
			payStartL.setVisibility(View.GONE);
			if (msgVisible) {
				msgT.setVisibility(View.VISIBLE);
			} else {
				list.setVisibility(View.VISIBLE);
			}
			payl.setVisibility(View.VISIBLE);
		}
		// From API 11, the thread-pool executor lets the task run alongside other AsyncTasks
		// instead of queuing on the default serial one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new LoadReport().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new LoadReport().execute();
	}

	public void payClick(View view) {
		msgVisible = msgT.getVisibility() == View.VISIBLE;
		msgT.setVisibility(View.GONE);
		list.setVisibility(View.GONE);
		payl.setVisibility(View.GONE);
		payStartL.setVisibility(View.VISIBLE);
		// Pre-fills the rounded default amount, for example payDef 5000.4 gives "5000". The text
		// is selected so that typing replaces it.
		priceE.setText(String.valueOf(Math.round(DataService.payDef)));
		priceE.setSelectAllOnFocus(true);
		priceE.selectAll();

	}
	public void statusClick(View view) {
		// Flipping the filter also switches the label text, then reloads the report with the new s
		// value.
		onlySuc = !onlySuc;
		if (onlySuc)
			onlySucT.setText("پرداخت های موفق");
		else
			onlySucT.setText("همه پرداخت ها");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new LoadReport().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new LoadReport().execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// While the amount panel is open, Back closes it and restores the report view instead of
		// leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& payStartL.getVisibility() == View.VISIBLE) {
			payStartL.setVisibility(View.GONE);
			if (msgVisible) {
				msgT.setVisibility(View.VISIBLE);
			} else {
				list.setVisibility(View.VISIBLE);
			}
			payl.setVisibility(View.VISIBLE);
			return true;
		} else
			return super.onKeyDown(keyCode, msg);
	}

	public void payStartClick(View view) {
		// The minimum is 1000 by default, 10000 when isrial is set and 10 when isothercurency is
		// set. If both flags are set, the later check wins and gives 10.
		int minPay = 1000;
		if (DataService.isrial)
			minPay = 10000;
		if (DataService.isothercurency)
			minPay = 10;
		Double price = 0d;
		try {
			// Empty or non-numeric text leaves price at 0, which the next check rejects.
			price = Double.parseDouble(priceE.getText().toString());
		} catch (Exception e) {

		}
		// Example: with isrial set, an entry of 5000 is below 10000, so an alert shows and nothing
		// is sent.
		if (price == 0 || price < minPay) {
			DataService.showAlert(this, "مبلغ نادرست",
					" حداقل مبلغ شارژ " + String.valueOf(minPay) + " "+DataService.moneyStr+" است", getString(R.string.ok), "", null);
			return;
		}
		// amounts entered in toman are sent in rial
		if (!DataService.isothercurency && !DataService.isrial)
			price *= 10;

		// payinternal opens PayActivity with the URL in the bundle; otherwise an external viewer
		// opens the URL. p is the Double as text, so 2000 toman becomes p=20000.0.
		if (DataService.payinternal) {
			Bundle bundle = new Bundle();
			bundle.putString("url", DataService.payURL + "?p=" + String.valueOf(price)
					+ "&id=" + DataService.idS+"&t=2");

			Intent i = new Intent(this, PayActivity.class);
			i.putExtras(bundle);
			startActivity(i);
		} else
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(DataService.payURL + "?p=" + String.valueOf(price)
							+ "&id=" + DataService.idS+"&t=2")));

	}

	public void backClick(View view) {
		finish();
	}

	private void init() {
		((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
		msgT = (TextView) findViewById(R.id.msgT);
		onlySucT = (TextView) findViewById(R.id.onlySucT);
		balanceT = (TextView) findViewById(R.id.balanceT);
		list = (ListView) findViewById(R.id.list);
		payl = (LinearLayout) findViewById(R.id.payl);
		payStartL = (LinearLayout) findViewById(R.id.payStartL);
		priceE = (EditText) findViewById(R.id.priceE);
		paylabel = (TextView) findViewById(R.id.paylabel);

		paylabel.setText("مبلغ مورد نظر را به " +DataService.moneyStr+" وارد کنيد");
		onlySucT.setTypeface(DataService.Titr);
		payStartL.setVisibility(View.GONE);
		// The pay button is shown only when payURL is not blank and directpay is off.
		if (DataService.payURL.trim().length() != 0
				&& !DataService.directpay) {
			payl.setVisibility(View.VISIBLE);
		} else {
			payl.setVisibility(View.GONE);
		}
		balanceT.setTypeface(DataService.Yekan);
		paylabel.setTypeface(DataService.Yekan);
		msgT.setTypeface(DataService.Yekan);
		((TextView) findViewById(R.id.payb)).setTypeface(DataService.Titr);
		((Button) findViewById(R.id.bottonB2)).setTypeface(DataService.Titr);
		((EditText) findViewById(R.id.priceE)).setTypeface(DataService.Yekan);
		// The list stays hidden until showList has at least one row.
		list.setVisibility(View.GONE);

	}

	/**
	 * Keeps the array so the adapter can read each row's details. Each label is the rounded Value
	 * plus the currency, so 12.6 gives "13". A row without a numeric Value gets "-". An empty
	 * array shows msgT instead of the list.
	 */
	public void showList(JSONArray svrList) {
		this.svrList = svrList;
		nList.clear();
		for (int i = 0; i < this.svrList.length(); i++) {

			try {
				nList.add(String.valueOf(Math.round(this.svrList
						.getJSONObject(i).getDouble("Value")))+" "+DataService.moneyStr);
			} catch (JSONException e) {

				nList.add("-");
			}
		}
		if (nList.size() > 0) {
			msgT.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			ReportAdapter adapter = new ReportAdapter();

			list.setAdapter(adapter);
		} else {
			msgT.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		}

	}

	class LoadReport extends AsyncTask<String, String, String> {
		/**
		 * Holds the raw reply, written in doInBackground and read in onPostExecute.
		 */
		String s = "";
		private ProgressDialog progDailog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDailog = new ProgressDialog(BalanceActivity.this);
			progDailog.setMessage("بارگذاری از سرور...");
			progDailog.setIndeterminate(false);
			progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDailog.setCancelable(true);
			progDailog.show();
		}

		@Override
		protected String doInBackground(String... strings) {
			String st = "id=" + DataService.idS;
			if (onlySuc) {
				st += "&s=1";
			}else{
				st+= "&s=0";
			}
			s = DataService.post("payreport",st, 0);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (progDailog != null)
				progDailog.dismiss();
			// A reply shorter than 5 characters, or missing either brace, is a server error.
			// Otherwise only the text from the first "{" to the last "}" is parsed, so text around
			// it is ignored.
			if (s.length() < 5 || !s.contains("{")
					|| !s.contains("}")) {
				DataService.showAlert(BalanceActivity.this, getString(R.string.serverErr),
						getString(R.string.serverErrFull), getString(R.string.ok),
						"", null);
				return;
			}
			try {
				JSONObject job = new JSONObject(s.substring(
						s.indexOf("{"), s.lastIndexOf("}") + 1));
				// The balance is set before res is checked. If b or res is missing, the catch
				// below shows the server-error alert.
				balanceT.setText("موجودی شما : " +job.getString("b") + " "+DataService.moneyStr);
				// res -1 shows msgT, 0 shows the server-error alert and 1 fills the list. Any
				// other value only updates the balance.
				if (job.getInt("res") == -1) {
					msgT.setVisibility(View.VISIBLE);
					list.setVisibility(View.GONE);

				} else if (job.getInt("res") == 0) {
					DataService.showAlert(BalanceActivity.this, getString(R.string.serverErr),
							getString(R.string.serverErrFull), getString(R.string.ok),
							"", null);
				}
				if (job.getInt("res") == 1) {
					showList(job.getJSONArray("r"));

				}

			} catch (Exception e) {
				DataService.showAlert(BalanceActivity.this, getString(R.string.serverErr),
						getString(R.string.serverErrFull), getString(R.string.ok),
						"", null);
			}

		}
	}

	class ReportAdapter extends ArrayAdapter<String> {
		ReportAdapter() {
			// The base adapter puts each nList string into priceT of row_pay, and getView reads
			// svrList at the same position. Both lists must match in length and order, which
			// showList keeps.
			super(BalanceActivity.this, R.layout.row_pay, R.id.priceT, nList);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			// If a field is missing, a JSONException stops filling at that field. The row is still
			// returned, with the price text already set.
			try {
				JSONObject jo = svrList.getJSONObject(position);

				TextView t = (TextView) row.findViewById(R.id.statusT);
				// Only Status 1 counts as paid; every other value shows the failed text.
				if (jo.getInt("Status") == 1) {
					t.setText("وضعيت : پرداخت شده");
				} else {
					t.setText("وضعيت : ناموفق");
				}
				t.setTypeface(DataService.Titr);
				t = (TextView) row.findViewById(R.id.dateT);
				t.setText(jo.getString("Date")
						+ " "+jo.getString("Time"));
				t.setTypeface(DataService.Yekan);
				t = (TextView) row.findViewById(R.id.refT);
				// isNull is also true when ref is absent. In that case the text depends on Status
				// instead of a reference.
				if (jo.isNull("ref")) {
					if (jo.getInt("Status") == 1) {
						t.setText("پرداخت نقدی");

					} else {
						t.setText("ناموفق");
					}
				} else {
					t.setText(jo.getString("ref"));
				}
				t.setTypeface(DataService.Yekan);
				t = (TextView) row.findViewById(R.id.priceT);
				t.setTypeface(DataService.Titr);

				// Negative amounts are drawn in red, the others in the row's usual colour, since
				// a reused row may have been red.
				if (jo.getDouble("Value") < 0)
					t.setTextColor(Color.RED);
				else
					t.setTextColor(((TextView) row.findViewById(R.id.statusT)).getTextColors());
			} catch (JSONException e) {
			}
			return (row);
		}

	}
}
