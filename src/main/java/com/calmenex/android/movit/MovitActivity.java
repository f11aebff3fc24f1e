/*
 * Main screen where the user types an overseas number on a dial pad, arms or disarms forwarding,
 * toggles DND, and watches the balance and ad earnings. onCreate wires the views from the stored
 * state in MovitApplication. It fetches the balance and the ad rate on background tasks, registers
 * a receiver for missed-call counts, and after one second starts a banner cycle. The cycle
 * alternates between BannersShowStart, which builds three banners for 30 minutes, and
 * BannersShowStop, which destroys them and restarts after 5 seconds; both are scheduled on the
 * shared handler. Each successful banner load adds rate/1000 to the stored ad amount, and once
 * that passes RechargeThreshold a recharge request is sent.
 */
package com.calmenex.android.movit;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.calmenex.android.movit.model.AdvRate;
import com.calmenex.android.movit.model.InternationalNumber;
import com.calmenex.android.movit.model.MissedCallItem;
import com.calmenex.android.movit.tools.Communicator;
import com.readystatesoftware.viewbadger.BadgeView;
import com.smaato.soma.AdDimension;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.BannerView;
import com.smaato.soma.ReceivedBannerInterface;
import com.smaato.soma.bannerutilities.constant.BannerStatus;
import com.smaato.soma.internal.requests.AdDownloader;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Movit Activity. It is the main Activity.
 */
