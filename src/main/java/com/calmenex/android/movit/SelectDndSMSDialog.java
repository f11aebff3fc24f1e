/*
 * Dialog that lists the dnd_sms_strings array through SmsAdaptor inside a custom layout. Tapping a
 * row stores its position as the SMS notification id on the application object and closes the
 * dialog. The adapter checks the row whose position equals the stored id, so the current choice is
 * marked when the dialog opens.
 */
package com.calmenex.android.movit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

public class SelectDndSMSDialog extends DialogFragment implements OnItemClickListener {
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context myContext = getActivity();
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
	    String[] data = getResources().getStringArray(R.array.dnd_sms_strings);
	    View v = getActivity().getLayoutInflater().inflate(R.layout.select_sms_dialog, null);
	    TextView title = (TextView)v.findViewById(R.id.dialog_title);
	    // The title is set only if the inflated layout has a dialog_title view.
	    if (title != null) {
	    	title.setText(getResources().getString(R.string.sms_dialog_header));
	    }
	    SmsAdaptor smsAdapter = new SmsAdaptor(myContext, R.layout.sms_item, data);
	    ListView smsListView = (ListView)v.findViewById(R.id.listView);	    
	    smsListView.setOnItemClickListener(this);	    
	    smsListView.setAdapter(smsAdapter);
	    smsAdapter.notifyDataSetChanged();
	    builder.setView(v);
	    
	    // Create the AlertDialog object and return it
	    return builder.create();
	}
	
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		MovitApplication dataModel = (MovitApplication)getActivity().getApplicationContext();
		// The position is an index into the string array, so tapping the third row stores 2.
		dataModel.setSmSNotificationId(position);
		dismiss();
	}
		
}
