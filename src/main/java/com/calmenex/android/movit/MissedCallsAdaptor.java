/*
 * Binds MissedCallItem entries to rows of the given layout, filling name, number, date and time
 * text views when the layout has them. Rows are reused through convertView. The items field and
 * ArrayAdapter hold the same list, so changes to that list appear after notifyDataSetChanged.
 */
package com.calmenex.android.movit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calmenex.android.movit.model.MissedCallItem;

import java.text.SimpleDateFormat;
import java.util.List;

public class MissedCallsAdaptor extends ArrayAdapter<MissedCallItem> 
{
	Context activityContext;
	int textViewResourceId;
	List<MissedCallItem> items ;
	
	public MissedCallsAdaptor(Context context, int textViewResourceId, List<MissedCallItem> data) 
	{
	    super(context, textViewResourceId, data);
	    this.activityContext = context;
	    this.textViewResourceId = textViewResourceId;
	    this.items = data;
	 
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent)
	{
	    View v = convertView;
	 
	    if (v == null) 
	    {
	            LayoutInflater vi = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(textViewResourceId, null);
	    }
	        
	    // The position comes from getCount, which ArrayAdapter takes from this same list, so the
	    // index is in range.
	    MissedCallItem item = items.get ( position );

	    TextView nameText= (TextView)v.findViewById ( R.id.nameText );
	    if ( nameText != null )
	    	nameText.setText ( item.getName() );
	    
	    TextView phoneText= (TextView)v.findViewById ( R.id.phoneText );
	    if ( phoneText != null )
	    	phoneText.setText ( "+"+item.getNumber() );
	    

	    // The day, month and year each take two digits, in the default locale and time zone; a new
	    // formatter is created on every bind.
	    SimpleDateFormat s = new SimpleDateFormat ( "dd/MM/yy" );
	    String dateString = s.format ( item.getDate().getTime() );
	    TextView dateText= (TextView)v.findViewById ( R.id.dateText );
	    if ( dateText != null )
	    	dateText.setText ( dateString );
	    
	    // hh is the 12-hour clock with an AM/PM marker, so 14:05 shows as 02:05 PM.
	    SimpleDateFormat s1 = new SimpleDateFormat ( "hh:mm a" );
	    String timeString = s1.format ( item.getDate().getTime() );
	    TextView timeText= (TextView)v.findViewById ( R.id.timeText );
	    if ( timeText != null )
	    	timeText.setText ( timeString );

	    return v;
	}
	
}
