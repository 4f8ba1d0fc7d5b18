/*
 * Sets up a trip and shows its fare, keeping all trip state in static DataService fields that
 * other screens read and write. onCreate opens LoginActivity, and each onResume then routes by
 * that state: to point selection (Choose) while the origin or destination is missing, to
 * ServiceActivity or SearchCar once a service is running or requested, or else to the trip summary
 * via showSvr. calcShowPrice tries a static point-to-point table first, then a straight-line
 * estimate, then a Google Directions lookup in PosTask while a Timer flashes random fares.
 * Computed prices go through showPriceInUI, which adds surcharges, rounds, applies discount
 * display and stores DataService.finalPrice for reserveClick and okClick.
 */
package com.melrevio.BisimOnline;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CabStart extends AppCompatActivity {
	TextView fromT,toT,dollerT,titleT,moreMotorT;
	EditText adrE,weightE,valueE,offE;
	Button dest2B,hurryB,willBackB,minB;
	LinearLayout filtterL,filtterMotorL;
	ImageView mapI;
	/**
	 * Non-null only while the placeholder fare animation runs; priceClick reads it to ignore taps
	 * during a lookup.
	 */
	Timer timer;
	/**
	 * True between onResume and onPause.
	 */
	boolean isInside=false;
	/**
	 * When true, the next showSvr resets which filter panel is open; goSelectPos sets it for
	 * origin and destination picks.
	 */
	boolean itIsFirstTime=true;
	/**
	 * Counts returns to this screen without an origin: 0 goes to 1 silently, 1 shows a toast and
	 * goes to 2, and at 2 the app closes. Once an origin exists it is set to 1, so a later missing
	 * origin gets the toast straight away.
	 */
	int closeapp=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cab_start);
		// Settings are loaded before the "shAdded" flag is read on the next line.
		DataService.CheckSettings(this);
		DataService.supportCall = this.getResources().getString(R.string.supportphone);
		if(!DataService.settings.getBoolean("shAdded", false))DataService.addShortcut(getApplicationContext());
		MyLocation myLocation = new MyLocation();
		// Location lookup is started here so a position can be available by the time point
		// selection runs.
		myLocation.getLocation(this);		
		init();
		// Login runs with request code 1; onResume also runs meanwhile but returns early while
		// DataService.loggedIn is false.
		Intent intent = new Intent(CabStart.this, LoginActivity.class);
		startActivityForResult(intent, 1);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		isInside=false;
	}

	@Override
	public void onResume() {
		super.onResume();
		isInside=true;
		// The discount code field is cleared each time the screen comes back, so an old code is
		// not resent.
		offE.setText("");
		// Lets another screen ask for the whole app to close by setting this flag before
		// finishing.
		if(DataService.closeApp){
			DataService.closeTheApp(CabStart.this);
			return;
		}
		if (!DataService.loggedIn)
			return;
		
		if(DataService.fromLat==0){
			if(closeapp==2){
				DataService.closeTheApp(CabStart.this);
			}else if(closeapp==1){
				Toast t=Toast.makeText(this, "\u0628\u0631\u0627\u06cc \u062e\u0631\u0648\u062c \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u0631\u06af\u0634\u062a \u0631\u0627 \u0628\u0632\u0646\u064a\u062f", Toast.LENGTH_SHORT);
				t.show();
				closeapp++;				
			}else
				closeapp++;
			
			goSelectPos(1);
			return;
		}
		closeapp=1;
		// An empty destination address needs selection; an address of exactly "-" skips it, so the
		// summary can show with toLat 0 and no destination.
		if(DataService.toLat==0 && ((DataService.toAddress.trim().length()>1 || !DataService.toAddress.trim().contains("-")))){
			goSelectPos(2);
			return;
		}
		// A running service takes priority over a pending request (svrID>0), which reopens
		// SearchCar with code 2; only with neither is the summary shown.
		if(DataService.serviceStarted){
			Intent intent = new Intent(this, ServiceActivity.class);			
			startActivity(intent);
		}else if(DataService.svrID>0){
			Intent myIntent = new Intent(this, SearchCar.class);   
			startActivityForResult(myIntent, 2);
		}
		else showSvr();
	}

	 @Override
	    protected void onActivityResult( int RequestCode, int result, Intent b ) {
	        super.onActivityResult( RequestCode, result, b );
	        // Covers login (code 1) and search (code 2): a result of 1 while still logged out ends
	        // the app.
	        if( RequestCode < 24 && result == 1 ) {
	            if(!DataService.loggedIn)DataService.closeTheApp(CabStart.this);
	        } 
	        // A confirmed reservation wipes the whole trip, origin included, unlike goBack, and
	        // restarts at origin selection.
	        if(RequestCode == 24 && result == RESULT_OK){
	        	DataService.fromLat=0;	
	        	DataService.fromLng=0;
	        	DataService.toLat=0;
	        	DataService.toLng=0;
	        	DataService.to2Lat=0;
	        	DataService.to2Lng=0;
	        	DataService.svrID=0;
	        	DataService.toAddress="";
	        	DataService.fromAddress="";
	        	DataService.to2Address="";
	        	DataService.serviceStarted=false;
	        	DataService.driverID=0;
	        	DataService.minInc=-1;
	        	DataService.willBack=false;
	        	DataService.hurry=false;        	
	        	goSelectPos(1);   	
	        }
	 }

	@Override
	public boolean onKeyDown(int keyPressed, KeyEvent kEvent) {
	    // Back first closes whichever filter panel is open; only with none open does it ask to
	    // restart the trip.
	    if (keyPressed == KeyEvent.KEYCODE_BACK) {
	        if(filtterL.getVisibility()==View.VISIBLE)filtterL.setVisibility(View.GONE);
	        else if(filtterMotorL.getVisibility()==View.VISIBLE)filtterMotorL.setVisibility(View.GONE);
	        else
	        	goBack();
	        return true;
	    }
	    return super.onKeyDown(keyPressed, kEvent);
	 }
	
	final Handler myHandler = new Handler();
	
	// shows random fares while the route price is being fetched
	final Runnable myRunnable = new Runnable() {
		public void run() {
			// Placeholder fare between 10000 and 100000 in steps of 10000.
			int ran=(new Random()).nextInt(10)+1;			
			dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: "+String.valueOf(ran*10000));
			cnt++;
			// At 200 ms per tick this gives up after 51 ticks, about 10 s. finalPrice is zeroed
			// when calcShowPrice starts, so a positive value here means a price was computed
			// since.
			if(cnt>50){
				stopTimer();
				if(DataService.finalPrice>0)dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: "+String.valueOf(Math.round(DataService.finalPrice))+" "+DataService.moneyStr);
				else dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: \u0639\u062f\u0645 \u0627\u062a\u0635\u0627\u0644 - \u0644\u0645\u0633 \u06a9\u0646\u064a\u062f");
			}
		}
	};
	
	/**
	 * Type 1 picks the origin, 2 the destination and 3 the second destination, matching which
	 * coordinate is zero at each call. Picking a second destination keeps the current panel state.
	 */
	protected void goSelectPos(int type){
		if(type<3)itIsFirstTime=true;
		Bundle bn=new Bundle();
		bn.putInt("type", type);
		Intent myIntent = new Intent(this, Choose.class);
		myIntent.putExtras(bn);
    	startActivity(myIntent);
	}
	
	public void backClick(View v) {
		goBack();
	}

	protected void goBack() {
		DataService.showAlert(this, "\u0634\u0631\u0648\u0639 \u0645\u062c\u062f\u062f", "\u0628\u0627 \u0627\u064a\u0646\u06a9\u0627\u0631 \u0645\u0642\u0635\u062f \u062a\u0639\u064a\u064a\u0646 \u0634\u062f\u0647 \u060c \u062d\u0630\u0641 \u0634\u062f\u0647 \u0648 \u0627\u0632 \u0627\u0628\u062a\u062f\u0627 \u0628\u0627\u06cc\u062f \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u0648\u062f. \u0645\u0637\u0645\u0626\u0646 \u0628\u0647 \u0628\u0631\u06af\u0634\u062a \u0647\u0633\u062a\u064a\u062f\u061f", "\u0628\u0644\u0647", "\u0627\u0646\u0635\u0631\u0627\u0641", new DataService.DialogInterface(){
			@Override
        	public void onDialogFinished(int ret){
        		// Keeps the origin but clears both destinations and every request option, then
        		// reopens destination selection.
        		if(ret==1){
        			DataService.toLat=0;
        			DataService.toLng=0;
        			DataService.to2Lat=0;
        			DataService.to2Lng=0;
        			DataService.svrID=0;
        			DataService.toAddress="";
        			DataService.to2Address="";
        			DataService.serviceStarted=false;
        			DataService.driverID=0;
        			DataService.minInc=-1;
        			DataService.willBack=false;
        			DataService.hurry=false;        	
        			goSelectPos(2);  			
        		}
        	}
		});
	}
	
	protected void calcShowPrice(){
		// Zeroed first so a stale fare cannot be reserved while a new one is computed.
		DataService.finalPrice=0;
		if(DataService.toLat==0){
			dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: \u0628\u0631\u0627\u0628\u0631 \u062a\u0639\u0631\u0641\u0647");
			return;
		}		
		// A second destination address of exactly "-" gets the same tariff text as a missing
		// destination.
		if(DataService.to2Address.trim().length()==1 && DataService.to2Address.trim().contains("-")){
			dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: \u0628\u0631\u0627\u0628\u0631 \u062a\u0639\u0631\u0641\u0647");
			return;
		}
		boolean isOk=false;
		//calc static path
		if(DataService.isStaticPoints){
            int p1=findNear(DataService.fromLat, DataService.fromLng);
            // findNear returns 0 when no static point lies within 8 km, which ends the static
            // path.
            if(p1>0){
            	int p2=-1;
            	Location locFrom=new Location("gps");
        		locFrom.setLatitude(DataService.fromLat);
        		locFrom.setLongitude(DataService.fromLng);
        		Location locTo=new Location("gps");
        		locTo.setLatitude(DataService.toLat);
        		locTo.setLongitude(DataService.toLng);
            	// Origin and destination under 1 m apart share a point, so getStaticPrice looks up
            	// the pair (p1,p1).
            	if(locFrom.distanceTo(locTo)<1)p2=p1;
            	else p2=findNear(DataService.toLat, DataService.toLng);
            	if(p2>0){
            		int p3=-1;
                	if(DataService.to2Lat!=0)p3=findNear(DataService.to2Lat, DataService.to2Lng);
                	// p3 stays -1 with no second destination; 0 means a second destination with no
                	// nearby point, which drops the static path entirely.
                	if(p3!=0){
	                	double price=getStaticPrice(p1, p2);
	                	if(price>0){
	                		// The second leg is priced from the destination point to the second
	                		// destination point and added.
	                		if(p3>0)price=price+getStaticPrice(p2,p3);
	                		showPriceInUI(price,-1);
	                		isOk=true;
	                	}            		
                	}
            	}
            }
		}
		//end - static path
		if(!isOk){
			if(DataService.directCalc){
				Location locFrom=new Location("gps");
        		locFrom.setLatitude(DataService.fromLat);
        		locFrom.setLongitude(DataService.fromLng);
        		Location locTo=new Location("gps");
        		locTo.setLatitude(DataService.toLat);
        		locTo.setLongitude(DataService.toLng);
        	    double d=locFrom.distanceTo(locTo);
        	    double d2=0;
        		if(DataService.to2Lat!=0){
        			Location locTo2=new Location("gps");
        			locTo2.setLatitude(DataService.to2Lat);
        			locTo2.setLongitude(DataService.to2Lng);
        			d2=locTo.distanceTo(locTo2);
        		}
        		d=d/1000;
        		d2=d2/1000;
        		Double min,min2;
        		// Time is taken as 48 per km, in the unit calcPrice divides by 60 (seconds, as
        		// Directions durations are). 10 km gives 480, i.e. 75 km/h.
        		min=d*4/5*60;
        		min2=d2*4/5*60;
        		showPrice(d, min, d2, min2);        		
        	}
        	else{
        		// The placeholder starts before the lookup so the fare field changes at once; the
        		// task's onPostExecute stops it.
        		startTimer();
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    			    PosTask t=new PosTask();
    			    // From Honeycomb on, this runs in the thread pool rather than the serial
    			    // executor.
    			    t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    			} else {
    			    PosTask t=new PosTask();
    			    t.execute();
    			}
        	}
		}		
	}
	
	public void priceClick(View v) {
		// Taps during a lookup are ignored; afterwards a tap retries, as the timeout text invites.
		if(timer!=null)return;
		calcShowPrice();
	}
	
	
	protected void showSvr(){
		// Fare computation starts first, so a directions lookup runs while the rest of the summary
		// fills in.
		calcShowPrice();
		fromT.setText("\u0645\u0628\u062f\u0627\u0621: "+DataService.fromAddress);
		if(DataService.toAddress.isEmpty()){
			toT.setText("\u0645\u0642\u0635\u062f: \u062f\u0631 \u0627\u062e\u062a\u064a\u0627\u0631");
		}
		else toT.setText("\u0645\u0642\u0635\u062f: "+DataService.toAddress);
		// These setText calls also fire the text watchers from init, which write the same values
		// back into DataService.
		adrE.setText(DataService.fromAddress);
		weightE.setText(DataService.weight);
		valueE.setText(DataService.value);
		if(DataService.to2Lat==0)dest2B.setText("\u0645\u0642\u0635\u062f \u062f\u0648\u0645 : \u062a\u0639\u064a\u064a\u0646 \u0646\u0634\u062f\u0647");
		else dest2B.setText("\u0645\u0642\u0635\u062f \u062f\u0648\u0645 : \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f\u0647");
		if(DataService.willBack)willBackB.setText("\u0631\u0641\u062a \u0648 \u0628\u0631\u06af\u0634\u062a");
		else willBackB.setText("\u0628\u062f\u0648\u0646 \u0628\u0631\u06af\u0634\u062a");
		if(DataService.hurry)hurryB.setText("\u0639\u062c\u0644\u0647 \u062f\u0627\u0631\u0645");
		else hurryB.setText("\u0639\u062c\u0644\u0647 \u0646\u062f\u0627\u0631\u0645");
		
		
		// minInc indexes minNames; -1 means no stop was chosen.
		if(DataService.minInc==-1)minB.setText("\u0628\u062f\u0648\u0646 \u062a\u0648\u0642\u0641");
		else minB.setText(DataService.minNames[DataService.minInc]+" \u062f\u0642\u064a\u0642\u0647 \u062a\u0648\u0642\u0641");
		
		if(DataService.svrBm!=null)mapI.setImageBitmap(DataService.svrBm);
		else{
			// The route image may still be loading: this polls every 500 ms for up to 30 s and
			// stops at the first bitmap.
			CountDownTimer t=new CountDownTimer(30000, 500) {
			     public void onTick(long millisUntilFinished) {
			    	 if(DataService.svrBm!=null){
				    	 mapI.setImageBitmap(DataService.svrBm);
				    	 cancel();
			    	 }
			     }
			     
			     public void onFinish() {
			    	 
			     }
			  }.start();
		}
		
		if(itIsFirstTime){
			itIsFirstTime=false;
			// Car types 3 and 7 open the motor panel on first display; others start with both
			// panels closed.
			if(DataService.carType==3 || DataService.carType==7){
				filtterMotorL.setVisibility(View.VISIBLE);
				filtterL.setVisibility(View.GONE);
			}else{
				filtterMotorL.setVisibility(View.GONE);
				filtterL.setVisibility(View.GONE);
			}
		}
		
		// Types 3, 4, 5 and 7 get the extra details link, titled differently for 3 and 7; other
		// types also lose the motor panel.
		if(DataService.carType==3 || DataService.carType==4 || DataService.carType==5 || DataService.carType==7){
			moreMotorT.setVisibility(View.VISIBLE);
			if(DataService.carType==3 || DataService.carType==7)moreMotorT.setText("\u0645\u0634\u062e\u0635\u0627\u062a \u06a9\u0627\u0644\u0627");
			else moreMotorT.setText("\u0645\u0634\u062e\u0635\u0627\u062a \u0628\u0627\u0631");
		}else{
			filtterMotorL.setVisibility(View.GONE);
			moreMotorT.setVisibility(View.GONE);
		}
	}
	
	public void reserveClick(View v) {
		// A finalPrice of -1 blocks reservation with an alert.
		if(DataService.finalPrice==-1){
    		DataService.showAlert(this, "\u062e\u0627\u0631\u062c \u0627\u0632 \u0645\u062d\u062f\u0648\u062f\u0647", "\u0645\u062a\u0627\u0633\u0641\u0627\u0646\u0647 \u062f\u0631 \u0645\u062d\u062f\u0648\u062f\u0647 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f\u0647 \u0627\u0645\u06a9\u0627\u0646 \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u06cc \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f", "\u0628\u0644\u0647", "", null);
    		return;
    	}
		// The fare is handed to Reserve as text; its RESULT_OK under code 24 resets the trip in
		// onActivityResult.
		DataService.myFinalPrice=String.valueOf(DataService.finalPrice);
		
        Intent myIntent = new Intent(this, Reserve.class);
    	startActivityForResult(myIntent, 24);
	}
	
	public void okClick(View v) {
		if(DataService.finalPrice==-1){
    		DataService.showAlert(this, "\u062e\u0627\u0631\u062c \u0627\u0632 \u0645\u062d\u062f\u0648\u062f\u0647", "\u0645\u062a\u0627\u0633\u0641\u0627\u0646\u0647 \u062f\u0631 \u0645\u062d\u062f\u0648\u062f\u0647 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f\u0647 \u0627\u0645\u06a9\u0627\u0646 \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u06cc \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f", "\u0628\u0644\u0647", "", null);
    		return;
    	}
	
        DataService.myFinalPrice=String.valueOf(DataService.finalPrice);
     
		DataService.showAlert(this, "\u0627\u0631\u0633\u0627\u0644 \u0628\u0647 \u0631\u0627\u0646\u0646\u062f\u0647", "\u0646\u0632\u062f\u064a\u06a9\u062a\u0631\u064a\u0646 \u0631\u0627\u0646\u0646\u062f\u0647 \u0628\u0631\u0627\u06cc \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u064a \u0634\u0645\u0627 \u0627\u0639\u0632\u0627\u0645 \u0645\u06cc \u0634\u0648\u062f. \u0627\u0646\u062c\u0627\u0645 \u0634\u0648\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new DataService.DialogInterface(){
        	@Override
        	public void onDialogFinished(int ret){
        		if(ret==1){
        			try{
        				// Blank input gives code 0, and the catch also turns non-numeric input
        				// into 0, so the request never fails on this field.
        				if(offE.getText().toString().trim().length()<1 || offE.getText().toString().length()==0)DataService.offCode=0;
        				else DataService.offCode=Integer.parseInt(offE.getText().toString());
        			}catch(Exception e){
        				DataService.offCode=0;
        			}
        			Intent myIntent = new Intent(CabStart.this, SearchCar.class);   
        			// Code 2 matches the SearchCar launch in onResume, so onActivityResult treats
        			// both alike.
        			startActivityForResult(myIntent, 2);
        		}
        	}
        });
	}
	
	public void dest2Click(View v) {
		// With no second destination this opens its selection; otherwise the dialog confirms
		// removal and reprices.
		if(DataService.to2Lat==0)goSelectPos(3);
		else{
			 DataService.showAlert(this, "\u062d\u0630\u0641 \u0645\u0642\u0635\u062f \u062f\u0648\u0645", "\u0645\u0642\u0635\u062f \u062f\u0648\u0645 \u062d\u0630\u0641 \u0634\u0648\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new DataService.DialogInterface(){
	        	@Override
	        	public void onDialogFinished(int ret){
	        		if(ret==1){
	        			DataService.to2Lat=0;
	        			DataService.to2Lng=0;
	        			DataService.to2Address="";
	        			dest2B.setText("\u0645\u0642\u0635\u062f \u062f\u0648\u0645 : \u062a\u0639\u064a\u064a\u0646 \u0646\u0634\u062f\u0647");
	        			calcShowPrice();
	        		}
	        	}
			 });
		}
		calcShowPrice();
	}
	
	public void willBackClick(View v) {
		
		// Toggling the return trip changes the backInc surcharge in showPriceInUI, so the fare is
		// recomputed.
		DataService.willBack=!DataService.willBack;
		if(DataService.willBack)willBackB.setText("\u0631\u0641\u062a \u0648 \u0628\u0631\u06af\u0634\u062a");
		else willBackB.setText("\u0628\u062f\u0648\u0646 \u0628\u0631\u06af\u0634\u062a");
		calcShowPrice();
	}
	
	public void hurryClick(View v) {
		
		// Toggling hurry changes the hurryInc surcharge, so the fare is recomputed.
		DataService.hurry=!DataService.hurry;
		if(DataService.hurry)hurryB.setText("\u0639\u062c\u0644\u0647 \u062f\u0627\u0631\u0645");
		else hurryB.setText("\u0639\u062c\u0644\u0647 \u0646\u062f\u0627\u0631\u0645");
		calcShowPrice();
	}
	
	public void minClick(View b) {
		PopupMenu popup = new PopupMenu(this, minB);
		popup.getMenuInflater().inflate(R.menu.min_menu,  popup.getMenu());
		// Item 0 keeps its own title; items 1 and up take minNames[i-1] when that entry exists.
		for(int i=1;i<popup.getMenu().size();i++){
			if(DataService.minNames.length>=i)popup.getMenu().getItem(i).setTitle(DataService.minNames[i-1]+" \u062f\u0642\u064a\u0642\u0647");
		}
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {				
				// getMinIndex gives -1 for the no-stop item, which showPriceInUI reads as no stop
				// fee.
				DataService.minInc=getMinIndex(item.getItemId());
				if(item.getItemId()==R.id.noStop)minB.setText(item.getTitle());
				else minB.setText(item.getTitle()+" \u062a\u0648\u0642\u0641");
				calcShowPrice();
                return false;
            }            
        });	
		popup.show();
	}
	
	public void moreClick(View v) {
		// The two panels are exclusive: opening one closes the other.
		if(filtterL.getVisibility()==View.VISIBLE)filtterL.setVisibility(View.GONE);
		else{
			filtterMotorL.setVisibility(View.GONE);
			filtterL.setVisibility(View.VISIBLE);
			filtterL.bringToFront();
		}
	}
	public void moreMotorClick(View v) {
		if(filtterMotorL.getVisibility()==View.VISIBLE)filtterMotorL.setVisibility(View.GONE);
		else{
			filtterL.setVisibility(View.GONE);
			filtterMotorL.setVisibility(View.VISIBLE);			
		}
	}

	private void init(){
		fromT=(TextView) findViewById(R.id.fromT);
		toT=(TextView) findViewById(R.id.toT);
		dollerT=(TextView) findViewById(R.id.dollerT);
		titleT=(TextView) findViewById(R.id.titleT);
		moreMotorT=(TextView) findViewById(R.id.moreMotorT);
		
		dest2B=(Button) findViewById(R.id.dest2B);
		hurryB=(Button) findViewById(R.id.hurryB);
		willBackB=(Button) findViewById(R.id.willBackB);
		minB=(Button) findViewById(R.id.minB);
		
		filtterL=(LinearLayout) findViewById(R.id.filtterL);
		filtterMotorL=(LinearLayout) findViewById(R.id.filtterMotorL);
		
		mapI=(ImageView) findViewById(R.id.mapI);
				
		adrE=(EditText) findViewById(R.id.adrE);
		weightE=(EditText) findViewById(R.id.weightE);
		valueE=(EditText) findViewById(R.id.valueE);
		offE=(EditText) findViewById(R.id.offE);
		
		fromT.setTypeface(DataService.Yekan);
		toT.setTypeface(DataService.Yekan);
		dollerT.setTypeface(DataService.Yekan);
		titleT.setTypeface(DataService.Titr);
		minB.setTypeface(DataService.Yekan);
		
		dest2B.setTypeface(DataService.Yekan);
		hurryB.setTypeface(DataService.Yekan);
		willBackB.setTypeface(DataService.Yekan);
		offE.setTypeface(DataService.Yekan);

		((TextView) findViewById(R.id.moreT)).setTypeface(DataService.Titr);		
		((Button) findViewById(R.id.okB)).setTypeface(DataService.Titr);
		
		// Each watcher copies the field into DataService on every change, so other screens see
		// edits without a save step.
		this.adrE.addTextChangedListener(new TextWatcher(){
	        public void afterTextChanged(Editable s){
	        	DataService.fromAddress=s.toString();
	        }
	        public void beforeTextChanged(CharSequence s, int start, int count, int after){}
	        public void onTextChanged(CharSequence s, int start, int before, int count){}
	    });
		this.weightE.addTextChangedListener(new TextWatcher(){
	        public void afterTextChanged(Editable s){
	        	DataService.weight=s.toString();
	        }
	        public void beforeTextChanged(CharSequence s, int start, int count, int after){}
	        public void onTextChanged(CharSequence s, int start, int before, int count){}
	    });
		this.valueE.addTextChangedListener(new TextWatcher(){
	        public void afterTextChanged(Editable s){
	        	DataService.value=s.toString();
	        }
	        public void beforeTextChanged(CharSequence s, int start, int count, int after){}
	        public void onTextChanged(CharSequence s, int start, int before, int count){}
	    });
	}
	
	int cnt=0;
	public void startTimer(){
		// A placeholder timer still running from an earlier request is stopped first.
		stopTimer();
		// The TimerTask runs on the timer's thread, so UpdateGUI posts to myHandler, created with
		// the activity, to touch views.
		timer = new Timer();
		cnt=0;
		// First tick is immediate, then every 200 ms; cnt restarts so each lookup gets its full 51
		// ticks.
		timer.schedule(new TimerTask() {			
			@Override
			public void run() {
			   UpdateGUI();				
			}
		}, 0, 200);
	}
	
	public void stopTimer(){
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Ticks the timer has already posted would write a placeholder over the fare shown now.
		myHandler.removeCallbacks(myRunnable);
	}
	
	private void UpdateGUI() {
	   myHandler.post(myRunnable);
	}
	
	public void showPrice(double d1,double min1,double d2,double min2){
		double price=0;
		// With dest2IsNew each leg is priced alone, paying the start price twice; otherwise both
		// legs are priced as one trip.
		if(d2>0){
			if(DataService.dest2IsNew){
				price=calcPrice(d1, min1)+calcPrice(d2, min2);
			}
			else{
				price=calcPrice(d1+d2,min1+min2);
			}
		}else price=calcPrice(d1, min1);
		// 0 comes from a calcPrice failure or missing tariff, and shows the tariff text instead of
		// a number.
		if(price==0)dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: \u0637\u0628\u0642 \u062a\u0639\u0631\u0641\u0647");
		else showPriceInUI(price,-1);
	}
	
	public double calcPrice(double km,double min){
		int id=0;
		double price=0;
		try{
    		// A carType not in carTypIds leaves id at 0, so the first type's tariff is used.
    		for(int i=0;i<DataService.carTypIds.length;i++){
    			if(DataService.carType==DataService.carTypIds[i]){
    				id=i;
    				break;
    			}    			
    		}
    		// A totalPrice entry longer than 3 characters switches this type to the banded table
    		// in calcTotalPrice.
    		if(DataService.totalPrice[id].length()>3)price=calcTotalPrice(km,DataService.totalPrice[id],id);
    		else{
	    		double perKM=DataService.carTypKmPrice[id];
	    		// Past carTypExtraKM the extra rate replaces the base rate for all chargeable km,
	    		// not just the km beyond it.
	    		if(km>=DataService.carTypExtraKM[id])perKM=DataService.carTypExtraKMPrice[id];
	    		// Example: start 10000, minKM 2, kmPrice 3000, km 5, min 600, minPrice 100 gives
	    		// 10000+3*3000+600*100/60 = 20000.
	    		if(km-DataService.carTypMinKM[id]>0)price=DataService.carTypStartPrice[id]+((km-DataService.carTypMinKM[id])*perKM)+(min*DataService.carTypMinPrice[id]/60);
	    		else price=DataService.carTypStartPrice[id]+(min*DataService.carTypMinPrice[id]/60);
    		}
    	}catch(Exception e){
    		price=0;
    	}
    	return price;
	}
	
	// bill format: "-km:price-km:price-..."; returns the price of the first range covering km
	public double calcTotalPrice(double km,String bill,int id){
		int ind1 = bill.indexOf(':', 0);
	    int ind2 = bill.indexOf('-', 0);
	    
	    // Each pass needs a '-' before the next ':'. Trace with "-5:20000-10:35000-" and km 7: 7
	    // exceeds 5, so the indices move to "10", and 7<=10 returns "35000".
	    while ((ind1 != -1) && (ind2 != -1) && (ind2 < ind1))
	    {
	    	String fromKmStr = bill.substring(ind2 + 1, ind1);
	    	Double fromKm;
	        try
	        {
	            fromKm = Double.parseDouble(fromKmStr);
	        }
	        catch (Exception e)
	        {
	        	return 0;
	        }	        
	    	if (km <= fromKm)
	    	{
	    		String strPrice = "";	    		
	    		ind1++;
	    		ind2 = bill.indexOf('-', ind1);
	    		// A band price must be followed by '-', so a bill without a trailing '-' prices
	    		// its last band as 0.
	    		if (ind2 != -1)
	    		{
	    			strPrice = bill.substring(ind1, ind2);
	    			return Double.parseDouble(strPrice);
	    		}
	    		else
	    		{
	    			return 0;
	    		}
	    	}
	    	else
	    	{
	    		ind1++;
	    		ind2 = bill.indexOf('-', ind1);
	    		ind1 = bill.indexOf(':', ind1 );
	    	}
	    }
	    // km above every band threshold also gives 0.
	    return 0;
	}
	
	public void showPriceInUI(double price,int id){
		try{
			if(id==-1){
				id=0;
	    		for(int i=0;i<DataService.carTypIds.length;i++){
	    			if(DataService.carType==DataService.carTypIds[i]){
	    				id=i;
	    				break;
	    			}
	    		}
    		}
			// Order matters. The return-trip and hurry percentages multiply, the stop fee is
			// added, and only then is the total rounded to a multiple of roundCnt.
			if(DataService.willBack)price=price*(1+DataService.carTypBackInc[id]/100.0);
			if(DataService.hurry)price=price*(1+DataService.hurryInc/100.0);		
			if(DataService.minInc>-1)price=price+DataService.minPrices[DataService.minInc];
			
			// Example: roundcnt 100 with isrial gives 1000, so 23456 becomes 23000.
			int roundCnt=DataService.roundcnt;
			if(DataService.isrial)roundCnt=roundCnt*10;
			if(DataService.isothercurency)roundCnt=1;
			DataService.finalPrice=Math.round(price/roundCnt)*roundCnt;
			if(DataService.carTypNightInc[id]>0){
				int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				// The window can cross midnight: start 22 and end 6 match hours 22, 23 and 0 to 5.
				if(hour>=DataService.carTypNightStart[id] || hour<DataService.carTypNightEnd[id]){
					// The night rate applies to the unrounded surcharged price, and finalPrice is
					// rounded again.
					price=price*(1+DataService.carTypNightInc[id]/100.0);
					DataService.finalPrice=Math.round(price/roundCnt)*roundCnt;
				}
			}
			if(DataService.roundto500){
				String rounded=String.valueOf((int)DataService.finalPrice);
				// di is the index of the digit where roundCnt's digits begin: "123700" with
				// roundCnt 100 gives 6-3 = 3, the '7'.
				int di=rounded.length()-String.valueOf(roundCnt).length();
				// Only touches numbers that have at least one digit before the rounded one and
				// more than two after it. Other values keep the plain multiple-of-roundCnt result.
				if(di<rounded.length()-2 && di>0){
					int change=Character.getNumericValue(rounded.charAt(di));
					// Rounds the digit where roundCnt's digits begin to 0, 5 or up to the next
					// ten. With roundCnt 100, 123700 becomes 124000 (7 or more carries), 123400
					// becomes 123500, and 123200 becomes 123000.
					rounded=(change>=7) ? String.valueOf(Integer.parseInt(rounded.substring(0, di))+1)+'0'+rounded.substring(di+1) : (change<=2) ? rounded.substring(0, di)+'0'+rounded.substring(di+1) : (rounded.substring(0, di)+'5'+rounded.substring(di+1));
					DataService.finalPrice=Integer.parseInt(rounded);
				}
			}
			if(DataService.lyoff>0){
				// price before the discount, shown next to the discounted final price
				double fullPrice=DataService.finalPrice/(1-DataService.lyoff/100.0);
				fullPrice=Math.round(fullPrice/roundCnt)*roundCnt;
				dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: "+String.valueOf(Math.round(fullPrice))+" "+DataService.moneyStr+'\n'+String.valueOf(Math.round(DataService.lyoff))+" \u062f\u0631\u0635\u062f \u062a\u062e\u0641\u064a\u0641: "+String.valueOf(Math.round(DataService.finalPrice))+" "+DataService.moneyStr);
			}else dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: "+String.valueOf(Math.round(DataService.finalPrice))+" "+DataService.moneyStr);
		}catch(Exception e){
			// Any failure, such as an index out of range in the tariff arrays, shows the tariff
			// text and leaves finalPrice as set so far.
			dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: \u0637\u0628\u0642 \u062a\u0639\u0631\u0641\u0647");
		}
	}
	
	public int getMinIndex(int itemID){
		switch (itemID) {
		case R.id.Stop10:
			return 0;
		case R.id.Stop20:
			return 1;
		case R.id.Stop40:
			return 2;
		case R.id.Stop60:
			return 3;		
		// The no-stop item and anything unlisted map to -1.
		default:
			return -1;
		}
	}
	
	// returns the id (stored in the speed field) of the nearest static point within 8 km, or 0
	public int findNear(double lat,double lng){
		int ret=0;
		double minDis=8000;
		Location loc=new Location("gps");
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		for(int i=0;i<DataService.ourpointLocs.size();i++){
			// Strict less-than keeps the first of equally near points, and minDis shrinks so the
			// last match is the nearest.
			if(loc.distanceTo(DataService.ourpointLocs.get(i))<minDis){
				ret=Math.round(DataService.ourpointLocs.get(i).getSpeed());
				minDis=loc.distanceTo(DataService.ourpointLocs.get(i));
			}
		}
		return ret;
	}
	
	public double getStaticPrice(int l1,int l2){
		int l3=0;
		// Ids are swapped so the smaller comes first; each pair is stored once as "[low-high]".
		if(l1>l2){
			l3=l1;
			l1=l2;
			l2=l3;
		}
		// prices holds one string per car type, indexed by carType-1.
		if(DataService.carType>DataService.prices.size())return 0;
		String str=DataService.prices.get(DataService.carType-1);
		// The closing ']' in the key stops "[1-2]" from matching "[1-23]".
		int n1=str.indexOf("["+String.valueOf(l1)+"-"+String.valueOf(l2)+"]");
		if(n1==-1)return 0;
		n1++;
		// The price is the text from after ']' to the next '[' or the end: in
		// "[1-2]15000[2-5]9000", pair 1,2 gives "15000".
		int start=str.indexOf(']',n1)+1;
		n1=str.indexOf('[',start);
		if(n1==-1)n1=str.length();
		try{
			return Double.valueOf(str.substring(start, n1));
		}catch(Exception e){
			return 0;
		}		
	}
	

    class PosTask extends AsyncTask<Void, String, Void> 
	{
	   ArrayList<String> params = new ArrayList<String>();
	   String response="",response2="";
	   public PosTask()
		{
		   response="";
		   response2="";
		}
		@Override
		protected Void doInBackground(Void... params) {
			// The first leg goes from origin to destination; the second leg below starts at the
			// destination.
			response = DataService.postOne("https://maps.googleapis.com/maps/api/directions/json?origin="+String.valueOf(DataService.fromLat)+","+String.valueOf(DataService.fromLng)+"&destination="+String.valueOf(DataService.toLat)+","+String.valueOf(DataService.toLng)+"&sensor=false","",0);
			if(DataService.to2Lat!=0){
				response2=DataService.postOne("https://maps.googleapis.com/maps/api/directions/json?origin="+String.valueOf(DataService.toLat)+","+String.valueOf(DataService.toLng)+"&destination="+String.valueOf(DataService.to2Lat)+","+String.valueOf(DataService.to2Lng)+"&sensor=false","",0);
				// A failed second leg blanks the first response too, so the fare fails rather than
				// pricing one leg.
				if(response2.length()==0)response="";
			}
			return null;
		}


		@Override
		protected void onProgressUpdate(String... data) {
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// Runs on the main thread; stopping here also removes queued placeholder ticks before
			// the real fare is written.
			stopTimer();
			//calc price
			if(response.length()>1 && response.contains("{") && response.contains("}")){
				try{
					double min1,min2,dis1,dis2;
					JSONObject jsonRoot;				
					// Only the text between the first '{' and the last '}' is parsed, so
					// surrounding text in the response is dropped.
					jsonRoot = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}")+1));
					
					// pick the shortest of the returned routes
					int shortestIndex=0;
					// Routes are compared by the sum of their legs' distances, but only the chosen
					// route's first leg is used below.
					if(jsonRoot.getJSONArray("routes").length()>1){
						double minValue=999999999;
						for(int i=0;i<jsonRoot.getJSONArray("routes").length();i++){
							double sum=0;
							for(int j2=0;j2<jsonRoot.getJSONArray("routes").getJSONObject(i).getJSONArray("legs").length();j2++){
								sum+=jsonRoot.getJSONArray("routes").getJSONObject(i).getJSONArray("legs").getJSONObject(j2).getJSONObject("distance").getDouble("value");
							}
							if(sum<minValue){
								shortestIndex=i;
								minValue=sum;
							}
						}
					}
					jsonRoot=jsonRoot.getJSONArray("routes").getJSONObject(shortestIndex).getJSONArray("legs").getJSONObject(0);

					dis1 = jsonRoot.getJSONObject("distance").getInt("value");
					// The duration is in seconds, passed as the min argument that calcPrice
					// divides by 60.
					min1 = jsonRoot.getJSONObject("duration").getInt("value");
					dis1=dis1/1000;
					if(response2.length()>0){
						// The second response is parsed whole and always takes its first route.
						jsonRoot = new JSONObject(response2);
						jsonRoot = jsonRoot.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0);
						dis2 = jsonRoot.getJSONObject("distance").getInt("value");
						min2 = jsonRoot.getJSONObject("duration").getInt("value");
						dis2=dis2/1000;
					}
					else{
						dis2=0;
						min2=0;
					}

					showPrice(dis1, min1, dis2, min2);
				}
				catch(Exception e){
					dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: \u0637\u0628\u0642 \u062a\u0639\u0631\u0641\u0647");
				}
			}
			else{
				dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: \u0637\u0628\u0642 \u062a\u0639\u0631\u0641\u0647");
			}
			//end- calc price
		}
		
	}
	
}
