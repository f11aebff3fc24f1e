/*
 * Shows the stored missed calls in a dialog where the user can clear them or return a call.
 * onCreateDialog takes the list from MovitApplication, binds it through MissedCallsAdaptor, and
 * wires three actions. Clear asks for confirmation, empties the model and broadcasts a count of 0.
 * Tapping a row asks for confirmation, checks that Movit is armed and DND is off, then starts a
 * background call request. Close dismisses the dialog. The two AsyncTasks differ only in whether
 * Communicator sends the request over HTTP or SMS, and both report the result in a centred toast.
 */
package com.calmenex.android.movit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmenex.android.movit.model.MissedCallItem;
import com.calmenex.android.movit.tools.Communicator;

import java.util.List;

public class MissedCallsDialog extends DialogFragment
{
    List<MissedCallItem> missedCalls;
    MissedCallsAdaptor missedCallsAdapter;
    Context myContext;
    private String mTag = "MissedCallsDialog";

    /**
     * Returns Communicator.smsCall's result, where an empty string means success; an AsyncTask
     * runs only once, so each request needs a new instance.
     */
    private class iCallBySMSTask extends AsyncTask<String, Void, String> 
	{
		String contactNumber = "";
		@Override
		protected String doInBackground(String... params) 
		{
			// Keeps digits only, so '+44 (20) 1234' becomes '44201234' before it is sent.
			contactNumber = params[0].replaceAll ( "[^0-9]+", "" );
			try {
				// This runs on the background thread, so the two-second pause delays the request
				// but not the UI.
				Thread.sleep ( 2000 );
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
			MovitApplication dataModel = ((MovitApplication) myContext.getApplicationContext());
			Log.d ( mTag, "Connecting "+contactNumber+" and "+dataModel.getMovitNumber() );
			// myContext is the Activity stored in onCreateDialog; the dialog is already dismissed
			// by the time this runs, so the task works through that stored reference.
			return Communicator.smsCall ( myContext.getApplicationContext(), contactNumber );
		}

		@Override
	    protected void onPostExecute ( String result )
		{
	        MovitApplication dataModel = ((MovitApplication) myContext.getApplicationContext());
			// Only an empty string counts as success; any other returned text shows the error
			// toast.
			if ( result.equals ( "" ))
			{
    			Log.d ( mTag, "callNumber->"+contactNumber );
		        Toast msg = Toast.makeText ( myContext, Html.fromHtml("<big><b>Request Successful: Your call is being connected to "+dataModel.getMovitNumber()+"</b></big>"), Toast.LENGTH_LONG );
		        msg.setGravity ( Gravity.CENTER, 0, 0 );
		        msg.show();
			}
			else
			{
		        Toast msg = Toast.makeText ( myContext, Html.fromHtml("<big><b>Error in Connection</b></big>"), Toast.LENGTH_LONG );
		        msg.setGravity ( Gravity.CENTER, 0, 0 );
		        msg.show();
			}
		        
			new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() 
	            {
	            }
	          }, 5000);
		}
	}
    
    /**
     * Works like iCallBySMSTask but sends the request through Communicator.httpCall; the row
     * handler picks this task when dataModel.isOnline() is true.
     */
    private class iCallTask extends AsyncTask<String, Void, String> 
	{
		String contactNumber = "";
		@Override
		protected String doInBackground(String... params) 
		{
			contactNumber = params[0].replaceAll ( "[^0-9]+", "" );
			try {
				Thread.sleep ( 2000 );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			MovitApplication dataModel = ((MovitApplication) myContext.getApplicationContext());
			Log.d ( mTag, "Connecting "+contactNumber+" and "+dataModel.getMovitNumber() );
			return Communicator.httpCall ( myContext.getApplicationContext(), contactNumber );
		}

		@Override
	    protected void onPostExecute ( String result )
		{
	        MovitApplication dataModel = ((MovitApplication) myContext.getApplicationContext());
			if ( result.equals ( "" ))
			{
    			Log.d ( mTag, "callNumber->"+contactNumber );
		        Toast msg = Toast.makeText ( myContext, Html.fromHtml("<big><b>Request Successful: Your call is being connected to "+dataModel.getMovitNumber()+"</b></big>"), Toast.LENGTH_LONG );
		        msg.setGravity ( Gravity.CENTER, 0, 0 );
		        msg.show();
			}
			else
			{
		        Toast msg = Toast.makeText ( myContext, Html.fromHtml("<big><b>Error in Connection</b></big>"), Toast.LENGTH_LONG );
		        msg.setGravity ( Gravity.CENTER, 0, 0 );
		        msg.show();
			}
		        
			new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() 
	            {
	            }
	          }, 5000);
		}
	}
	@Override
    public Dialog onCreateDialog ( Bundle savedInstanceState )
	{
		// Kept in a field so that the tasks and listeners can reach the Activity after this method
		// returns.
		myContext = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder ( myContext );
        final MovitApplication dataModel = ((MovitApplication) myContext.getApplicationContext());
        
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
    	View v = inflater.inflate(R.layout.missed_calls_dialog, null);
        
        // This is the same list reference the adapter reads, and row taps index into it, so the
        // two stay in step.
        missedCalls = dataModel.getMissedCalls();

        TextView title = (TextView)v.findViewById ( R.id.dialog_title );
        if ( title != null )
        {
        	// The count is taken once, when the dialog is created; for example, 3 calls gives "3 "
        	// followed by the header string.
        	title.setText ( missedCalls.size() + " " + getResources().getString ( R.string.missed_calls_dialog_header ));
        }
        Button clearList = (Button)v.findViewById ( R.id.btn_clear_list );
        clearList.setOnClickListener ( new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				AlertDialog alertDialog = new AlertDialog.Builder ( myContext ).create();
				alertDialog.setTitle ( "Are you sure?" );
				alertDialog.setMessage ( "Clear the missed calls list?" );
	        	
				alertDialog.setButton ( AlertDialog.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() 
					{
					        public void onClick(DialogInterface dialog, int which)
					        {
								// The model is cleared first, then receivers of ACTION_MISSED_CALL
								// are told the count is now 0, and only then is the fragment
								// dismissed.
								dataModel.clearMissedCalls();

								Intent intent = new Intent ( MovitActivity.ACTION_MISSED_CALL );
								intent.putExtra ( MovitActivity.PARAM_COUNT, 0 );
								myContext.sendBroadcast ( intent );

								dismiss();
					        }
					});
				alertDialog.setButton ( AlertDialog.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() 
					{
					        public void onClick(DialogInterface dialog, int which)
					        {
					        }
					});
				alertDialog.show();
			}
        });
        // missed_call_item should contain the text views MissedCallsAdaptor looks up; the adapter
        // skips any it cannot find.
        missedCallsAdapter = new MissedCallsAdaptor ( myContext, R.layout.missed_call_item, missedCalls );
        
        ListView missedCallsListView = (ListView)v.findViewById ( R.id.listView );
        missedCallsListView.setAdapter ( missedCallsAdapter );

     
        missedCallsAdapter.notifyDataSetChanged();

        missedCallsListView.setOnItemClickListener ( new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
		        // The position comes from the adapter, which reads this same list, so
		        // get(position) stays within range.
		        final MissedCallItem missedCall = missedCalls.get ( position );

		        if ( missedCall != null )
		        {
		        	AlertDialog alertDialog = new AlertDialog.Builder ( myContext ).create();
		        	alertDialog.setTitle ( "Return the missed call??" );
		        	alertDialog.setMessage ( "Do you want to connect Movit number with " + missedCall.getNumber() );
		        	
		        	alertDialog.setButton ( AlertDialog.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() 
		        		{
					        public void onClick(DialogInterface dialog, int which)
					        {
								// Movit must be armed first, and DND must then be off; each
								// failing check shows its own toast and leaves this dialog open.
								if ( dataModel.isMovitEnabled() )
								{
									if ( !dataModel.isDndEnabled() )
									{
										// Use the HTTP call when online, otherwise fall back to SMS
										if ( dataModel.isOnline() )
										{
											// The raw number is passed in and cleaned inside
											// doInBackground; the SMS task is used in the else
											// branch when the device is not online.
											iCallTask task = new iCallTask();
											task.execute(new String[] { missedCall.getNumber() });
										}
										else
										{
											iCallBySMSTask task = new iCallBySMSTask();
											task.execute(new String[] { missedCall.getNumber() });
										}
										// Dismissed right after execute; the task keeps running
										// and shows its toast through myContext.
										dismiss();
									}
									else
									{
										Toast msg = Toast.makeText ( myContext, Html.fromHtml("<big><b>DND is turned on, please turn it off.</b></big>"), Toast.LENGTH_LONG );
								        msg.setGravity ( Gravity.CENTER, 0, 0 );
								        msg.show();
									}
								}
								else
								{
									Toast msg = Toast.makeText ( myContext, Html.fromHtml("<big><b>Please arm Movit to use this feature.</b></big>"), Toast.LENGTH_LONG );
							        msg.setGravity ( Gravity.CENTER, 0, 0 );
							        msg.show();
								}
					        }
					    });
		        	alertDialog.setButton ( AlertDialog.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() 
						{
						        public void onClick(DialogInterface dialog, int which)
						        {
						        }
						});
		        	alertDialog.show();
		        }
			}
        });
        Button closeBtn = (Button)v.findViewById ( R.id.imageClose);
        closeBtn.setOnClickListener ( new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				dismiss();
			}
        });
        
        builder.setView ( v );
        return builder.create();
    }
}
