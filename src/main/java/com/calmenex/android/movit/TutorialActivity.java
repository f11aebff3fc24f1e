package com.calmenex.android.movit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Shows the tutorial on top of the screen that opened it. A tap or Back closes it.
 */
public class TutorialActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		findViewById(R.id.tutorialImage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
