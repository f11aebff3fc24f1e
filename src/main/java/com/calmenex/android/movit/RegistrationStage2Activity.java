/*
 * Second registration screen: it takes a PIN and, if the PIN is not empty and a connection exists,
 * shows a progress dialog and checks the PIN on a background task. The dialog is kept on the
 * shared application object so the task and onDestroy reach the same instance. On success the task
 * stores the returned user info and opens MovitActivity. On failure, or when Back is pressed, the
 * stored user info is replaced by a fresh one with registered state 0, stage 1 is reopened and
 * this screen finishes.
 */
package com.calmenex.android.movit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.calmenex.android.movit.model.UserInfo;
import com.calmenex.android.movit.tools.Communicator;

public class RegistrationStage2Activity extends Activity implements OnClickListener {

	final static String tag = "RegistrationStage2Activity";
	
	/**
	 * Holds this activity so the inner task and the back handler can build intents from it.
	 */
	Context myContext;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myContext = this;
        
        setContentView(R.layout.activity_registration_stage2);
        
        (findViewById(R.id.btnValidatePin)).setOnClickListener(this);
        final EditText pinCtrl = (EditText)findViewById(R.id.txtPin);
        pinCtrl.requestFocus();

        // Shows the keyboard on entry so the PIN can be typed straight into the focused field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	public void onClick(View v) {
		EditText pinCtrl = (EditText)findViewById(R.id.txtPin);
		// An empty PIN sends no request and instead shows a red error on the field, with the color
		// span covering the whole message.
		if (pinCtrl.getText().length() == 0) {
			String estring = "Pin is required";
			int ecolor = Color.RED;
			ForegroundColorSpan fgcspan = new ForegroundColorSpan(ecolor);
			SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
			ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
			pinCtrl.setError(ssbuilder);
		}
		else {
			MovitApplication dataModel = (MovitApplication)getApplicationContext();
			if (dataModel.isOnline()) {
	  			// The arguments make the dialog determinate and cancelable by the user;
	  			// onPostExecute later dismisses this stored instance.
	  			dataModel.pd = ProgressDialog.show(RegistrationStage2Activity.this, "Validating PIN ",
	  			     "Connecting to Server.", false, true);
	  			dataModel.pd.setOwnerActivity(RegistrationStage2Activity.this);
				PinValidateTask task = new PinValidateTask();
				// The PIN is passed as the only parameter, which doInBackground reads as
				// params[0].
				task.execute(pinCtrl.getText().toString());
			}
			else {
				Toast msg = Toast.makeText(getApplicationContext(), 
						  Html.fromHtml("<big><b>No Internet Connection detected.</b></big>"), 
						  Toast.LENGTH_LONG);
		  		msg.setGravity(Gravity.CENTER, 0, 0);
		  		msg.show();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back discards the partial registration: a new UserInfo in state 0 replaces the stored
		// one before stage 1 opens.
		UserInfo userInfo = new UserInfo();
		userInfo.setRegisteredState(0);
		MovitApplication dataModel = (MovitApplication)getApplicationContext();
		dataModel.setUserInfo(userInfo);
		Intent intent = new Intent(myContext, RegistrationStage1Activity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// A PIN task still running then finds its dialog already dismissed with this window.
		((MovitApplication) getApplicationContext()).dismissProgressOf(this);
		super.onDestroy();
	}

	private class PinValidateTask extends AsyncTask<String, Void, String > {
        String pin = "";

        /**
         * Runs off the UI thread; a null from httpPinValidation is the only failure signal and
         * maps to "error", while an empty string means success.
         */
        protected String doInBackground(String... params) {
        	String result = "";  
        	pin = params[0]; 
        	MovitApplication dataModel = (MovitApplication)getApplicationContext();
        	UserInfo userInfo = Communicator.httpPinValidation(myContext, pin);
        	if (userInfo != null) {
        		dataModel.setUserInfo(userInfo);
            }
        	else {
        		result = "error";
        	}
            return result;
        }
        
        protected void onPostExecute(String result) {
  			MovitApplication dataModel = (MovitApplication)getApplicationContext();
  			// Dismissed before branching so the dialog closes on both outcomes.
  			dataModel.pd.dismiss();
        	if (result.equals("error")) {
        		Toast msg = Toast.makeText(getApplicationContext(), 
        					Html.fromHtml("<big><b>PIN validation failed. Try again.</b></big>"), 
        					Toast.LENGTH_LONG);
        		msg.setGravity(Gravity.CENTER, 0, 0);
        		msg.show();
        		// Same reset as onBackPressed, so a failed PIN sends the user back to stage 1 with
        		// registration state 0.
        		UserInfo userInfo = new UserInfo();
        		userInfo.setRegisteredState(0);
        		dataModel.setUserInfo(userInfo);
        		Intent intent = new Intent(myContext, RegistrationStage1Activity.class);
        		startActivity(intent);
                finish();
            }
        	else {
            	Intent intent = new Intent(myContext, MovitActivity.class);
            	startActivity(intent);	
            	finish();
        	}
        }
	}

}
