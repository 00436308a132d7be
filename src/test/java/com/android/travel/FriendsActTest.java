/*
 * Exercises the Friends tab feed for a signed-in member. openFriends signs in, starts the frame
 * and taps the Friends tab, and the tests then poll the ListViewEx adapter as pages arrive from
 * the inherited server. The frame field is kept from openFriends so that a test can tap the tab
 * again later. Paging is driven by setSelection near the end of the list, and the end of the data
 * is recognised by the NO_MORE toast. Row text is read by building an adapter view and joining its
 * texts.
 */
package com.android.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.travel.act.FrameAct;
import com.android.travel.act.ListViewEx;
import com.android.travel.act.business.BusinessDetailAct;
import com.android.travel.act.product.ProductDetailAct;
import com.android.travel.act.zixun.ZiXunDetailAct;

import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import travel.stub.AppStart;

public class FriendsActTest extends AppTestBase {
	/**
	 * The toast text the feed shows when a requested page comes back empty, as scrollToEnd waits
	 * for it.
	 */
	static final String NO_MORE = "暂无更多信息";

	/** A request to the stand-in, as another screen of the app would make it. */
	private String api(String path) throws Exception {
		// The path is followed by "&app_id=36", so the path must already carry a query string. The
		// raw response body is returned, decoded as UTF-8.
		return new String(new URL(server.url() + "/api/app/" + path + "&app_id=36").openStream().readAllBytes(), "UTF-8");
	}

	private FrameAct frame;

	private Activity openFriends(String code) {
		signIn(code);
		frame = startFrame();
		frame.findViewById(R.id.friends_layout).performClick();
		return frame.getCurrentActivity();
	}

	private String row(ListViewEx list, int position) {
		// Builds a fresh view for the position, with no recycled view, so the text comes only from
		// that row's data. The expected strings show each text ending in a newline.
		return AppStart.texts(list.getAdapter().getView(position, null, list));
	}

	/** Scrolls to the last row twice: the second page comes, then an empty one says there is no more. */
	private void scrollToEnd(ListViewEx list) throws Exception {
		// The first page holds 10 rows plus the footer, which makes 11. Selecting row 9 asks for
		// the next page, and 14 rows plus the footer give 15.
		list.setSelection(9);
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 15));
		// Row 13 is the last data row, so selecting it asks for a third page, which comes back
		// empty and raises the toast.
		list.setSelection(13);
		assertTrue(waitFor(() -> NO_MORE.equals(ShadowToast.getTextOfLatestToast())));
		// Waits a fixed 500 ms on a condition that is never true. This lets a repeated empty-page
		// answer and its toast finish before the caller counts toasts or checks the footer.
		AppStart.waitFor(() -> false, 500); // a page asked while the empty one was handled says so again
	}

	private Intent tap(Activity friends, ListViewEx list, int position) {
		// The click passes no view and id 0, so the adapter position alone decides which detail
		// screen opens and which extra it gets.
		list.performItemClick(null, position, 0);
		return shadow(friends).getNextStartedActivity();
	}

	/** member1 follows businesses 2 and 3: 14 rows, the three kinds, newest first, paged by ten. */
	@Test
	public void feedShowsThreeKindsPagesAndOpensEach() throws Exception {
		Activity friends = openFriends("member1");
		ListViewEx list = friends.findViewById(R.id.friendsLv);
		// 11 is the ten rows of the first page plus the footer view.
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 11));
		assertTrue(row(list, 0).startsWith("成都锦程旅游有限公司\n2013-07-01 08:50 发布了\n四川发布高原旅游安全提示\n"));
		assertEquals("广州环球出境旅游\n2013-06-20 09:00 发布了\n法意瑞十二日深度游\n价格： ￥15800\n", row(list, 3));
		View product = list.getAdapter().getView(3, null, list);
		assertEquals(View.VISIBLE, product.findViewById(R.id.thumbnail_layout).getVisibility());
		assertTrue(row(list, 7).startsWith("北京长城票务中心\n长城票务"));

		scrollToEnd(list);
		// Once no more data can come, the footer is hidden.
		assertEquals(View.GONE, list.getFootView().getVisibility());

		// Rows 0, 3 and 7 are a news item, a product and a business, and each opens its own detail
		// screen keyed by infoId, pId or bId.
		Intent news = tap(friends, list, 0);
		assertEquals(ZiXunDetailAct.class.getName(), news.getComponent().getClassName());
		assertEquals("13", news.getStringExtra("infoId"));
		Intent item = tap(friends, list, 3);
		assertEquals(ProductDetailAct.class.getName(), item.getComponent().getClassName());
		assertEquals("8", item.getStringExtra("pId"));
		Intent business = tap(friends, list, 7);
		assertEquals(BusinessDetailAct.class.getName(), business.getComponent().getClassName());
		assertEquals("5", business.getStringExtra("bId"));
	}

	@Test
	public void emptyFeedShowsTips() throws Exception {
		// Unfollows business 1 for member4 before the tab opens, so that member4's feed comes back
		// empty, as the test then expects.
		api("business/cancel_friend?code=member4&business_id=1");
		Activity friends = openFriends("member4");
		View tips = friends.findViewById(R.id.emptyTips);
		assertTrue(waitFor(() -> tips.getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, friends.findViewById(R.id.friendsLv).getVisibility());
		// The whole window then reads only the tab title and the empty-feed tip.
		assertEquals("商友圈\n暂无商友动态\n", AppStart.texts(friends.getWindow().getDecorView()));
	}

	/** After paging to the end and back to the top, re-tapping the open Friends tab loads the first page afresh. */
	@Test
	public void retapRefreshesFromFirstPage() throws Exception {
		Activity friends = openFriends("member1");
		ListViewEx list = friends.findViewById(R.id.friendsLv);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 11));
		scrollToEnd(list);
		// This is the toast count after paging to the end, used below to show that the refresh
		// adds no further toast.
		int toasts = ShadowToast.shownToastCount();

		list.setSelection(0);
		// Has member2 follow business 5, which the test expects to put a new newest row from that
		// business at the top of member1's feed.
		api("business/friend?code=member2&business_id=5");
		frame.findViewById(R.id.friends_layout).performClick();
		assertTrue(waitFor(() -> row(list, 0).startsWith("北京长城票务中心")));
		// The count is still 11, so the refresh replaced the list with the first page instead of
		// appending to it.
		assertEquals(11, list.getAdapter().getCount());
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertTrue(row(list, 1).startsWith("成都锦程旅游有限公司\n2013-07-01 08:50"));
	}
}
