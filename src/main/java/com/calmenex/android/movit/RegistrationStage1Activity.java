/*
 * Collects a first-time user's mobile number and email and requests a registration PIN. The number
 * field reformats itself through the application's formatNumber on each edit and shows the
 * detected country; it is prefilled from the SIM line number when one is available. On a button
 * click both fields are validated, and if the device is online a progress dialog is stored on the
 * application and PinRequestTask sends the digits-only phone, the email and the digitCode string
 * to the server. An empty reply marks the user as registration state 1, stores the number and
 * opens RegistrationStage2Activity; any other reply is shown as a toast. A tutorial screen is
 * started on top when this screen is created.
 */
package com.calmenex.android.movit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calmenex.android.movit.model.InternationalNumber;
import com.calmenex.android.movit.model.UserInfo;
import com.calmenex.android.movit.tools.Communicator;

/**
 * Registration Stage 1 Activity.<br />
 * This is required to register first time user in system.<br />
 * Ask for Mobile number and then PIN.<br />
 * 
 */
public class RegistrationStage1Activity extends Activity implements
		View.OnClickListener {
	static final String tag = "RegistrationStage1Activity";
	Context myContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Context
		myContext = this;

		setContentView(R.layout.activity_registration_stage1);

		// Version
		TextView vesrion = (TextView) findViewById(R.id.vesrion);
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			vesrion.setText("Version " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {

		}

		final EditText mobileNo = (EditText) findViewById(R.id.txtMobile);
		final TextView country = (TextView) findViewById(R.id.myNumberCountry);
		EditText email = (EditText) findViewById(R.id.txtEmail);
		findViewById(R.id.btnRequestPin).setOnClickListener(this);

		mobileNo.setText("");
		country.setText("");
		email.setText("");

		mobileNo.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Reformatting is skipped while the cursor is at position 0, as in an empty field.
				// After each rewrite the cursor is moved to the end of the formatted text.
				int startindex = mobileNo.getSelectionStart();
				if (startindex > 0) {
					String txt = mobileNo.getText().toString();

					MovitApplication dataModel = (MovitApplication) getApplicationContext();
					InternationalNumber intNum = dataModel.formatNumber(txt);
					mobileNo.setText(intNum.getPhoneNumber());
					mobileNo.setSelection(mobileNo.getText().length());
					country.setText(intNum.getCountryName());

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

		});

		TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The line number may be null or empty, in which case the fields stay blank.
		String mPhoneNumber = tMgr.getLine1Number();
		if ((mPhoneNumber != null) && (mPhoneNumber.length() > 0)) {

			MovitApplication dataModel = (MovitApplication) getApplicationContext();
			InternationalNumber intNum = dataModel
					.formatNumber(mPhoneNumber);
			mobileNo.setText(intNum.getPhoneNumber());
			mobileNo.setSelection(mobileNo.getText().length());
			country.setText(intNum.getCountryName());

		}

		mobileNo.requestFocus();
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		
		// Started at the end of onCreate, so the tutorial opens over the already prepared
		// registration form.
		Intent intent = new Intent(myContext, TutorialActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {

		EditText mobile = (EditText) findViewById(R.id.txtMobile);
		EditText email = (EditText) findViewById(R.id.txtEmail);
		// The number must be non-empty and start with '+'. For example, "+15551234567" passes and
		// "5551234567" shows the error.
		if ((mobile.getText().length() == 0)
				|| !mobile.getText().toString().startsWith("+")) {
			int ecolor = Color.RED;
			String estring = "Please enter a phone number in correct format\n+country code plus phone number.";
			ForegroundColorSpan fgcspan = new ForegroundColorSpan(ecolor);
			SpannableStringBuilder ssbuilder = new SpannableStringBuilder(
					estring);
			ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
			mobile.requestFocus();
			mobile.setError(ssbuilder);
		} else if ((email.getText().length() == 0)
				|| (email.getText().toString().indexOf("@") == -1)) {
			int ecolor = Color.RED;
			String estring = "Please enter valid email address.";
			ForegroundColorSpan fgcspan = new ForegroundColorSpan(ecolor);
			SpannableStringBuilder ssbuilder = new SpannableStringBuilder(
					estring);
			ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
			email.requestFocus();
			email.setError(ssbuilder);

		} else {
			MovitApplication dataModel = (MovitApplication) getApplicationContext();
			if (dataModel.isOnline()) {
				// The dialog is stored on the application so the PIN task can dismiss it; as its owner,
				// this screen dismisses it in onDestroy.
				dataModel.pd = ProgressDialog.show(this, "Requesting PIN ",
						"Connecting to Server.", false, true);
				dataModel.pd.setOwnerActivity(this);
				PinRequestTask task = new PinRequestTask();
				// passes phone number and email
				task.execute(new String[] { mobile.getText().toString(),
						email.getText().toString() });
			} else {
				Toast msg = Toast.makeText(getApplicationContext(), Html
						.fromHtml("<big><b>"
								+ "No Internet Connection detected."
								+ "</b></big>"), Toast.LENGTH_LONG);
				msg.setGravity(Gravity.CENTER, 0, 0);
				msg.show();
			}

		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onDestroy() {
		// A PIN task still running then finds its dialog already dismissed with this window.
		((MovitApplication) getApplicationContext()).dismissProgressOf(this);
		super.onDestroy();
	}

	/**
	 * This async task requests a PIN from the server while the progress
	 * dialog is shown.
	 */

	private class PinRequestTask extends AsyncTask<String, Void, String> {

		String phone = "";
		String email = "";

		@Override
		protected String doInBackground(String... params) {
			// Strips '+' and any formatting, so "+1 555-1234" is sent as "15551234".
			phone = params[0].replaceAll("[^0-9]+", "");
			email = params[1];

			String result = Communicator.httpPinRequest(RegistrationStage1Activity.this.getResources()
					.getString(R.string.digitCode), phone, email);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			MovitApplication dataModel = (MovitApplication) getApplicationContext();
			// The dialog is stored on the application and dismissed here whatever the result.
			dataModel.pd.dismiss();

			// An empty reply means the request succeeded; any other text is the server's error
			// message.
			if (result.equals("")) {
				// New User
				final UserInfo userInfo = new UserInfo();
				userInfo.setRegisteredState(1);
				dataModel.setUserInfo(userInfo);

				// Stores the digits-only phone, without the '+'.
				dataModel.setMyNumber(phone);
				Intent intent = new Intent(myContext, RegistrationStage2Activity.class);
				startActivity(intent);
				// Finishing this screen keeps Back from returning to it from stage 2.
				finish();
			} else {
				// Request Failed Wrong Information
				Toast msg = Toast
						.makeText(getApplicationContext(),
								Html.fromHtml("<big><b>" + result
										+ "</b></big>"), Toast.LENGTH_LONG);
				msg.setGravity(Gravity.CENTER, 0, 0);
				msg.show();
			}
		}

	}
}
