/*
 * Array adapter for the SMS choice list: each row shows one string and a check mark, which is
 * visible only where the row position equals the notification id held by the application object.
 */
package com.calmenex.android.movit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SmsAdaptor extends ArrayAdapter<String> {

	Context activityContext;
    int textViewResourceId;
    String[] items;

    public SmsAdaptor(Context context, int resource, String[] objects) {
        super(context, resource, objects);
        this.activityContext = context;
        this.textViewResourceId = resource;
        this.items = objects;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        MovitApplication dataModel = (MovitApplication)activityContext.getApplicationContext();
        // Reuses a recycled row when the list passes one and inflates the item layout only when
        // none is given.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(this.textViewResourceId, null);
        }
        TextView smsText = (TextView) v.findViewById(R.id.nameText);
        ImageView checkMark = (ImageView) v.findViewById(R.id.smsSelected);
        if(smsText != null) {
        	smsText.setText(items[position]);
        }
        if(checkMark != null){
        	// With a stored id of 1, only the second row shows the check; INVISIBLE rather than
        	// GONE keeps the icon's space so the rows stay aligned.
        	if(dataModel.getSmSNotificationId() == position) {
        		checkMark.setVisibility(View.VISIBLE);
        	}
        	else {
        		checkMark.setVisibility(View.INVISIBLE);
        	}
        }
        return v;
    }

}
