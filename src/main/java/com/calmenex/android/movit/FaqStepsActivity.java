/*
 * Sets the FAQ layout, finds its ViewPager and gives it an adapter that reports PAGE_COUNT pages
 * and builds each page's fragment from its zero-based position.
 */
package com.calmenex.android.movit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Pager over the FAQ steps, one FaqStepPageFragment a page.
 */
public class FaqStepsActivity extends FragmentActivity {

	/**
	 * Seven pages, so getItem receives positions 0 to 6; FaqTest checks this count.
	 */
	static final int PAGE_COUNT = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq_steps);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return FaqStepPageFragment.newInstance(position);
			}

			@Override
			public int getCount() {
				return PAGE_COUNT;
			}
		});
	}
}
