/*
 * Sends one vehicle request and waits for a driver to accept it. LoadStatus posts the trip details
 * to "svr3" and acts on the result code. For a positive code, startCheck starts LoadStatusAjanc,
 * which polls "svr3check" every five seconds, and a one-second Timer that counts cnt down from 120
 * on the UI thread. The poll ends when a driver is found, which fills the DataService driver
 * fields and finishes with RESULT_OK, or when cnt runs low, which calls goEnd. Cancels go through
 * BackTask, and request state is shared with other screens through DataService's static fields,
 * mainly svrID, finalPrice and hurry.
 */
package com.melrevio.BisimOnline;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchCar extends AppCompatActivity {
    /**
     * Shows the countdown as mm:ss; myRunnable writes it only while isInside is true.
     */
    TextView timerT;
    /**
     * Non-null only between startTimer and stopTimer; stopTimer sets it back to null, so calling
     * it twice is harmless.
     */
    Timer timer;
    /**
     * True from onResume to onPause. The result handlers use it to choose a modal alert in the
     * foreground or a Toast plus finish in the background, and the timer skips text updates while
     * it is false.
     */
    boolean isInside = false;
    /**
     * params keeps the full svr3 body from the last LoadStatus. svrID is the response "id" as a
     * string; each svr3check poll sends it and it is parsed into DataService.svrID. ip chooses
     * BackTask's route.
     */
    public String params = "", svrID = "", ip = "";
    /**
     * Id from the last svr3 response, sent back as "lastid" with the next request; 0 before any
     * response.
     */
    public int lastSvrID = 0;
    /**
     * The one polling task per activity; onStop cancels it and onRestart replaces it.
     */
    AsyncTask loadStatusAjanc = null;
    /**
     * Created with the activity on the main thread, so runnables posted from the Timer thread run
     * on the UI thread.
     */
    final Handler myHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchcar);
        init();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On the thread pool this task does not wait behind BackTask or the poll, as it would
            // on the serial default executor.
            new LoadStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new LoadStatus().execute();
        }
    }

    public void onResume() {
        super.onResume();
        // From here on, results are shown as alerts instead of toasts.
        this.isInside = true;
    }

    public void onPause() {
        super.onPause();
        this.isInside = false;
    }

    public void onStop() {
        super.onStop();
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a poll stopped here
        // never reaches goEnd; onRestart starts a new one.
        if (this.loadStatusAjanc != null) {
            this.loadStatusAjanc.cancel(true);
        }
    }

    public void onRestart() {
        super.onRestart();
        // The countdown went on meanwhile, so the new poll keeps the time that is left.
        if (this.loadStatusAjanc != null && this.loadStatusAjanc.isCancelled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.loadStatusAjanc = new LoadStatusAjanc().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                this.loadStatusAjanc = new LoadStatusAjanc().execute();
            }
        }
    }

    /**
     * Same confirmation path as the hardware back key.
     */
    public void backClick(View view) {
        goBack();
    }

    private void init() {
        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        ((Button) findViewById(R.id.hurryB)).setTypeface(DataService.Titr);
        // The surcharge button is offered only while DataService.hurry is false, so the increase
        // is applied at most once per hurry cycle.
        if (DataService.hurry) {
            findViewById(R.id.hurryB).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.desT)).setTypeface(DataService.Yekan);
        this.timerT = (TextView) findViewById(R.id.timerT);
        this.timerT.setTypeface(DataService.Yekan);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a request is open the confirmation decides, so the event is not passed on; with
        // none, super still closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            if (DataService.svrID > 0) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void hurryClick(View view) {
        // The prompt embeds DataService.hurryInc. Only result 1 goes on to goHurry_back; any other
        // result leaves the search running.
        DataService.showAlert(this, "\u0627\u0637\u0644\u0627\u0639\u0627\u062a", "\u0628\u0627 \u0627\u06cc\u0646 \u06af\u0632\u06cc\u0646\u0647\u060c \u0645\u0628\u0644\u063a \u06a9\u0631\u0627\u06cc\u0647 \u0628\u0647 \u0645\u06cc\u0632\u0627\u0646 " + String.valueOf(DataService.hurryInc) + " \u062f\u0631\u0635\u062f \u0627\u0641\u0632\u0627\u06cc\u0634 \u062e\u0648\u0627\u0647\u062f \u06cc\u0627\u0641\u062a. \u0645\u0637\u0645\u0626\u0646 \u0628\u0647 \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0627\u06cc\u0646 \u06af\u0632\u06cc\u0646\u0647 \u0647\u0633\u062a\u06cc\u062f\u061f", getResources().getString(R.string.yes), getResources().getString(R.string.no), new DataService.DialogInterface() {
            public void onDialogFinished(int result) {
                if (result == 1) {
                    SearchCar.this.goHurry_back();
                }
            }
        });
    }


    /**
     * Cancels the open request, raises the price and closes the screen. finish is called with no
     * setResult, so the caller gets the default RESULT_CANCELED. DataService.hurry stays true, so
     * the next svr3 request sends hurry=1 with the new myFinalPrice.
     */
    public void goHurry_back() {
        if (DataService.svrID > 0) {
            // Same cancel body as goBack and goEnd; did is always 0 here.
            String params2 = "svr=" + String.valueOf(DataService.svrID) + "&id=" + DataService.idS + "&did=0";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new BackTask("cancel", params2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new BackTask("cancel", params2).execute();
            }
        }

        findViewById(R.id.hurryB).setVisibility(View.GONE);
        stopTimer();
        DataService.hurry = true;
        // Price goes up by hurryInc percent; for example 10400 with hurryInc 20 becomes 12480.
        DataService.finalPrice *= ((DataService.hurryInc / 100.0d) + 1.0d);
        // roundCnt is the step the price is rounded to: roundcnt, ten times that when isrial, and
        // 1 for another currency, which makes the rounding below a no-op.
        int roundCnt = DataService.roundcnt;
        if (DataService.isrial) {
            roundCnt *= 10;
        }
        if (DataService.isothercurency) {
            roundCnt = 1;
        }
        // Rounds to a multiple of roundCnt, for example 12480 with roundCnt 1000 gives 12 times
        // 1000, so 12000.
        DataService.finalPrice = Math.round(DataService.finalPrice / roundCnt) * roundCnt;
        if (DataService.roundto500) {
            // Round the digit at the rounding position to 0 or 5
            String p = String.valueOf((int) DataService.finalPrice);
            // indx points at the digit in the place of roundCnt's leading digit. With p "12700"
            // and roundCnt 100, indx is 5 - 3 = 2, the '7'.
            int indx = p.length() - String.valueOf(roundCnt).length();
            // Runs only when roundCnt has at least three digits (indx < p.length() - 2) and the
            // price has more digits than roundCnt (indx > 0).
            if (indx < p.length() - 2 && indx > 0) {
                // Digits 0 to 2 become 0, 3 to 6 become 5, and 7 to 9 carry into the prefix and
                // become 0. For example "12700" gives "13000", "12400" gives "12500" and "12200"
                // gives "12000".
                DataService.finalPrice = Integer.parseInt(Character.getNumericValue(p.charAt(indx)) >= 7 ? String.valueOf(Integer.parseInt(p.substring(0, indx)) + 1) + "0" + p.substring(indx + 1) : Character.getNumericValue(p.charAt(indx)) <= 2 ? p.substring(0, indx) + "0" + p.substring(indx + 1) : p.substring(0, indx) + "5" + p.substring(indx + 1));
            }
        }
        DataService.myFinalPrice = String.valueOf(DataService.finalPrice);
        // Marks no open request, so a later goBack confirmation does nothing and LoadStatus will
        // not short-circuit.
        DataService.svrID = 0;
        finish();
    }

    /**
     * Same price change as goHurry_back, but it keeps the screen open and sends a new svr3 request
     * in place of the cancel. That request goes out only if DataService.svrID is 0 when
     * LoadStatus.doInBackground checks it; otherwise it falls into the resCode 0 branch.
     */
    public void goHurry() {
        findViewById(R.id.hurryB).setVisibility(View.GONE);
        stopTimer();
        DataService.hurry = true;
        DataService.finalPrice *= ((DataService.hurryInc / 100.0d) + 1.0d);
        int roundCnt = DataService.roundcnt;
        if (DataService.isrial) {
            roundCnt *= 10;
        }
        if (DataService.isothercurency) {
            roundCnt = 1;
        }
        DataService.finalPrice = Math.round(DataService.finalPrice / roundCnt) * roundCnt;
        if (DataService.roundto500) {
            // Round the digit at the rounding position to 0 or 5
            String p = String.valueOf((int) DataService.finalPrice);
            int indx = p.length() - String.valueOf(roundCnt).length();
            if (indx < p.length() - 2 && indx > 0) {
                DataService.finalPrice = Integer.parseInt(Character.getNumericValue(p.charAt(indx)) >= 7 ? String.valueOf(Integer.parseInt(p.substring(0, indx)) + 1) + "0" + p.substring(indx + 1) : Character.getNumericValue(p.charAt(indx)) <= 2 ? p.substring(0, indx) + "0" + p.substring(indx + 1) : p.substring(0, indx) + "5" + p.substring(indx + 1));
            }
        }
        DataService.myFinalPrice = String.valueOf(DataService.finalPrice);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new LoadStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new LoadStatus().execute();
        }
    }

    /**
     * Asks before dropping the request. On confirmation with an open request, it queues a cancel,
     * clears svrID and closes the screen.
     */
    public void goBack() {
        DataService.showAlert(this, "\u0627\u0646\u0635\u0631\u0627\u0641 \u0627\u0632 \u0633\u0631\u0648\u064a\u0633", "\u0645\u0637\u0645\u0626\u0646 \u0628\u0647 \u0627\u0646\u0635\u0631\u0627\u0641 \u0627\u0632 \u0633\u0631\u0648\u064a\u0633 \u0647\u0633\u062a\u064a\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new DataService.DialogInterface() {
            public void onDialogFinished(int result) {
                if (result == 1) {
                    // With no open request, confirming does nothing here; onKeyDown then lets
                    // super close the screen, while backClick leaves it open.
                    if (DataService.svrID > 0) {
                        String params = "svr=" + String.valueOf(DataService.svrID) + "&id=" + DataService.idS + "&did=0";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new BackTask("cancel", params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new BackTask("cancel", params).execute();
                        }
                        // Cleared after the cancel body is built, since that body needs the id.
                        DataService.svrID = 0;
                        SearchCar.this.finish();
                    }
                }
            }
        });
    }

    /**
     * Called from LoadStatus.onPostExecute once the server has given a request id; starts the poll
     * and then the countdown it reads.
     */
    public void startCheck() {
        try {
            // Only one poll task per activity. The field is never reset to null, so a task
            // cancelled in onStop is replaced only by onRestart, not by a later call.
            if (this.loadStatusAjanc == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    this.loadStatusAjanc = new LoadStatusAjanc().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    this.loadStatusAjanc = new LoadStatusAjanc().execute();
                }
            }
        } catch (Exception e) {
            // A poll that cannot be launched ends the search as if it had timed out.
            goEnd();
            return;
        }

        try {
            // startTimer also resets cnt to 120, which sets how long the poll loop keeps going.
            startTimer();
        } catch (Exception e2) {
            return;
        }
    }

    /**
     * The first tick comes after one second and then one each second. The TimerTask only posts to
     * the handler, so the view and cnt are only touched on the main thread.
     */
    public void startTimer() {
        this.timer = new Timer();
        this.cnt = 120;
        this.timer.schedule(new TimerTask() {
            public final void run() {
                UpdateGUI();
            }
        }, 1000, 1000);
    }

    /**
     * Cancelling stops future ticks; a runnable already posted to myHandler still runs once.
     */
    public void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    private void UpdateGUI() {
        // Runs on the Timer thread; posting hands the work to the main thread.
        this.myHandler.post(this.myRunnable);
    }

    /**
     * Seconds left in the search, decremented once per tick by myRunnable and read by
     * LoadStatusAjanc's loop to decide when to stop.
     */
    int cnt = 120;
    final Runnable myRunnable = new Runnable() {
        public void run() {

            String t = "";
            // Formats cnt as mm:ss: 119 gives "01:59", 65 gives "01:05", 60 gives "01:00", 42
            // gives "00:42", and 7 gives "00:07". Values of 70 and up already have two digits
            // after subtracting 60, so they need no zero pad.
            cnt--;
            if (cnt >= 70)
                t = "01:" + String.valueOf(cnt - 60);
            else if (cnt > 60)
                t = "01:0" + String.valueOf(cnt - 60);
            else if (cnt == 60)
                t = "01:00";
            else if (cnt >= 10)
                t = "00:" + String.valueOf(cnt);
            else if (cnt > 0)
                t = "00:0" + String.valueOf(cnt);
            else
                t = "00:00";

            // In the background, ticks still count down and the text simply catches up after
            // resume.
            if (SearchCar.this.isInside) {
                SearchCar.this.timerT.setText(t);
            }

            // The timer stops after the tick that brings cnt to 1, so "00:01" is the last text
            // shown from a start of 120.
            if (cnt <= 1)
                stopTimer();
        }
    };

    /**
     * Runs when the poll ends without res 1, or when it could not be started. ip is cleared before
     * the BackTask is created, so its cancel goes through DataService.post.
     */
    public void goEnd() {
        this.ip = "";
        // Uses whatever DataService.svrID holds now, so the cancel names the request being polled.
        String params = "svr=" + String.valueOf(DataService.svrID) + "&id=" + DataService.idS + "&did=0";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new BackTask("cancel", params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new BackTask("cancel", params).execute();
        }
        // With hurry already used, the request is dropped and the screen closes. Without it, the
        // foreground alert leaves the screen open with svrID unchanged; in the background the
        // request is dropped and the screen closes too.
        if (DataService.hurry) {
            // Cleared before the alert, so a back press while it is shown does not send a second
            // cancel.
            DataService.svrID = 0;
            if (this.isInside) {
                DataService.showAlert(this, "\u062e\u0648\u062f\u0631\u0648 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a", "\u0645\u062a\u0627\u0633\u0641\u0627\u0646\u0647 \u062f\u0631 \u0645\u062d\u062f\u0648\u062f\u0647 \u0634\u0645\u0627 \u0647\u064a\u0686 \u062e\u0648\u062f\u0631\u0648\u064a\u064a \u0628\u0631\u0627\u06cc \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u06cc \u067e\u0627\u0633\u062e\u06af\u0648 \u0646\u064a\u0633\u062a! ", "\u0628\u0644\u0647", "", new DataService.DialogInterface() {
                    public void onDialogFinished(int result) {
                        SearchCar.this.finish();
                    }
                });
                return;
            }

            Toast.makeText(this, "\u0645\u062a\u0627\u0633\u0641\u0627\u0646\u0647 \u062f\u0631 \u0645\u062d\u062f\u0648\u062f\u0647 \u0634\u0645\u0627 \u0647\u064a\u0686 \u062e\u0648\u062f\u0631\u0648\u064a\u064a \u0628\u0631\u0627\u06cc \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u06cc \u067e\u0627\u0633\u062e\u06af\u0648 \u0646\u064a\u0633\u062a!", Toast.LENGTH_LONG).show();
            finish();
        } else if (this.isInside) {
            // The dialog has no callback, so the screen stays open; since hurry is false, the
            // hurry button is still shown and goHurry_back can take over from here.
            DataService.showAlert(this, "\u062e\u0648\u062f\u0631\u0648 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a", "\u0645\u062a\u0627\u0633\u0641\u0627\u0646\u0647 \u062f\u0631 \u0645\u062d\u062f\u0648\u062f\u0647 \u0634\u0645\u0627 \u0647\u064a\u0686 \u062e\u0648\u062f\u0631\u0648\u064a\u064a \u0628\u0631\u0627\u06cc \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u06cc \u067e\u0627\u0633\u062e\u06af\u0648 \u0646\u064a\u0633\u062a! \u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u0627\u0632 \u06af\u0632\u06cc\u0646\u0647 \"\u0639\u062c\u0644\u0647 \u062f\u0627\u0631\u0645\" \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u06a9\u0646\u06cc\u062f \u06cc\u0627 \u0627\u06cc\u0646\u06a9\u0647 \u0628\u0631\u06af\u0634\u062a\u0647 \u0648 \u0633\u0631\u0648\u06cc\u0633 \u0631\u0627 \u0645\u062c\u062f\u062f\u0627 \u062b\u0628\u062a \u0646\u0645\u0627\u06cc\u06cc\u062f. ", "\u0628\u0644\u0647", "", null);
        } else {
            DataService.svrID = 0;
            Toast.makeText(this, "\u0645\u062a\u0627\u0633\u0641\u0627\u0646\u0647 \u062f\u0631 \u0645\u062d\u062f\u0648\u062f\u0647 \u0634\u0645\u0627 \u0647\u064a\u0686 \u062e\u0648\u062f\u0631\u0648\u064a\u064a \u0628\u0631\u0627\u06cc \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u06cc \u067e\u0627\u0633\u062e\u06af\u0648 \u0646\u064a\u0633\u062a!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * One-shot task that sends the request to svr3 behind a blocking progress dialog and routes on
     * the "res" code from the reply.
     */
    class LoadStatus extends AsyncTask<String, String, String> {
        /**
         * Stays 0 unless a reply is parsed, so a missing, garbled or skipped reply takes the error
         * branch.
         */
        int resCode = 0;
        /**
         * Raw reply, kept so onPostExecute can parse it again for the -4 driver data.
         */
        String s = "";
        ProgressDialog progDailog;

        public LoadStatus() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the back key cannot dismiss it mid-request. show is guarded so a
            // failure to attach the dialog does not abort the task.
            this.progDailog = new ProgressDialog(SearchCar.this);
            this.progDailog.setMessage("\u062f\u0631 \u062d\u0627\u0644 \u062c\u0633\u062a\u062c\u0648\u06cc \u0646\u0632\u062f\u064a\u06a9\u062a\u0631\u064a\u0646 \u062e\u0648\u062f\u0631\u0648 ...");
            this.progDailog.setIndeterminate(false);
            this.progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progDailog.setCancelable(false);
            try {
                this.progDailog.show();
            } catch (Exception e) {
            }
        }

        protected String doInBackground(String... param) {
            try {
                this.resCode = 0;
                // With a request already open, nothing is sent and resCode stays 0.
                if (DataService.svrID != 0) {
                    return null;
                }
                // Text fields pass through setInputPostParam, and the addresses also through
                // SetPrNumbers, before UTF-8 URL encoding; numbers are appended as they are.
                SearchCar.this.params = "fromlat=" + String.valueOf(DataService.fromLat) + "&fromlng=" + String.valueOf(DataService.fromLng) + "&weight=" + DataService.weight + "&value=" + URLEncoder.encode(DataService.setInputPostParam(DataService.value), "UTF-8") + "&fromAddress=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.fromAddress)), "UTF-8") + "&tolat=" + String.valueOf(DataService.toLat) + "&tolng=" + String.valueOf(DataService.toLng) + "&toAddress=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.toAddress)), "UTF-8") + "&to2lat=" + String.valueOf(DataService.to2Lat) + "&to2lng=" + String.valueOf(DataService.to2Lng) + "&to2Address=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.to2Address)), "UTF-8") + "&t=" + String.valueOf(DataService.carType) + "&price=" + DataService.myFinalPrice + "&offcode=" + String.valueOf(DataService.offCode) + "&id=" + DataService.idS + "&lastid=" + String.valueOf(SearchCar.this.lastSvrID);
                if (DataService.willBack) {
                    SearchCar.this.params += "&willback=1";
                } else {
                    SearchCar.this.params += "&willback=0";
                }
                if (DataService.hurry) {
                    SearchCar.this.params += "&hurry=1";
                } else {
                    SearchCar.this.params += "&hurry=0";
                }
                // -1 sends "n"; any other value indexes minNames, and an encoding failure also
                // falls back to "n".
                if (DataService.minInc == -1) {
                    SearchCar.this.params += "&min=n";
                } else {
                    try {
                        SearchCar.this.params += "&min=" + URLEncoder.encode(DataService.minNames[DataService.minInc], "UTF-8");
                    } catch (UnsupportedEncodingException e4) {
                        SearchCar.this.params += "&min=n";
                    }
                }
                this.resCode = 0;
                this.s = DataService.post("svr3", SearchCar.this.params, 0);
                // The JSON is cut from the first '{' to the last '}', so text around it is
                // ignored; for example "ok{...}\n" still parses. Any parse error sets resCode back
                // to 0.
                if (this.s.length() != 0 && this.s.contains("{") && this.s.contains("}")) {
                    try {
                        JSONObject res = new JSONObject(this.s.substring(this.s.indexOf("{"), this.s.lastIndexOf("}") + 1));
                        this.resCode = res.getInt("res");
                        if (res.has("id")) {
                            // The id is kept both as a string for svr3check and in lastSvrID for a
                            // later request.
                            SearchCar.this.svrID = String.valueOf(res.getInt("id"));
                            SearchCar.this.lastSvrID = Integer.parseInt(SearchCar.this.svrID);
                            DataService.ServerSvrID = res.getInt("id");
                        }
                    } catch (Exception e) {
                        this.resCode = 0;
                    }
                }
            } catch (UnsupportedEncodingException e3) {
                return null;
            }
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Reset first, so only the -4 branch and the polling branch leave a request open.
            DataService.svrID = 0;
            try {
                if (this.progDailog != null) {
                    // Dismissed before any alert or finish.
                    this.progDailog.dismiss();
                }
            } catch (Exception e) {
            }
            try {
                // -4 already carries the driver in this response. Missing fields are skipped by
                // the empty catch, and the screen still finishes with RESULT_OK.
                if (this.resCode == -4) {
                    try {
                        // The id also becomes ServerSvrID unless the reply has its own "serverID".
                        JSONObject res = new JSONObject(this.s.substring(this.s.indexOf("{"), this.s.lastIndexOf("}") + 1));
                        DataService.svrID = res.getInt("id");
                        DataService.ServerSvrID = res.getInt("id");
                        if (res.has("serverID")) {
                            DataService.ServerSvrID = res.getInt("serverID");
                        }
                        JSONObject driverObj = res.getJSONObject("driver");
                        DataService.driverID = driverObj.getInt("ID");
                        DataService.AjancID = driverObj.getInt("AjancID");
                        DataService.driverCode = driverObj.getInt("Code");
                        DataService.driverCar = driverObj.getString("CarTyp");
                        DataService.driverColor = driverObj.getString("CarColor");
                        DataService.driverPelak = driverObj.getString("Pelak");
                        DataService.driverName = driverObj.getString("Name");
                        DataService.ajancName = driverObj.getString("AjancName");
                        DataService.ajancPhone = driverObj.getString("Phone");
                        DataService.driverMobile = driverObj.getString("Mobile");
                        DataService.ClientIP = driverObj.getString("IP");
                    } catch (JSONException e2) {
                    }
                    DataService.serviceStarted = true;
                    SearchCar.this.setResult(RESULT_OK);
                    SearchCar.this.finish();
                } else if (this.resCode == -3) {
                    // In the foreground the alert closes the screen when dismissed; in the
                    // background a Toast is shown and the screen closes at once.
                    if (SearchCar.this.isInside) {
                        DataService.showAlert(SearchCar.this, "\u0639\u062f\u0645 \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u06cc", "\u0645\u062a\u0627\u0633\u0641\u0627\u0646\u0647 \u0627\u0645\u06a9\u0627\u0646 \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u06cc \u0628\u0647 \u0634\u0645\u0627 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f. \u0633\u064a\u0633\u062a\u0645 \u0628\u0647 \u062f\u0644\u064a\u0644 \u0633\u0631\u0648\u064a\u0633 \u0647\u0627\u06cc \u06a9\u0646\u0633\u0644 \u0634\u062f\u0647 \u0632\u064a\u0627\u062f \u0634\u0645\u0627 \u0631\u0627 \u0628\u0644\u0627\u06a9 \u06a9\u0631\u062f\u0647 \u0627\u0633\u062a. \u0627\u06af\u0631 \u0641\u06a9\u0631 \u0645\u06cc \u06a9\u0646\u064a\u062f \u06a9\u0647 \u0627\u0634\u062a\u0628\u0627\u0647 \u0634\u062f\u0647 \u0627\u0633\u062a \u0644\u0637\u0641\u0627 \u0628\u0627 \u067e\u0634\u062a\u064a\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u064a\u0631\u064a\u062f \u062a\u0627 \u0631\u0641\u0639 \u0628\u0644\u0627\u06a9 \u0634\u0648\u064a\u062f.", "\u0628\u0644\u0647", "", new DataService.DialogInterface() {
                            public void onDialogFinished(int result) {
                                SearchCar.this.finish();
                            }
                        });
                        return;
                    }
                    Toast.makeText(SearchCar.this, "\u0645\u062a\u0627\u0633\u0641\u0627\u0646\u0647 \u0627\u0645\u06a9\u0627\u0646 \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u06cc \u0628\u0647 \u0634\u0645\u0627 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f. \u0633\u064a\u0633\u062a\u0645 \u0628\u0647 \u062f\u0644\u064a\u0644 \u0633\u0631\u0648\u064a\u0633 \u0647\u0627\u06cc \u06a9\u0646\u0633\u0644 \u0634\u062f\u0647 \u0632\u064a\u0627\u062f \u0634\u0645\u0627 \u0631\u0627 \u0628\u0644\u0627\u06a9 \u06a9\u0631\u062f\u0647 \u0627\u0633\u062a. \u0627\u06af\u0631 \u0641\u06a9\u0631 \u0645\u06cc \u06a9\u0646\u064a\u062f \u06a9\u0647 \u0627\u0634\u062a\u0628\u0627\u0647 \u0634\u062f\u0647 \u0627\u0633\u062a \u0644\u0637\u0641\u0627 \u0628\u0627 \u067e\u0634\u062a\u064a\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u064a\u0631\u064a\u062f \u062a\u0627 \u0631\u0641\u0639 \u0628\u0644\u0627\u06a9 \u0634\u0648\u064a\u062f.", Toast.LENGTH_LONG).show();
                    SearchCar.this.finish();
                } else if (this.resCode == -2) {
                    // Result 2, the second button, dials supportCall through an ACTION_VIEW tel:
                    // URI. The screen closes whatever was chosen, and in the background it closes
                    // without a message.
                    if (SearchCar.this.isInside) {
                        DataService.showAlert(SearchCar.this, "\u0639\u062f\u0645 \u067e\u0627\u0633\u062e\u06af\u0648\u06cc\u06cc", "\u0645\u062a\u0627\u0633\u0641\u0627\u0646\u0647 \u062f\u0631 \u0645\u062d\u062f\u0648\u062f\u0647 \u0634\u0645\u0627 \u0647\u064a\u0686 \u062e\u0648\u062f\u0631\u0648\u064a\u064a \u067e\u0627\u0633\u062e\u06af\u0648 \u0646\u064a\u0633\u062a! \u0645\u06cc \u062a\u0648\u0627\u0646\u064a\u062f \u0628\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06af\u0632\u064a\u0646\u0647 \u062a\u0645\u0627\u0633 \u062a\u0644\u0641\u0646\u06cc \u060c \u0628\u0635\u0648\u0631\u062a \u062a\u0644\u0641\u0646\u06cc \u0627\u0632 \u0645\u0627 \u0633\u0631\u0648\u064a\u0633 \u0628\u06af\u064a\u0631\u064a\u062f", "\u0628\u0644\u0647", "\u062a\u0645\u0627\u0633 \u062a\u0644\u0641\u0646\u06cc", new DataService.DialogInterface() {
                            public void onDialogFinished(int result) {
                                if (result == 2) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("tel:" + DataService.supportCall));
                                    SearchCar.this.startActivity(intent);
                                }
                                SearchCar.this.finish();
                            }
                        });
                        return;
                    }
                    SearchCar.this.finish();
                } else if (this.resCode == -1) {
                    // Same handling as -2 with a different message: result 2 dials support, then
                    // the screen closes.
                    if (SearchCar.this.isInside) {
                        DataService.showAlert(SearchCar.this, "\u062e\u0648\u062f\u0631\u0648 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a", "\u0645\u062a\u0627\u0633\u0641\u0627\u0646\u0647 \u062f\u0631 \u0645\u062d\u062f\u0648\u062f\u0647 \u0634\u0645\u0627 \u0647\u064a\u0686 \u062e\u0648\u062f\u0631\u0648\u064a\u064a \u0628\u0631\u0627\u06cc \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u06cc \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f! \u0645\u06cc \u062a\u0648\u0627\u0646\u064a\u062f \u0628\u0635\u0648\u0631\u062a \u062a\u0644\u0641\u0646\u06cc \u0627\u0632 \u0645\u0627 \u0633\u0631\u0648\u064a\u0633 \u0628\u06af\u064a\u0631\u064a\u062f. \u0628\u0631\u0627\u06cc \u0627\u064a\u0646\u06a9\u0627\u0631 \u06af\u0632\u064a\u0646\u0647 \u062a\u0645\u0627\u0633 \u062a\u0644\u0641\u0646\u06cc \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u064a\u062f", "\u0628\u0644\u0647", "\u062a\u0645\u0627\u0633 \u062a\u0644\u0641\u0646\u06cc", new DataService.DialogInterface() {
                            public void onDialogFinished(int result) {
                                if (result == 2) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("tel:" + DataService.supportCall));
                                    SearchCar.this.startActivity(intent);
                                }
                                SearchCar.this.finish();
                            }
                        });
                        return;
                    }
                    SearchCar.this.finish();
                } else if (this.resCode == 0) {
                    // Covers network or parse failure and the case where a request was already
                    // open.
                    if (SearchCar.this.isInside) {
                        DataService.showAlert(SearchCar.this, SearchCar.this.getResources().getString(R.string.serverErr), SearchCar.this.getResources().getString(R.string.serverErrFull), SearchCar.this.getResources().getString(R.string.yes), "", new DataService.DialogInterface() {
                            public void onDialogFinished(int result) {
                                SearchCar.this.finish();
                            }
                        });
                        return;
                    }
                    SearchCar.this.finish();
                } else {
                    // Any other code starts polling with the id from this reply.
                    DataService.svrID = Integer.parseInt(SearchCar.this.svrID);
                    SearchCar.this.startCheck();
                }
            } catch (Exception e3) {
            }
        }
    }

    /**
     * Background poll for the request in svrID; it ends on res 1, at the time limit set by cnt, or
     * when cancelled.
     */
    class LoadStatusAjanc extends AsyncTask<String, String, String> {
        String s = "";
        int resCode = 0;

        public LoadStatusAjanc() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... param) {
            this.resCode = 0;
            // SystemClock.sleep ignores interrupts, so cancel(true) from onStop does not cut a
            // sleep short; the loop checks isCancelled after it.
            SystemClock.sleep(5000);
            // Polls every 5 seconds, starting 5 seconds in, until cnt falls to 5 or the task is
            // cancelled. With cnt starting at 120 that gives about 23 checks.
            while (SearchCar.this.cnt > 5 && !isCancelled()) {
                try {
                    SearchCar.this.ip = "";
                    // Only the user id and request id are sent; the trip details were sent once
                    // with svr3.
                    this.s = DataService.post("svr3check", "id=" + DataService.idS + "&svrid=" + SearchCar.this.svrID, 0);
                    this.resCode = 0;
                    // A reply needs more than three characters and both braces to be parsed at
                    // all; otherwise the poll counts as no answer.
                    if (this.s.length() > 3 && this.s.contains("{") && this.s.contains("}")) {
                        try {
                            JSONObject res = new JSONObject(this.s.substring(this.s.indexOf("{"), this.s.lastIndexOf("}") + 1));
                            this.resCode = res.getInt("res");
                            if (this.resCode == 1) {
                                // Returns with s still holding this reply, which onPostExecute
                                // parses again for the driver.
                                return null;
                            }
                        } catch (Exception e) {
                            // Codes other than 1 and parse errors just lead to the next poll.
                            this.resCode = 0;
                        }
                    }
                } catch (Exception e2) {
                    // A failed post is treated as an empty reply and the loop goes on.
                    this.s = "";
                    this.resCode = 0;
                }
                SystemClock.sleep(5000);
            }
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The countdown stops whatever the outcome.
                SearchCar.this.stopTimer();
                // Only a final res of 1 counts as found; any other code left by the last poll goes
                // to goEnd.
                if (this.resCode == 1) {
                    try {
                        JSONObject res = new JSONObject(this.s.substring(this.s.indexOf("{"), this.s.lastIndexOf("}") + 1));
                        DataService.svrID = res.getInt("id");
                        JSONObject driverObj = res.getJSONObject("driver");
                        DataService.driverID = driverObj.getInt("ID");
                        DataService.AjancID = driverObj.getInt("AjancID");
                        DataService.driverCode = driverObj.getInt("Code");
                        DataService.driverCar = driverObj.getString("CarTyp");
                        DataService.driverColor = driverObj.getString("CarColor");
                        DataService.driverPelak = driverObj.getString("Pelak");
                        DataService.driverName = driverObj.getString("Name");
                        DataService.ajancName = driverObj.getString("AjancName");
                        DataService.ajancPhone = driverObj.getString("Phone");
                        DataService.driverMobile = driverObj.getString("Mobile");
                        DataService.ClientIP = driverObj.getString("IP");
                    } catch (Exception e) {
                    }
                    // As in LoadStatus's -4 branch, missing driver fields are skipped and the
                    // screen still finishes with RESULT_OK.
                    DataService.serviceStarted = true;
                    SearchCar.this.setResult(RESULT_OK);
                    SearchCar.this.finish();
                    return;
                }
                // Reached after the loop times out; cancellation instead calls onCancelled and
                // never gets here.
                SearchCar.this.goEnd();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Fire-and-forget post used for cancels. Its progress and result callbacks are empty, so the
     * reply is ignored.
     */
    class BackTask extends AsyncTask<Void, String, Void> {
        String sFile = "";
        String sParams = "";

        /**
         * file names the endpoint and params is the url-encoded body.
         */
        public BackTask(String file, String params) {
            this.sFile = file;
            this.sParams = params;
        }

        protected void onProgressUpdate(String... values) {
        }

        protected void onPostExecute(Void result) {
        }

        protected Void doInBackground(Void... arg0) {
            // With ip empty, the call goes through DataService.post by endpoint name.
            if (SearchCar.this.ip.length() == 0) {
                DataService.post(this.sFile, this.sParams, 0);
            } else {
                // Only the direct route adds the uu and pp values and posts straight to the host
                // in ip, with 60000 passed as the last argument.
                this.sParams += "&uu=" + DataService.uu + "&pp=" + DataService.pp;
                DataService.postOne("http://" + SearchCar.this.ip + "/mc/cu/" + this.sFile + ".php", this.sParams, 60000);
            }
            return null;
        }
    }
}
