/*
 * Drives the tab frame from startFrame. One test checks that home is the first tab, and that
 * tapping the info tab without signing in starts LoginAct for a result with type "info". The other
 * waits until the home page has filled its headlines and banners.
 */
package com.android.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.android.travel.act.FrameAct;
import com.android.travel.act.HomePageAct;
import com.android.travel.act.LoginAct;

import org.junit.Test;

public class FrameActTest extends AppTestBase {

	@Test
	public void startsOnHomeAndInfoTabAsksForSignIn() throws Exception {
		FrameAct frame = startFrame();
		assertTrue(frame.getCurrentActivity() instanceof HomePageAct);
		frame.findViewById(R.id.info_layout).performClick();
		Intent intent = shadow(frame).getNextStartedActivityForResult().intent;
		assertEquals(LoginAct.class.getName(), intent.getComponent().getClassName());
		assertEquals("info", intent.getStringExtra("type"));
	}

	@Test
	public void homeShowsSeededBannersAndTenHeadlines() throws Exception {
		Activity home = startFrame().getCurrentActivity();
		LinearLayout news = home.findViewById(R.id.advisoryLayout);
		ViewPager banners = home.findViewById(R.id.viewPager);
		// The headline rows and the banner adapter both arrive asynchronously, so the test polls
		// for both together before counting. Three banner pages go with three indicator dots.
		assertTrue(waitFor(() -> news.getChildCount() == 10 && banners.getAdapter() != null));
		assertEquals(3, banners.getAdapter().getCount());
		assertEquals(3, ((LinearLayout) home.findViewById(R.id.circleImagesGroup)).getChildCount());
	}
}
