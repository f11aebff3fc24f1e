/*
 * Splash screen that opens MainActivity after a delay chosen from the service state. If
 * MovitService.getService() returns an instance, it waits 1.5 s. If Movit is disabled, it waits 3
 * s. Otherwise it starts and binds the service and schedules the 3 s exit only once
 * onServiceConnected runs. The handler, runnable and connection fields let onDestroy cancel a
 * pending exit and unbind.
 */
package com.calmenex.android.movit;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class SplashActivity extends Activity {
	
	/**
	 * Both lengths are in milliseconds, as postDelayed expects.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 3000;
	private final int SPLASH_DISPLAY_LENGTH_SHORT = 1500;
	/**
	 * Non-null only in the branch that binds, which is how onDestroy decides whether to unbind.
	 */
	private ServiceConnection connection;

	protected Handler _exitHandler = null;
	protected Runnable _exitRunnable = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        _exitHandler = new Handler();        
        _exitRunnable = new Runnable() {
         
            @Override
            public void run() {
                finish();
                Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                SplashActivity.this.startActivity(mainIntent);
                SplashActivity.this.finish();
            }
        };
         
        MovitService _service = MovitService.getService();
        if(_service != null) {
        	_exitHandler.postDelayed(_exitRunnable, SPLASH_DISPLAY_LENGTH_SHORT);
        }
        else {
	        MovitApplication application = (MovitApplication) getApplicationContext();
	        if(!application.isMovitEnabled()) {
	        	_exitHandler.postDelayed(_exitRunnable, SPLASH_DISPLAY_LENGTH);
	        }
	        else {
	        	// start and bind the service; the splash closes once it is connected
	        	Intent intent = new Intent(getApplicationContext(), MovitService.class);
				// A started service keeps running after this activity unbinds, unlike one that is
				// only bound.
				startService(intent);
				connection = new ServiceConnection() {

					@Override
					public void onServiceConnected(ComponentName className,
							IBinder service) {
						Log.i("WWWAActivity", "Connected!");
						_exitHandler.postDelayed(_exitRunnable, SPLASH_DISPLAY_LENGTH);
					}

					@Override
					public void onServiceDisconnected(ComponentName className) {
						Log.i("WWWAActivity", "Disconnected!");
					}

				};
				bindService(intent, connection, Context.BIND_AUTO_CREATE);
		        Log.i("WWWAActivity", "bindService done!");
	        }
        }
    }

	@Override
	public void onDestroy() {
		Log.i("WWWAActivity", "lifecycle // onDestroy");
		super.onDestroy(); 
	    
		// Removes a pending exit so a splash closed early does not launch MainActivity later.
		_exitHandler.removeCallbacks(_exitRunnable);

		if (connection != null) {
			unbindService(connection);
			connection = null;
		}
	}
}
