/*
 * Builds the help dialog as a DialogFragment wrapping the faq_dialog layout in an AlertDialog.
 * onCreateDialog inflates the view, writes the app's version name into it from the package
 * manager, and gives each image a click handler. Two images open in-app screens (FaqStepsActivity
 * and TutorialActivity), three open web pages through ACTION_VIEW, and the close button dismisses
 * the fragment.
 */
package com.calmenex.android.movit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class FaqDialog extends DialogFragment
{
	
	@Override
    public Dialog onCreateDialog ( Bundle savedInstanceState )
	{
		// Final so that the anonymous listeners below can use it to build their intents.
		final Context myContext = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder ( myContext );
        
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
    	// Inflated with no parent because AlertDialog.Builder.setView attaches it to the dialog
    	// later.
    	View v = inflater.inflate(R.layout.faq_dialog, null);
       
        TextView versionText	= (TextView)v.findViewById( R.id.vesrion);
        PackageInfo pInfo;
		try {
			// Flag 0 asks for no extra package data, since only versionName is needed; if
			// NameNotFoundException is thrown, the layout's own text stays in place.
			pInfo = myContext.getPackageManager().getPackageInfo ( myContext.getPackageName(), 0);
			 versionText.setText ( "Version "+pInfo.versionName );
		} catch (PackageManager.NameNotFoundException e) {
		}

        ImageView stepsImg = (ImageView)v.findViewById ( R.id.steps_img );
        stepsImg.setOnClickListener ( new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent ( myContext, FaqStepsActivity.class );
				// This is the Fragment's startActivity, so the fragment has to be attached when
				// the image is tapped, otherwise it throws IllegalStateException.
				startActivity ( intent );
			}
        });
        
        ImageView tipsImg = (ImageView)v.findViewById ( R.id.tips_img );
        tipsImg.setOnClickListener ( new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent ( myContext, TutorialActivity.class );
				startActivity ( intent );
			}
        });
        
        ImageView wwwImg = (ImageView)v.findViewById ( R.id.www_img );
        wwwImg.setOnClickListener ( new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				String url = "http://www.app-site.example/";
				Uri uri = Uri.parse( url );
				// ACTION_VIEW with an http(s) URI lets the system choose a browser; if no app can
				// handle it, startActivity throws ActivityNotFoundException.
				Intent browserIntent = new Intent ( Intent.ACTION_VIEW, uri );
				startActivity ( browserIntent );
			}
        });
        
        ImageView fbImg = (ImageView)v.findViewById( R.id.fb_img );
        fbImg.setOnClickListener ( new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				String url = "https://www.facebook.com/pages/example-page/0000000000000000";
				Uri uri = Uri.parse( url );
				Intent browserIntent = new Intent ( Intent.ACTION_VIEW, uri );
				startActivity ( browserIntent );
			}
        });
        
		
        ImageView istagImg = (ImageView)v.findViewById( R.id.istag_img );
        istagImg.setOnClickListener ( new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				String url = "https://instagram.com/example-page/";
				Uri uri = Uri.parse( url );
				Intent browserIntent = new Intent ( Intent.ACTION_VIEW, uri );
				startActivity ( browserIntent );
			}
        });
        
        Button closeBtn = (Button)v.findViewById ( R.id.imageClose);
        closeBtn.setOnClickListener ( new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				// Dismissing through the fragment removes the fragment as well, so the dialog is
				// not recreated after a configuration change.
				dismiss();
			}
        });

        builder.setView ( v );
        return builder.create();
    }
}
