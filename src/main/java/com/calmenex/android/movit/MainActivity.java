/*
 * Acts as a launch router with no screen of its own: it reads the stored registration state,
 * starts either stage-one registration, stage-two registration or the main MovitActivity, and then
 * finishes.
 */
package com.calmenex.android.movit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calmenex.android.movit.model.UserInfo;

public class MainActivity extends Activity 
{
    Context myContext;

    static final String tag = "MainActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		myContext = MainActivity.this;
		
        MovitApplication dataModel = ((MovitApplication) getApplicationContext());
        
        UserInfo userInfo = dataModel.getUserInfo();
        
        Intent intent;

        // Route to the registration step the user has reached
        switch ( userInfo.getRegisteredState() )
        {

        case 0:
			intent = new Intent ( myContext, RegistrationStage1Activity.class );
            break;
        case 1:
			intent = new Intent ( myContext, RegistrationStage2Activity.class );
            break;
        case 2:
			intent = new Intent ( myContext, MovitActivity.class );
            break;
		// States above 2, and negative ones, also go to MovitActivity, so only 0 and 1 reach the
		// registration screens.
		default:
			intent = new Intent ( myContext, MovitActivity.class );
        	break;
        }
        startActivity ( intent );
        // Finishing straight after startActivity takes this activity off the back stack, so Back
        // from the next screen does not return to it.
        finish();
	}
}
