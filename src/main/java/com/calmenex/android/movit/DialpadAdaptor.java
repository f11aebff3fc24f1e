/*
 * Supplies the image cells of a dialpad: each position from 0 to 11 gets a fixed drawable, and
 * position 9 shows a DND icon that depends on the registration state and DND flag in
 * MovitApplication, read again on every bind. The position alone picks the image, while the string
 * array sets the item count through ArrayAdapter.
 */
package com.calmenex.android.movit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

public class DialpadAdaptor extends ArrayAdapter<String> 
{	
	Context activityContext;
	int textViewResourceId;
	String[] items ;
	
	public DialpadAdaptor(Context context, int textViewResourceId, String[] data) 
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
	    
	    // The cast expects the application object to be MovitApplication, and it runs on every
	    // bind, not only for position 9.
	    MovitApplication dataModel = ((MovitApplication) activityContext.getApplicationContext());

	 
	    if (v == null) 
	    {
	            LayoutInflater vi = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // Inflated without a parent, so the layout root's own layout params are not
	            // applied; the view is handed back later as convertView for reuse.
	            v = vi.inflate(textViewResourceId, null);
	    }
	
	    ImageView image	= (ImageView)v.findViewById(R.id.tvImage);
	
	    if ( image != null )
	    {
	    	// Positions outside 0-11 leave the image untouched. On a recycled view it then keeps
	    	// whatever image it had before; only the DND toggle's hiding below is undone here.
	    	image.setVisibility ( View.VISIBLE );
	    	// Positions 0-8 map to num01-num09, 10 to num00 and 11 to del, so with a 12-item array
	    	// the tenth cell is the DND toggle and the last two are zero and delete.
	    	switch ( position )
	    	{
	    	case 0:
	    		image.setImageResource ( R.drawable.num01 );
	    		break;
	    	case 1:
	    		image.setImageResource ( R.drawable.num02 );
	    		break;
	    	case 2:
	    		image.setImageResource ( R.drawable.num03 );
	    		break;
	    	case 3:
	    		image.setImageResource ( R.drawable.num04 );
	    		break;
	    	case 4:
	    		image.setImageResource ( R.drawable.num05 );
	    		break;
	    	case 5:
	    		image.setImageResource ( R.drawable.num06 );
	    		break;
	    	case 6:
	    		image.setImageResource ( R.drawable.num07 );
	    		break;
	    	case 7:
	    		image.setImageResource ( R.drawable.num08 );
	    		break;
	    	case 8:
	    		image.setImageResource ( R.drawable.num09 );
	    		break;
	    	case 9:
	    		// DND toggle is hidden until registration is complete
	    		if ( dataModel.getUserInfo().getRegisteredState() < 2 )
	    		{
		    		// INVISIBLE, not GONE, keeps the cell's space, so the neighbouring cells do
		    		// not move; states 0 and 1 hide it.
		    		image.setVisibility ( View.INVISIBLE );
	    		}
	    		else
	    		{
		    		// Read at bind time, so the icon only changes when this position is bound
		    		// again, for example after notifyDataSetChanged.
		    		if ( dataModel.isDndEnabled() )
		    			image.setImageResource (R.drawable.dnd_on );
		    		else
		    			image.setImageResource (R.drawable.dnd_off );
	    		}
	    		break;
	    	case 10:
	    		image.setImageResource ( R.drawable.num00 );
	    		break;
	    	case 11:
	    		image.setImageResource ( R.drawable.del );
	    		break;
	    	}	
	    }
	    return v;
	}
		
}