public class MovitActivity extends Activity  implements
        OnClickListener, OnItemClickListener, AdListenerInterface
{
    final static String tag = "MovitActivity";

    /**
     * Extra key that MovitMissedCallReceiver reads for the missed-call count; a broadcast without
     * it sets the badge to 0.
     */
    public final static String PARAM_COUNT = "count";
    /**
     * Action the receiver registers for; a sender must use this exact string for the badge to
     * update.
     */
    public static String ACTION_MISSED_CALL = "com.calmenex.android.movit.missedcall";

    /**
     * Publisher and ad space ids are copied into each banner's settings by createBanner, one ad
     * space per banner slot.
     */
    public static final int PUBLISHER_ID = 1100014062;
    public final static int Adspace_ID1 = 130064614;
    public final static int Adspace_ID2 = 130069764;
    public final static int Adspace_ID3 = 130070063;

    /**
     * onReceiveAd tries a recharge only when the ad amount is strictly greater than this, so an
     * amount of exactly 5 does not trigger one.
     */
    public static final float RechargeThreshold = 5;

    /**
     * Set to this in onCreate before any task or toast uses it.
     */
    Context myContext;

    /**
     * Null until onCreate attaches it to the missed-calls icon; setBadge checks for null.
     */
    BadgeView badge;
    ImageView movitBtn;
	/**
	 * tvMovitNumber holds the formatted number being typed, which onItemClick edits digit by
	 * digit.
	 */
	TextView tvMovitNumber, tvMobileCountry, balanceTxt, balanceTxt2;
	MovitMissedCallReceiver movitMissedCallReceiver;
    GridView gvDialpad;

    /**
     * Live banner views, set by BannersShowStart and reset to null by destroyBanners; null means
     * no banner is showing in that slot.
     */
    BannerView mBanner1;
    BannerView mBanner2;
    BannerView mBanner3;

    /**
     * View ids given to the banners, which onReceiveAd switches on to pick the counter; they must
     * stay compile-time constants for the switch.
     */
    final int bannerId1 = 1, bannerId2 = 2, bannerId3 = 3;

    /**
     * The latest start and stop tasks, kept so onDestroy can cancel them; each reschedule
     * overwrites the previous reference.
     */
    BannersShowStart bannerStartTask = null;
    BannersShowStop bannerStopTask = null;

    // Runs the banner start and stop steps and the alert dismissal; cleared in onDestroy.
    final Handler handler = new Handler();

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Must be set first, because the tasks and adapters created below read myContext.
        myContext = this;
        Log.i(tag, "onCreate - lifecycle");
 		setContentView(R.layout.activity_movit);
 		// The application object is the shared data model for arming state, numbers, ad amounts
 		// and counters.
 		MovitApplication dataModel = (MovitApplication)getApplicationContext();

        balanceTxt2 = (TextView)findViewById(R.id.balanceAmount);
        balanceTxt = (TextView)findViewById(R.id.balanceTxt);
        // The balance is fetched only when online; offline, the labels keep their layout text
        // until the user taps the balance label.
        if(dataModel.isOnline()){
            balanceTxt.setText("Getting balance....");
            balanceTxt2.setText("....");
            new getBalanceTask().execute(new String[]{""});
        }
        // Tapping the balance label repeats the same online check and refresh.
        balanceTxt.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                MovitApplication dataModel = (MovitApplication)getApplicationContext();
                if(dataModel.isOnline()){
                    balanceTxt.setText("Getting balance....");
                    balanceTxt2.setText("....");
                    new getBalanceTask().execute(new String[]{""});
                }
            }
        });

        movitBtn = (ImageView)findViewById(R.id.movitButton);
        movitBtn.setOnClickListener(this);
        // Default arm image; it is replaced with the disarm image below when forwarding is already
        // armed.
        movitBtn.setImageResource(R.drawable.arm_movit_button);

        // data is a field initializer, so it is already filled when onCreate runs.
        DialpadAdaptor dialPadAdapter = new DialpadAdaptor(myContext,
                R.layout.dialpad_item, data);

        gvDialpad = (GridView) findViewById(R.id.lvDialPad);
        gvDialpad.setOnItemClickListener(this);
        gvDialpad.setAdapter(dialPadAdapter);
        dialPadAdapter.notifyDataSetChanged();

        // MyNumber
        TextView tvMyNumber = (TextView) findViewById(R.id.myNumber);
        TextView tvMyNumberCountry = (TextView) findViewById(R.id.myNumberCountry);
        tvMyNumber.setText("");
        tvMyNumberCountry.setText("");
        String myNumber = dataModel.getMyNumber();
        // With no stored own number, both fields stay blank.
        if (myNumber != null) {
            InternationalNumber intNum = dataModel.formatNumber(myNumber);
            tvMyNumber.setText(intNum.getPhoneNumber());
            tvMyNumberCountry.setText(intNum.getCountryName());
        }
        // Movit Number
        tvMovitNumber = (TextView) findViewById(R.id.movitNumber);
        tvMobileCountry = (TextView) findViewById(R.id.movitCountry);
        tvMovitNumber.setText("");
        tvMobileCountry.setText("");
        // When already armed, restore the stored number and show the disarm button; when disarmed,
        // the number field starts empty.
        if (dataModel.isMovitEnabled()) {
            String myOverseasNumber = dataModel.getMovitNumber();
            if (myOverseasNumber != null) {
                InternationalNumber intNum = dataModel.formatNumber(myOverseasNumber);
                tvMovitNumber.setText(intNum.getPhoneNumber());
                tvMobileCountry.setText(intNum.getCountryName());
            }
            movitBtn.setImageResource(R.drawable.disarm_movit_button);
        }

        ImageView clear = (ImageView) findViewById(R.id.clear);
        // Clear only blanks the visible fields; onClick disables this button while armed.
        clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tvMovitNumber.setText("");
                tvMobileCountry.setText("");
            }
        });
        ImageView wallet = (ImageView) findViewById(R.id.wallet);
        wallet.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new WalletDialog();
                newFragment.show(getFragmentManager(), "Top up account");
            }
        });
        ImageView missedCalls = (ImageView) findViewById(R.id.missed_calls);
        missedCalls.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                missedCalls();
            }
        });
        // The badge starts from the stored missed-call list size; with a null list no badge is
        // shown until a broadcast arrives.
        badge = new BadgeView(this, missedCalls);
        badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
        List<MissedCallItem> missedCallsList = dataModel.getMissedCalls();
        if (missedCallsList != null)
            setBadge(missedCallsList.size());
        ImageView faq = (ImageView) findViewById(R.id.faq);
        faq.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showFAQ();
            }
        });
        // Registered here and unregistered in onDestroy, so the two calls pair up over the
        // activity's life.
        setupBroadcastReceiver();

        updateCounters();

        // Banners depend on the ad rate, so it is requested right away; BannersShowStart requests
        // it again if it is still missing.
        new getAdvRateTask().execute(new String[]{""});

        // The first banner cycle starts after 1 second; from then on the start and stop tasks
        // reschedule each other.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bannerStartTask = new BannersShowStart();
                bannerStartTask.execute();
            }
        }, 1000);

	}

    @Override
    public void onReceiveAd(AdDownloaderInterface adDownloader, ReceivedBannerInterface banner) {
        if (banner.getStatus() == BannerStatus.ERROR) {
            Toast.makeText(myContext, Html
                    .fromHtml("Smaaco banner load failed: "
                            + banner.getErrorMessage()), Toast.LENGTH_SHORT).show();
        } else if (banner.getStatus() == BannerStatus.SUCCESS) {
            MovitApplication dataModel = (MovitApplication)getApplicationContext();

            AdvRate advRate = dataModel.getAdvRate();

            // While no rate is known, loads are neither credited nor counted.
            if( advRate != null ) {
                try {
                    // The SDK does not expose which banner view was loaded, so read it reflectively
                    Field privateField = AdDownloader.class.getDeclaredField("mBaseView");
                    privateField.setAccessible(true);
                    // mBaseView is the banner that requested this ad; its id, set in createBanner,
                    // says which slot it fills.
                    BannerView privateBanner = (BannerView) privateField.get(adDownloader);

                    // An id other than the three banner ids credits nothing.
                    switch (privateBanner.getId()) {
                        case bannerId1:
                            dataModel.setAdvAmount(dataModel.getAdvAmount() + advRate.getRate() / 1000.0f);
                            dataModel.setCountForBanner1(dataModel.getCountForBanner1() + 1);
                            break;
                        case bannerId2:
                            dataModel.setAdvAmount(dataModel.getAdvAmount() + advRate.getRate() / 1000.0f);
                            dataModel.setCountForBanner2(dataModel.getCountForBanner2() + 1);
                            break;
                        case bannerId3:
                            dataModel.setAdvAmount(dataModel.getAdvAmount() + advRate.getRate() / 1000.0f);
                            dataModel.setCountForBanner3(dataModel.getCountForBanner3() + 1);
                            break;
                    }
                } catch (Exception e) {
                }

                // Runs even when the reflective lookup threw, so the display always matches the
                // stored values.
                updateCounters();

                // For example, an amount of 5.0031 exceeds 5. A recharge then starts if there was
                // no earlier recharge or its day of month differs from today's;
                // rechargeByAdvAmount also refuses while one is running.
                if (dataModel.getAdvAmount() > RechargeThreshold) {
                    Calendar currentDate = Calendar.getInstance();
                    Calendar lastDate = dataModel.getLastRechargeDate();
                    if (lastDate == null || (lastDate.get(Calendar.DAY_OF_MONTH) != currentDate.get(Calendar.DAY_OF_MONTH))) {
                        rechargeByAdvAmount();
                    }
                }
            }
        }
    }

    /**
     * Returns null when the slot layout is missing, and callers check for null. Otherwise it
     * configures the publisher, ad space and size, enables auto reload every 10 units of the SDK's
     * frequency, starts an async load, registers this activity as listener and adds the banner to
     * the slot.
     */
    private BannerView createBanner(Context context, LinearLayout layout, AdDimension dimension, long adSpaceID, int id) {

        BannerView banner = layout == null ? null : new BannerView(context);

        if (banner != null) {
            banner.setId(id);
            banner.getAdSettings().setPublisherId(PUBLISHER_ID);
            banner.getAdSettings().setAdspaceId(adSpaceID);
            banner.getAdSettings().setAdDimension(dimension);
            banner.getAdSettings().setDimensionStrict(false);
            banner.setAutoReloadEnabled(true);
            banner.setAutoReloadFrequency(10);
            banner.asyncLoadNewBanner();
            banner.addAdListener(this);
            layout.addView(banner);
        }
        return banner;
    }

    /**
     * Redraws the ad amount to four decimals and the three load counters from the data model; each
     * view is null-checked, so a layout without these views still works.
     */
    private void updateCounters() {

        MovitApplication dataModel = (MovitApplication)getApplicationContext();

        TextView advAmount = (TextView) findViewById(R.id.advAmount);
        if (advAmount != null)
            advAmount.setText(String.format("%.4f", dataModel.getAdvAmount()));

        TextView counter1 = (TextView) findViewById(R.id.counter1);
        if (counter1 != null)
            counter1.setText(String.format("%d", dataModel.getCountForBanner1()));

        TextView counter2 = (TextView) findViewById(R.id.counter2);
        if (counter2 != null)
            counter2.setText(String.format("%d", dataModel.getCountForBanner2()));

        TextView counter3 = (TextView) findViewById(R.id.counter3);
        if (counter3 != null)
            counter3.setText(String.format("%d", dataModel.getCountForBanner3()));
    }

	/**
	 * Fetches the balance text off the main thread and shows it in both labels; a null result
	 * shows as "null".
	 */
	private class getBalanceTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String balance = Communicator.httpBalance(myContext);
            return balance;
		}

		@Override
		protected void onPostExecute(String result) {
			balanceTxt.setText("Balance " + result);
            balanceTxt2.setText(result);
            try {
                // Only the first space-separated word is parsed; a result starting with "0.42" is
                // below 0.50 and raises the low-balance toast. A non-numeric or null result
                // throws, and that is caught, so only the text is shown.
                String r[] = result.split(" ");
                float f = Float.parseFloat(r[0]);
                if (f < 0.50) {
                    Toast msg = Toast
                            .makeText(
                                    myContext,
                                    Html.fromHtml("<big><b>Low balance. Please top up by clicking on the wallet icon.</b></big>"),
                                    Toast.LENGTH_LONG);
                    msg.setGravity(Gravity.CENTER, 0, 0);
                    msg.show();
                }
            } catch (Exception e) {
            }
        }
	}

	/**
	 * Shows the badge for any count, including 0.
	 */
	private void setBadge(int count) {
		if (badge != null) {
			badge.setText(Integer.toString(count));
			badge.show();
		}
	}

	@Override
	protected void onResume() {
		// The analytics activation call below is wrapped so a failure becomes a toast and a log
		// line instead of an exception.
		super.onResume();
		// Facebook stuff
		try {
			// Log AppEventsConstants.EVENT_NAME_ACTIVATED_APP
			// event logs, Use this method to initialize the
			// facebook SDK and log new app events.
			AppEventsLogger.activateApp(myContext);
		} catch (Exception e) {
			Toast msg = Toast
					.makeText(
							myContext,
							Html.fromHtml("Facebook ActivateApp event failed: "
									+ e.getMessage()), Toast.LENGTH_LONG);
			msg.show();
			Log.e(tag, "Facebook ActivateApp event failed.: " + e.getMessage());
		}
	}

	@Override
	protected void onPause() {
		// The matching deactivation call, handled the same way as in onResume.
		super.onPause();
		// Facebook Stuff
		try {
			// Log AppEventsConstants.EVENT_NAME_DEACTIVATED_APP
			// event logs.
			AppEventsLogger.deactivateApp(myContext);
		} catch (Exception e) {
			Toast msg = Toast.makeText(
					myContext,
					Html.fromHtml("Facebook DeactivateApp event failed.: "
									+ e.getMessage()), Toast.LENGTH_LONG);
			msg.show();
			Log.e(tag, "Facebook DeactivateApp event failed.: " + e.getMessage());
		}
	}

	/** Stopping AsyncTasks on onDestroy. ***/
	@Override
	protected void onDestroy() {
		// Pairs with the registration in setupBroadcastReceiver.
		unregisterReceiver(movitMissedCallReceiver);

        Log.i(tag, "onDestroy - lifecycle");

        // Tasks are cancelled first, and then all pending handler runnables are removed. This
        // stops a new banner cycle or a dialog dismissal from running after the activity is gone.
        if (bannerStartTask != null)
            bannerStartTask.cancel(true);

        if( bannerStopTask != null )
            bannerStopTask.cancel(true);

        handler.removeCallbacksAndMessages(null);

        destroyBanners();

		super.onDestroy();
	}

    /**
     * For each live banner: detach it from its slot, destroy it and set it to null. The null
     * checks make repeated calls, from onDestroy or BannersShowStop, do nothing for slots already
     * cleared.
     */
    private void destroyBanners() {
        if (mBanner1 != null) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.bannerPlace1);
            layout.removeView(mBanner1);
            mBanner1.destroy();
            mBanner1 = null;
        }

        if (mBanner2 != null) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.bannerPlace2);
            layout.removeView(mBanner2);
            mBanner2.destroy();
            mBanner2 = null;
        }

        if (mBanner3 != null) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.bannerPlace3);
            layout.removeView(mBanner3);
            mBanner3.destroy();
            mBanner3 = null;
        }
    }

    /** Setting up Broadcast Receiver. **/
	private void setupBroadcastReceiver() {
		movitMissedCallReceiver = new MovitMissedCallReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_MISSED_CALL);
		registerReceiver(movitMissedCallReceiver, intentFilter);
	}

	/** BroadcastReceiver to receive missed call count updates. */
	private class MovitMissedCallReceiver extends BroadcastReceiver {
		/**
		 * Receives incoming intents.
		 *
		 * @param context
		 *            the context in which the receiver is running.
		 * @param intent
		 *            the incoming intent.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives 0.
			int count = intent.getIntExtra(PARAM_COUNT, 0);
			setBadge(count);
		}
	}

    @Override
	public void onClick(View v) {
		MovitApplication dataModel = (MovitApplication)getApplicationContext();
		if (!dataModel.isMovitEnabled()) {
			TextView mobile = (TextView) findViewById(R.id.movitNumber);
			if (mobile.getText().length() == 0
					|| mobile.getText().toString().startsWith("+") == false) {
                int ecolor = Color.RED;
                String estring = "Please enter a phone number in correct format\n<country code><area code><phone number>";
                ForegroundColorSpan fgcspan = new ForegroundColorSpan(ecolor);
                SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
                ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
                mobile.requestFocus();

				mobile.setError(ssbuilder);
			} else {
				// The displayed, formatted text becomes the stored forwarding number.
				dataModel.setMovitNumber(mobile.getText().toString());
				dataModel.setMovitEnabled(true);
				movitBtn.setImageResource(R.drawable.disarm_movit_button);
                ImageView image = new ImageView(myContext);
                image.setImageResource(R.drawable.movitarmed_alert);
                showNotification(image);
            }
		} else {
			dataModel.setMovitEnabled(false);
			movitBtn.setImageResource(R.drawable.arm_movit_button);
            ImageView image = new ImageView(myContext);
            image.setImageResource(R.drawable.movitdisarmed_alert);
            showNotification(image);
		}
		// The service runs while either DND or forwarding is on; disarming with DND still on keeps
		// it running.
		Intent intent = new Intent(getApplicationContext(), MovitService.class);
		if (dataModel.isDndEnabled() || dataModel.isMovitEnabled()) {
			startService(intent);
        }
		else
			stopService(intent);
        // Clear is disabled while armed, so the shown number always matches the armed one.
        findViewById(R.id.clear).setEnabled(!dataModel.isMovitEnabled());

        // The middle banner shows only while armed; INVISIBLE keeps its space in the layout.
        if( mBanner2 != null )
            mBanner2.setVisibility(dataModel.isMovitEnabled() ? View.VISIBLE : View.INVISIBLE);

        // A fresh adapter forces the dial pad to redraw after the state change.
        DialpadAdaptor dialPadAdapter = new DialpadAdaptor(myContext,
                R.layout.dialpad_item, data);
        gvDialpad.setAdapter(dialPadAdapter);
        dialPadAdapter.notifyDataSetChanged();
	}

    /**
     * Shows the image in an untitled, transparent dialog and dismisses it after 3 seconds through
     * the shared handler; onDestroy removes a dismissal that is still pending.
     */
    private void showNotification(ImageView image) {
        final Dialog alertDialog = new Dialog(myContext);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.addContentView(image, new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.FILL_PARENT));
        alertDialog.show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialog.dismiss();
            }
        }, 3000);
    }

    /**
     * The twelve dial pad keys in grid order: positions 0–8 are 1–9, 9 is the blank DND key, 10 is
     * 0 and 11 is backspace.
     */
    String[] data = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9",
            "", "0", "<-" };

    @Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        if (parent.getId() == R.id.lvDialPad) {
            String num = tvMovitNumber.getText().toString();
            TextView mobile = (TextView) findViewById(R.id.movitNumber);
            TextView mobileCountry = (TextView) findViewById(R.id.movitCountry);
            MovitApplication dataModel = (MovitApplication)getApplicationContext();
            InternationalNumber intNum;
            switch (position) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 10:
                    // The number cannot be edited while armed.
                    if (!dataModel.isMovitEnabled()) {
                        mobile.setError(null);
                        // The key is appended to the displayed, already formatted text and
                        // reformatted, so "+12" plus key 3 is reformatted from "+123";
                        // formatNumber therefore receives its own earlier output.
                        num = num + data[position];
                        intNum = dataModel.formatNumber(num);
                        tvMovitNumber.setText(intNum.getPhoneNumber());
                        mobileCountry.setText(intNum.getCountryName());
                    }
                    break;
                case 9:
                    // Toggles DND; the SMS picker opens only when DND turns on.
                    dataModel.setDndEnabled(!dataModel.isDndEnabled());
                    if (dataModel.isDndEnabled())
                        selectSms();
                    Intent intent = new Intent(getApplicationContext(),
                            MovitService.class);
                    // Same rule as onClick: the service runs while DND or forwarding is on.
                    if (dataModel.isDndEnabled() || dataModel.isMovitEnabled())
                        startService(intent);
                    else
                        stopService(intent);
                    DialpadAdaptor dialPadAdapter = new DialpadAdaptor(
                            myContext, R.layout.dialpad_item, data);
                    gvDialpad.setAdapter(dialPadAdapter);
                    dialPadAdapter.notifyDataSetChanged();
                    break;
                case 11:
                    if (!dataModel.isMovitEnabled()) {
                        mobile.setError(null);
                        // "+12" becomes "+1"; text of one character or less clears both fields
                        // instead of formatting an empty string.
                        if (num.length() > 1) {
                            num = num.substring(0, num.length() - 1);
                            intNum = dataModel.formatNumber(num);
                            tvMovitNumber.setText(intNum.getPhoneNumber());
                            mobileCountry.setText(intNum.getCountryName());
                        } else {
                            tvMovitNumber.setText("");
                            mobileCountry.setText("");
                        }
                    }
                    break;
            }
        }
	}

    private void missedCalls() {
        // The missed-calls icon opens its list dialog.
        DialogFragment newFragment = new MissedCallsDialog();
        newFragment.show(getFragmentManager(), "MissedCalls");
    }

    private void selectSms() {
        // Opened only when DND is switched on.
        DialogFragment newFragment = new SelectDndSMSDialog();
        newFragment.show(getFragmentManager(), "SelectSMS");
    }

    private void showFAQ() {
        // Opened from the FAQ icon.
        DialogFragment newFragment = new FaqDialog();
        newFragment.show(getFragmentManager(), "SelectSMS");
    }

    /**
     * Asks the server for the current ad rate off the main thread. Any reply other than
     * "successed" (case-insensitive) is shown to the user as a centred toast.
     */
    private class getAdvRateTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params) {
            String result = Communicator.httpGetAdvRate(myContext);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (!result.equalsIgnoreCase("successed")) {
                Toast msg = Toast.makeText(myContext,
                        Html.fromHtml(result), Toast.LENGTH_LONG);
                msg.setGravity(Gravity.CENTER, 0, 0);
                msg.show();
            }
        }
    }

    /**
     * Redraws the counters and fetches the balance again, the refresh step after a successful
     * recharge.
     */
    public void updateWallet() {
        updateCounters();
        new getBalanceTask().execute(new String[]{""});
    }

    public void rechargeByAdvAmount() {

        MovitApplication dataModel = (MovitApplication)getApplicationContext();

        // The flag is set before the task starts and cleared in its onPostExecute, so only one
        // recharge request is in flight at a time.
        if( !dataModel.rechargeJobWorking ) {
            // Truncate to whole cents
            int parts = (int)(dataModel.getAdvAmount() * 100);
            float amount = (parts / 100.0f);

            // Amounts that truncate below one cent are not sent; the user is told to retry later.
            if( amount >= 0.01f ) {
                dataModel.rechargeJobWorking = true;
                new RechargeBalanceTask().execute(new Float[]{new Float(amount)});
            } else {
                Toast msg = Toast
                        .makeText(
                                myContext,
                                Html.fromHtml("Gathered Adv amount should be at least 1 cent. Please try once again later."),
                                Toast.LENGTH_LONG);
                msg.setGravity(Gravity.CENTER, 0, 0);
                msg.show();
            }
        }
    }

    /**
     * Sends the recharge request off the main thread. An empty reply means success: the sent
     * amount is subtracted, leaving the truncated remainder, today is stored as the last recharge
     * date and the wallet is refreshed. The in-progress flag is cleared whatever the reply.
     */
    private class RechargeBalanceTask extends AsyncTask<Float, Void, String> {

        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
         * visible on the main thread.
         */
        Float amount;

        @Override
        protected String doInBackground(Float... params) {
            amount = params[0];
            String status = Communicator.httpRechargeRequest(myContext, amount);
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            MovitApplication dataModel = (MovitApplication)myContext.getApplicationContext();

            if( result.equals("") ) {
                dataModel.setAdvAmount( dataModel.getAdvAmount() - amount );
                dataModel.setLastRechargeDate(Calendar.getInstance());
                updateWallet();
                Toast msg = Toast.makeText(myContext, Html.fromHtml("Wallet was recharged by "+amount.toString()), Toast.LENGTH_LONG);
                msg.setGravity(Gravity.CENTER, 0, 0);
                msg.show();
            }

            dataModel.rechargeJobWorking = false;
        }
    }

    /**
     * The background step only logs. onPostExecute runs on the main thread, where it destroys the
     * banners and schedules the next start after a 5-second gap.
     */
    private class BannersShowStop extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.i("RVO", "BannersShowStop");
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... params) {
        }

        @Override
        protected void onPostExecute(Void params) {
            super.onPostExecute(params);

            destroyBanners();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bannerStartTask = new BannersShowStart();
                    bannerStartTask.execute();
                }
            }, 5*1000);
        }
    }

    /**
     * With no rate yet, no banners are built: the rate is requested and this task retries in 5
     * minutes. With a rate, the three banners are built and the stop task is scheduled 30 minutes
     * later, so banners show for 30 minutes followed by a 5-second gap.
     */
    private class BannersShowStart extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.i("RVO","BannersShowStart");
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... params) {
        }

        @Override
        protected void onPostExecute(Void params) {
            super.onPostExecute(params);

            MovitApplication dataModel = (MovitApplication)getApplicationContext();

            AdvRate advRate = dataModel.getAdvRate();

            if( advRate == null ) {
                new getAdvRateTask().execute(new String[]{""});
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bannerStartTask = new BannersShowStart();
                        bannerStartTask.execute();
                    }
                }, 5*60*1000);
                return;
            }

            // The rate date's day of month is compared with today's GMT day; when they differ a
            // new rate is requested, while banners still load with the current rate.
            int rateDay = advRate.getDate().get(Calendar.DAY_OF_MONTH);
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTimeZone(TimeZone.getTimeZone("GMT"));
            int currentDay = currentDate.get(Calendar.DAY_OF_MONTH);
            if( rateDay != currentDay ) {
                new getAdvRateTask().execute(new String[]{""});
            }

            // The banner views are built here, on the main thread, in onPostExecute.
            mBanner1 = createBanner(myContext, (LinearLayout) findViewById(R.id.bannerPlace1), AdDimension.DEFAULT, Adspace_ID1, bannerId1);
            mBanner2 = createBanner(myContext, (LinearLayout) findViewById(R.id.bannerPlace2), AdDimension.MEDIUMRECTANGLE, Adspace_ID2, bannerId2);
            mBanner3 = createBanner(myContext, (LinearLayout) findViewById(R.id.bannerPlace3), AdDimension.DEFAULT, Adspace_ID3, bannerId3);

            // Same visibility rule as onClick: the middle banner shows only while armed.
            if( mBanner2 != null )
                mBanner2.setVisibility(dataModel.isMovitEnabled() ? View.VISIBLE : View.INVISIBLE);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bannerStopTask = new BannersShowStop();
                    bannerStopTask.execute();
                }
            }, 30*60*1000);
        }
    }
}
