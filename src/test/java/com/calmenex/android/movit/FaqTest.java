/*
 * Walks the FAQ dialog from the main screen. Each icon's click returns the intent it started, and
 * the test launches that intent itself. It checks the pages shown in the steps pager, that a tap
 * ends the tutorial, and that the web icon sends a view intent.
 */
package com.calmenex.android.movit;

import static com.calmenex.android.movit.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The FAQ dialog from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FaqTest {

	private static Set<Integer> shown(ViewPager pager) {
		// Idles first so the pager has attached its pages; only pages near the current one are
		// children, so the set covers what is on screen or next to it.
		shadowOf(Looper.getMainLooper()).idle();
		Set<Integer> ids = new HashSet<>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			ImageView image = pager.getChildAt(i).findViewById(R.id.image);
			// Each page is identified by the drawable resource its image was created from.
			ids.add(shadowOf(image.getDrawable()).getCreatedFromResId());
		}
		return ids;
	}

	private static Intent click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		return shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void faqOpensVersionStepsTutorialWebAndCloses() {
		setRegisteredState(2);
		Activity main = Robolectric.buildActivity(MovitActivity.class).setup().get();
		main.findViewById(R.id.faq).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Version 1.0", ((TextView) dialog.findViewById(R.id.vesrion)).getText().toString());

		FaqStepsActivity steps = Robolectric.buildActivity(FaqStepsActivity.class,
				click(dialog, R.id.steps_img)).setup().get();
		ViewPager pager = steps.findViewById(R.id.pager);
		assertTrue(shown(pager).contains(R.drawable.faq_step1));
		assertEquals(7, pager.getAdapter().getCount());
		// Jumping without animation to index 6, the last of the 7 pages, makes the seventh step
		// image a child.
		pager.setCurrentItem(6, false);
		assertTrue(shown(pager).contains(R.drawable.faq_step7));

		Activity tutorial = Robolectric.buildActivity(TutorialActivity.class,
				click(dialog, R.id.tips_img)).setup().get();
		tutorial.findViewById(R.id.tutorialImage).performClick();
		assertTrue(tutorial.isFinishing());

		assertEquals(Intent.ACTION_VIEW, click(dialog, R.id.www_img).getAction());
		dialog.findViewById(R.id.imageClose).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}
}
