/*
 * Dialog with three buttons. Credit card opens a browser at a top-up page whose query is built
 * from the stored user info. Transfer calls rechargeByAdvAmount on the host activity. Cancel only
 * closes. Every button closes the dialog after its action.
 */
package com.calmenex.android.movit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.calmenex.android.movit.model.UserInfo;

public class WalletDialog extends DialogFragment  {
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    // Get the layout inflater
	    View v = getActivity().getLayoutInflater().inflate(R.layout.wallet_dialog, null);
	    
	    Button creditCardBtn = (Button)v.findViewById(R.id.creditcard_btn);
		creditCardBtn.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	topup();
		    	dismiss();
		    }
		});
		
		Button transferBtn = (Button)v.findViewById(R.id.transfer_btn);
		transferBtn.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	((MovitActivity)getActivity()).rechargeByAdvAmount();
		    	dismiss();
		    }
		});
		
		Button cancelBtn = (Button)v.findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	dismiss();
		    }
		});
	    builder.setView(v);
	    
	    // Create the AlertDialog object and return it
	    return builder.create();
	}

	private void topup() {
		MovitApplication dataModel = (MovitApplication)getActivity().getApplicationContext();
		// Requires stored user info whose web login and password are non-null, as both are trimmed
		// below.
		UserInfo userInfo = dataModel.getUserInfo();
		String params = "UID="+userInfo.getWebLogin().trim()+"&PWD="+userInfo.getWebPswd().trim();
		String url = "https://www.topup.example/wallet/TopUp?"+params;
		Uri uri = Uri.parse(url);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(browserIntent);
	}
}
