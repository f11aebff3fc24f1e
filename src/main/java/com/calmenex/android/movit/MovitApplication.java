/*
 * Application subclass that one running process shares, reached through the static instance. It
 * keeps app settings and state in one private SharedPreferences file named by the app_name string
 * resource, and commits each setter synchronously. Numbers are stored as digits only, and
 * formatNumber adds a country prefix from a plist-backed map that is loaded lazily. Missed calls,
 * the adv rate and the last recharge date are stored as Gson JSON strings. It also owns a shared
 * progress dialog and a recharge flag that other screens read and write directly.
 */
package com.calmenex.android.movit;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calmenex.android.movit.model.AdvRate;
import com.calmenex.android.movit.model.InternationalNumber;
import com.calmenex.android.movit.model.MissedCallItem;
import com.calmenex.android.movit.model.UserInfo;
import com.calmenex.android.movit.tools.CountryCodesPlistParsing;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class MovitApplication extends Application {

	private static final String TAG = "MovitApplication";

    /**
     * Assigned in onCreate, so it stays null until the platform has created the application
     * object.
     */
    public static MovitApplication instance;

    /**
     * Loaded on the first call to getCountryCodesList and kept for the life of the process;
     * formatNumber treats each key as a leading digit prefix and its value as the country name.
     */
    private HashMap<String, String> countryCodesList;

    /**
     * Shared flag that other code reads and writes; this class only gives it its starting value.
     */
    public boolean rechargeJobWorking = false;

    /**
     * One dialog shared across screens; dismissProgressOf closes it only for the screen that owns
     * it.
     */
    public ProgressDialog pd;

    /** Dismisses pd if the given screen set itself as its owner; called as that screen's window goes. */
    public void dismissProgressOf(Activity owner) {
        // Owner is compared by identity, so a dialog shown for a different screen stays open when
        // this screen goes away.
        if (pd != null && pd.getOwnerActivity() == owner)
            pd.dismiss();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the SDK call so the static reference is ready as early as possible.
        instance = this;

        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    public HashMap<String, String> getCountryCodesList() {
    	// The plist is parsed only once; later calls return the same map object, so changes a
    	// caller makes to it are seen by every caller.
    	if (countryCodesList == null) {
			CountryCodesPlistParsing parser = new CountryCodesPlistParsing(this);
			countryCodesList = parser.getCountryCodesPlistValues();
		}
    	return countryCodesList;
	}

    public InternationalNumber formatNumber(String original) {
        InternationalNumber intNumber = new InternationalNumber();
        HashMap<String, String> countryCodesList = getCountryCodesList();

        // Drops everything but digits, so "+44 (20) 7946-0000" becomes "442079460000".
        String formattedNumber = original.replaceAll("[^0-9]+", "");
        // Stays empty when no key matches, and the number is then returned as bare digits with no
        // plus sign.
        String countryName = "";
        // After a match the number starts with "+", so a later key can only match if it begins
        // with "+" too; when several keys match, the HashMap's iteration order decides which one
        // is used.
        for (String key: countryCodesList.keySet()) {
            if (formattedNumber.startsWith(key)) {
                // Key "44" turns "442079460000" into "+44 2079460000"; trim removes the trailing
                // space when the digits equal the key exactly, so "44" becomes "+44".
                formattedNumber =  ("+" + key + " " + formattedNumber.substring(key.length())).trim();
                countryName = countryCodesList.get(key);
            }
        }

        intNumber.setPhoneNumber(formattedNumber);
        intNumber.setCountryName(countryName);

        return intNumber;
    }

    public UserInfo getUserInfo() {
    	// A key that was never written reads back as an empty string, or as 0 for regstate.
    	SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
    	UserInfo userInfo = new UserInfo();
    	userInfo.setLogin(pref.getString("deviceLogin", ""));
    	userInfo.setPassword(pref.getString("devicePassword", ""));
    	userInfo.setGatewayNumber(pref.getString("sms", ""));
    	userInfo.setPhoneNumber(pref.getString("mynumber", ""));
        userInfo.setUserName(pref.getString("username", ""));
        userInfo.setDeviceId(pref.getString("deviceid", ""));
        userInfo.setWebLogin(pref.getString("weblogin", ""));
        userInfo.setWebPswd(pref.getString("webpswd", ""));
        userInfo.setRegisteredState(pref.getInt("regstate", 0));
    	return userInfo;
    }
    /**
     * Writes all nine fields in one commit, so a null field replaces whatever was stored before
     * it.
     */
    public void setUserInfo(UserInfo userInfo) {
    	SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
		editor.putString("deviceLogin", userInfo.getLogin());
		editor.putString("devicePassword", userInfo.getPassword());
        editor.putString("sms", userInfo.getGatewayNumber());
		editor.putString("mynumber", userInfo.getPhoneNumber());
        editor.putString("username", userInfo.getUserName());
        editor.putString("deviceid", userInfo.getDeviceId());
        editor.putString("weblogin", userInfo.getWebLogin());
        editor.putString("webpswd", userInfo.getWebPswd());
        editor.putInt("regstate", userInfo.getRegisteredState());
	    editor.commit();
    }
    /**
     * Builds the id from the devicePrefix resource and the telephony device id, then pads it with
     * zeros on the right.
     */
    public String getDeviceID() {
      TelephonyManager tm = (TelephonyManager)getSystemService(MovitApplication.TELEPHONY_SERVICE);
      String deviceID = tm.getDeviceId();
      deviceID = getResources().getString(R.string.devicePrefix) + deviceID;

      // pad with zeros up to 40 characters
      int length = deviceID.length();
      // Uses the length taken before the loop, because deviceID grows inside it; if prefix plus id
      // are 18 characters, 22 zeros are added, and an id already 40 or longer is left as is.
      for (int i=1; i<=40-length; i++) {
        deviceID += "0";
      }
      return deviceID;
    }
    public String getMyNumber() {
    	SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
    	String phoneNumber = prefs.getString("mynumber", "");
    	return phoneNumber;
    }
    public void setMyNumber(String value) {
    	SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
		// Stores only digits, the same stripping that formatNumber starts with.
		editor.putString("mynumber", value.replaceAll("[^0-9]+", ""));
	    editor.commit();
    }
    public String getMovitNumber() {
    	SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
    	String phoneNumber = prefs.getString("movitnumber", "");
    	return phoneNumber;
    }
    public void setMovitNumber(String value) {
    	SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
		// Strips non-digits just as setMyNumber does, under its own key.
		editor.putString("movitnumber", value.replaceAll("[^0-9]+", ""));
	    editor.commit();
    }
    public boolean isMovitEnabled() {
    	SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
    	// Off by default until setMovitEnabled stores true.
    	boolean movit_enabled = prefs.getBoolean("movit_enabled", false);
    	return movit_enabled;
    }
    public void setMovitEnabled(boolean movit_enabled) {
    	SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("movit_enabled", movit_enabled);
	    editor.commit();
    }
    public boolean isDndEnabled() {
    	SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
    	// Off by default until setDndEnabled stores true.
    	boolean dnd_enabled = prefs.getBoolean("dnd_enabled", false);
    	return dnd_enabled;
    }
    public void setDndEnabled(boolean dnd_enabled) {
    	SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("dnd_enabled", dnd_enabled);
	    editor.commit();
    }
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager)getSystemService(MovitApplication.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // Also returns true while a connection is still being set up, and false when no network is
	    // active.
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}

    public int getSmSNotificationId() {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        // Index into the dnd_sms_strings array, 0 by default.
        int msgId = prefs.getInt("smsNotificationId", 0);
        return msgId;
    }
    public void setSmSNotificationId(int msgId) {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("smsNotificationId", msgId);
        editor.commit();
    }
    public String getSmsNotificationMessage() {
        // The stored id must be a valid index into dnd_sms_strings, or the array lookup throws;
        // with nothing stored, the first entry is returned.
        return getResources().getStringArray(R.array.dnd_sms_strings)[getSmSNotificationId()];
    }

    public void clearMissedCalls() {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the JSON "[]" instead of removing the key, so getMissedCalls reads back an empty
        // list.
        editor.putString("missedCalls", new Gson().toJson(new ArrayList<MissedCallItem>()));
        editor.commit();
    }

    public List<MissedCallItem> getMissedCalls() {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        // When the key is absent, Gson gets null and returns null, which the next check replaces
        // with an empty list.
        List<MissedCallItem> missedCalls = new Gson().fromJson(prefs.getString("missedCalls", null),  new TypeToken<ArrayList<MissedCallItem>>(){}.getType());
        if (missedCalls == null) {
            missedCalls = new ArrayList<MissedCallItem>();
        }
        return missedCalls;
    }

    private void setMissedCalls(List<MissedCallItem> list) {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("missedCalls", new Gson().toJson(list));
        editor.commit();
    }

    /**
     * Reads the whole list, adds the new call, then writes the whole list back, and returns the
     * updated list.
     */
    public List<MissedCallItem> addMissedCall(MissedCallItem recentItem) {
        List<MissedCallItem> missedCalls = getMissedCalls();
        if (missedCalls == null) {
            missedCalls = new ArrayList<MissedCallItem>();
        }
        // Puts the newest call at index 0, so the stored list runs from newest to oldest.
        missedCalls.add(0, recentItem);
        setMissedCalls(missedCalls);
        return missedCalls;
    }

    public int getCountForBanner1() {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        // Each of the three banners has its own counter key, and each counter starts at 0.
        int adv_count = prefs.getInt("adv_count_banner1", 0);
        return adv_count;
    }
    public void setCountForBanner1(int adv_count) {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("adv_count_banner1", adv_count);
        editor.commit();
    }
    public int getCountForBanner2() {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        int adv_count = prefs.getInt("adv_count_banner2", 0);
        return adv_count;
    }
    public void setCountForBanner2(int adv_count) {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("adv_count_banner2", adv_count);
        editor.commit();
    }
    public int getCountForBanner3() {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        int adv_count = prefs.getInt("adv_count_banner3", 0);
        return adv_count;
    }
    public void setCountForBanner3(int adv_count) {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("adv_count_banner3", adv_count);
        editor.commit();
    }
    public float getAdvAmount() {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        // Reads 0 until setAdvAmount has stored a value.
        float adv_amount = prefs.getFloat("adv_amount", 0);
        return adv_amount;
    }
    public void setAdvAmount(float adv_amount) {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("adv_amount", adv_amount);
        editor.commit();
    }
    public AdvRate getAdvRate() {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        // Returns null when no rate has been stored, so callers must handle null.
        AdvRate advRate = new Gson().fromJson(prefs.getString("AdvRate", null),  new TypeToken<AdvRate>(){}.getType());
        return advRate;
    }

    public void setAdvRate(AdvRate advRate) {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Passing null stores the JSON text "null", which getAdvRate reads back as null.
        editor.putString("AdvRate", new Gson().toJson(advRate));
        editor.commit();
    }

    public Calendar getLastRechargeDate() {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        // Returns null until setLastRechargeDate has stored a date; the Calendar goes through
        // Gson's JSON form both ways.
        Calendar lastRechargeDate = new Gson().fromJson(prefs.getString("LastRechargeDate", null),  new TypeToken<Calendar>(){}.getType());
        return lastRechargeDate;
    }

    public void setLastRechargeDate(Calendar date) {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LastRechargeDate", new Gson().toJson(date));
        editor.commit();
    }



}
