/*
 * Robolectric tests of the business list and business detail screens, run against the per-test API
 * server that AppTestBase starts. Each test seeds or changes server data with direct HTTP calls,
 * builds the activity, waits for its asynchronous loads with waitFor, and then checks joined view
 * texts, toasts, logo pixels and the intents the screen started. Side-list choices go through the
 * title category button and a row click, and the shown flag is reset before each test. The last
 * two tests hold a page-2 request in a proxy and check that its late answer is dropped once the
 * list has changed.
 */
package com.android.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.travel.act.LoginAct;
import com.android.travel.act.business.BusinessDetailAct;
import com.android.travel.act.business.BusinessListAct;
import com.android.travel.utils.AnimationTools;

import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import travel.stub.AppStart;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BusinessTest extends AppTestBase {

	/**
	 * The flag is a static field, so without this reset its value would carry over from an earlier
	 * test in the same run.
	 */
	@Before
	public void sideListHidden() {
		AnimationTools.left_isShow = false;
	}

	/**
	 * Sends a GET to the server directly, bypassing the app, and decodes the whole body as UTF-8;
	 * used to seed data and to read back server state.
	 */
	private String call(String query) throws Exception {
		return new String(new URL(server.url() + "/api/app/" + query).openStream().readAllBytes(), "UTF-8");
	}

	/**
	 * Placeholder or missing drawables fail the instanceof test, so a wait on this only succeeds
	 * once the loaded bitmap is set. The alpha is forced opaque: rgb 0x2E7D32 matches pixel
	 * 0xFF2E7D32.
	 */
	private static boolean logo(ImageView iv, int rgb) {
		return iv.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(1, 1) == (0xFF000000 | rgb);
	}

	/** The category button, then a row of the side list. */
	private static void side(Activity act, int listId, int position) throws InterruptedException {
		// The side list is opened and laid out first, so the row click reaches a list that is
		// showing.
		openCategories(act);
		((ListView) act.findViewById(listId)).performItemClick(null, position, position);
	}

	/**
	 * Accepts either an activity, whose whole decor view is read, or a single view such as the row
	 * list.
	 */
	private static String texts(Object shown) {
		return AppStart.texts(shown instanceof Activity ? ((Activity) shown).getWindow().getDecorView() : (View) shown);
	}

	/**
	 * The extra "bId" picks the business whose detail is loaded.
	 */
	private static BusinessDetailAct detail(String bId) throws Exception {
		BusinessDetailAct act = Robolectric.buildActivity(BusinessDetailAct.class, new Intent().putExtra("bId", bId)).setup().get();
		TextView company = act.findViewById(R.id.bdetail_company);
		// Waits for either outcome, the company name filled in or a login screen started for a
		// result, so that tests of an expired code return without the full timeout. The waitFor
		// result is ignored here; callers make the assertions.
		waitFor(() -> company.length() > 0 || shadow(act).peekNextStartedActivityForResult() != null);
		return act;
	}

	@Test
	public void listFromHomePagesFiltersAndOpensDetail() throws Exception {
		// Seven new members each get a business in category 1, which together with the existing
		// data makes the list need a second page.
		for (int i = 0; i < 7; i++) {
			String code = new JSONObject(call("user/create_binding?type=sina&token=t" + i)).getString("code");
			call("business/update?code=" + code + "&business_cats=1&business_name=New" + i);
		}
		Activity home = startFrame().getCurrentActivity();
		ArrayList<View> found = new ArrayList<View>();
		// The home button is found by its label text.
		home.getWindow().getDecorView().findViewsWithText(found, home.getString(R.string.home_member), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		// Robolectric only records started activities, so the list screen is built from the intent
		// that the home screen recorded.
		BusinessListAct list = Robolectric.buildActivity(BusinessListAct.class, shadow(home).getNextStartedActivity()).setup().get();
		ListView rows = list.findViewById(R.id.business_listview);
		assertTrue(waitFor(() -> rows.getCount() == 11));
		// Selecting row 9 of 11 scrolls near the end, which asks for the next page; the count then
		// grows to 13.
		rows.setSelection(9);
		assertTrue(waitFor(() -> rows.getCount() == 13));
		rows.setSelection(11);
		assertTrue(waitFor(() -> texts(list).contains("杭州西湖国际旅行社\n联系人：王丽\n电    话：0571-87651234\n发布了资讯：杭州推出旅游年卡")));
		// getChildAt counts from the first visible row, so the adapter position is shifted by
		// getFirstVisiblePosition to reach the view for position 11.
		View last = rows.getChildAt(11 - rows.getFirstVisiblePosition());
		assertTrue(waitFor(() -> logo((ImageView) last.findViewById(R.id.business_thumbnail_iv), 0x2E7D32)));
		rows.performItemClick(last, 11, 11);
		assertEquals("1", shadow(list).getNextStartedActivityForResult().intent.getStringExtra("bId"));

		// Side-list row 1 filters to a single category, which leaves three rows; the side list's
		// own texts come first in the window text.
		side(list, R.id.left_business_category_list, 1);
		assertTrue(waitFor(() -> rows.getCount() == 3));
		assertTrue(texts(list).startsWith("分类\n首页\n出境旅游\n"));
		assertTrue(texts(rows).startsWith("北京长城票务中心\n") && texts(rows).contains("广州环球出境旅游\n"));
	}

	@Test
	public void emptyCategoryClearsTheRows() throws Exception {
		// These three members are moved into category 1, which leaves category 2 (side-list row 2)
		// with no businesses.
		for (String code : new String[] { "member1", "member4", "member5" })
			call("business/update?code=" + code + "&business_cats=1");
		BusinessListAct list = Robolectric.buildActivity(BusinessListAct.class).setup().get();
		ListView rows = list.findViewById(R.id.business_listview);
		assertTrue(waitFor(() -> rows.getCount() == 6));
		side(list, R.id.left_business_category_list, 2);
		assertTrue(waitFor(() -> ShadowToast.showedToast("暂无数据")));
		// The category name stays on screen while the rows hold no contact lines.
		assertTrue(texts(list).contains("酒店票务") && !texts(rows).contains("联系人"));
	}

	@Test
	public void detailSideListSwitchesAndPages() throws Exception {
		// Eight more products for member2 make the product list need a second page: 11 rows, then
		// 12, then the no-more-products toast.
		for (int i = 0; i < 8; i++)
			call("product/create?code=member2&price=1&title=P" + i);
		BusinessDetailAct act = detail("2");
		assertTrue(texts(act).contains("成都锦程旅游有限公司\n联系人：李强\n电    话：028-86123456\n拨打电话\n关注\n分享\n锦程旅游深耕川西"));
		assertTrue(waitFor(() -> logo((ImageView) act.findViewById(R.id.bdetail_thumbail), 0xC62828)));
		act.findViewById(R.id.bdetail_callPhone).performClick();
		Intent dial = shadow(act).getNextStartedActivity();
		// Action and data are joined so that a single assertion checks both the dial action and
		// the phone number.
		assertEquals(Intent.ACTION_CALL + " tel:028-86123456", dial.getAction() + " " + dial.getDataString());

		ListView rows = act.findViewById(R.id.bdetail_listview);
		// On the detail side list, row 0 shows products, row 1 shows information and row 2 shows
		// the company details with the row list hidden.
		side(act, R.id.left_bdetail_category_list, 0);
		assertTrue(waitFor(() -> rows.getCount() == 11));
		rows.setSelection(9);
		assertTrue(waitFor(() -> rows.getCount() == 12));
		rows.setSelection(10);
		assertTrue(waitFor(() -> "暂无更多产品".equals(ShadowToast.getTextOfLatestToast())));
		side(act, R.id.left_bdetail_category_list, 1);
		assertTrue(waitFor(() -> "暂无更多资讯".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(texts(rows).startsWith("四川发布高原旅游安全提示") && texts(act).contains("企业资讯"));
		rows.performItemClick(null, 0, 0);
		// The first information row opens the information screen with the id "13".
		assertEquals("13", shadow(act).getNextStartedActivityForResult().intent.getStringExtra("infoId"));
		side(act, R.id.left_bdetail_category_list, 0);
		rows.requestLayout(); // laid out again before the first page comes, as a late thumbnail does
		// After switching back to products, the newest product comes first, so P7 leads.
		assertTrue(waitFor(() -> texts(rows).startsWith("P7\n")));
		rows.performItemClick(null, 0, 0);
		assertEquals("22", shadow(act).getNextStartedActivityForResult().intent.getStringExtra("pId"));
		side(act, R.id.left_bdetail_category_list, 2);
		assertTrue(rows.getVisibility() == View.GONE && texts(act).contains("企业详情"));
	}

	@Test
	public void emptyListOfTheDetailShowsNoRowsOfTheOther() throws Exception {
		// The arrays are indexed by i: for i = 0 the business has only a product, so the product
		// list shows T0 and the end toast, and switching to information (1 - i) brings the
		// information-empty toast. That is why empty lists the information text first.
		String[] kinds = { "product", "information" }, more = { "暂无更多产品", "暂无更多资讯" }, empty = { "暂无资讯数据", "暂无产品数据" };
		for (int i = 0; i < 2; i++) {
			String code = new JSONObject(call("user/create_binding?type=sina&token=only" + i)).getString("code");
			call("business/update?code=" + code + "&business_name=Only" + i);
			call(kinds[i] + "/create?code=" + code + "&title=T" + i);
			// The test expects the two businesses created here to get ids 6 and 7.
			BusinessDetailAct act = detail(String.valueOf(6 + i));
			ListView rows = act.findViewById(R.id.bdetail_listview);
			side(act, R.id.left_bdetail_category_list, i);
			String row = "T" + i + "\n", last = more[i], none = empty[i];
			assertTrue(waitFor(() -> texts(rows).startsWith(row) && ShadowToast.showedToast(last)));
			side(act, R.id.left_bdetail_category_list, 1 - i);
			assertTrue(waitFor(() -> ShadowToast.showedToast(none)));
			assertEquals(View.GONE, rows.getVisibility());
		}
	}

	@Test
	public void businessWithoutContactShowsItsName() throws Exception {
		// An empty contact is stored, and the detail still shows the company name with a blank
		// contact line.
		call("business/update?code=member4&business_contact=");
		assertTrue(texts(detail("4")).contains("三亚椰风度假酒店管理\n联系人：\n"));
	}

	@Test
	public void signedInFollowsAndUnfollows() throws Exception {
		// member4 follows business 2 and then stops following; the label flips each time, and the
		// server's detail record confirms the follow flag.
		signIn("member4");
		BusinessDetailAct act = detail("2");
		TextView label = act.findViewById(R.id.business_detail_attention);
		assertEquals("关注", label.getText().toString());
		act.findViewById(R.id.bdetail_attention).performClick();
		assertTrue(waitFor(() -> "取消关注".equals(label.getText().toString())));
		assertTrue(call("business/detail?code=member4&business_id=2").contains("\"follow\":\"true\""));
		act.findViewById(R.id.bdetail_attention).performClick();
		assertTrue(waitFor(() -> "关注".equals(label.getText().toString())));
		assertTrue(call("business/detail?code=member4&business_id=2").contains("\"follow\":\"false\""));
	}

	@Test
	public void followWithoutSignInOpensLogin() throws Exception {
		BusinessDetailAct act = detail("2");
		act.findViewById(R.id.bdetail_attention).performClick();
		IntentForResult login = shadow(act).getNextStartedActivityForResult();
		assertEquals(LoginAct.class.getName(), login.intent.getComponent().getClassName());
		assertEquals("businessDetail", login.intent.getStringExtra("type"));
		// A follow tap while signed out opens LoginAct for a result, tagged with the
		// "businessDetail" type and this request code.
		assertEquals(9990, login.requestCode);
	}

	@Test
	public void expiredCodeSendsToLogin() throws Exception {
		// The server rejects this code, so opening the detail sends the person straight to login
		// with the expiry toast.
		signIn("expired");
		BusinessDetailAct act = detail("2");
		IntentForResult login = shadow(act).getNextStartedActivityForResult();
		assertEquals("businessDetail", login.intent.getStringExtra("type"));
		assertEquals("授权已过期，请重新授权！", ShadowToast.getTextOfLatestToast());
		// After the login intent is cleared, follow and call taps must start nothing.
		shadow(act).clearNextStartedActivities();
		act.findViewById(R.id.bdetail_attention).performClick();
		act.findViewById(R.id.bdetail_callPhone).performClick();
		assertNull(shadow(act).getNextStartedActivity());
	}

	@Test
	public void nextPageAskedBeforeACategoryChangeIsDropped() throws Exception {
		for (int i = 0; i < 7; i++) {
			String code = new JSONObject(call("user/create_binding?type=sina&token=n" + i)).getString("code");
			call("business/update?code=" + code + "&business_cats=1&business_name=New" + i);
		}
		CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
		// Only the page-2 request of the unfiltered list is held, so that the category switch
		// below can load while the old page is still pending.
		holding(uri -> uri.contains("public_list?") && !uri.contains("category_id") && uri.endsWith("page=2"), asked, release);
		BusinessListAct list = Robolectric.buildActivity(BusinessListAct.class).setup().get();
		ListView rows = list.findViewById(R.id.business_listview);
		assertTrue(waitFor(() -> rows.getCount() == 11));
		askNextPage(rows, asked);
		side(list, R.id.left_business_category_list, 1);
		assertTrue(waitFor(() -> rows.getCount() == 3 && ShadowToast.showedToast("暂无更多数据")));
		// Once the held page is let through, the count must stay at 3 for 1.5 s; assertFalse
		// passes only if the condition never became true.
		release.countDown();
		assertFalse(AppStart.waitFor(() -> rows.getCount() != 3, 1500));
	}

	@Test
	public void nextPageAskedBeforeTheDetailSwitchesListsIsDropped() throws Exception {
		for (int i = 0; i < 8; i++)
			call("product/create?code=member2&price=1&title=P" + i);
		CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
		// Only the page-2 request of the product list is held, so switching to information can
		// finish first.
		holding(uri -> uri.contains("product/public_list?") && uri.endsWith("page=2"), asked, release);
		BusinessDetailAct act = detail("2");
		ListView rows = act.findViewById(R.id.bdetail_listview);
		side(act, R.id.left_bdetail_category_list, 0);
		assertTrue(waitFor(() -> rows.getCount() == 11));
		askNextPage(rows, asked);
		side(act, R.id.left_bdetail_category_list, 1);
		assertTrue(waitFor(() -> ShadowToast.showedToast("暂无更多资讯")));
		release.countDown();
		// After release, the information list and its heading must stay on screen, meaning the
		// late product page was not applied.
		assertFalse(AppStart.waitFor(() -> !texts(act).contains("企业资讯") || !texts(rows).startsWith("四川发布高原旅游安全提示"), 1500));
	}
}
