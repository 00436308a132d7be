/*
 * Covers the home tab and the news screens: the category tree FrameAct saves on start, the
 * back-key exit dialog, the banner pager and its dots, headline and button navigation, search, and
 * the news list with its side category list. Activities are either reached through startFrame or
 * built directly with Robolectric from the intent home would send. Views filled over the network
 * are polled with waitFor. One test restarts the inherited server on a patched seed file, and
 * another holds a chosen request with latches to show that a stale page is dropped. rows and
 * withText are static helpers shared by the tests.
 */
package com.android.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.travel.act.FrameAct;
import com.android.travel.act.SearchAct;
import com.android.travel.act.business.BusinessListAct;
import com.android.travel.act.category.CategoryItem;
import com.android.travel.act.category.ProductAllCategoryItem;
import com.android.travel.act.product.ProductListAct;
import com.android.travel.act.zixun.ZiXunDetailAct;
import com.android.travel.act.zixun.ZiXunListAct;
import com.android.travel.db.BuyiDB;
import com.android.travel.utils.AnimationTools;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import travel.stub.ApiServer;
import travel.stub.AppStart;

public class HomeNewsSearchTest extends AppTestBase {

	@Test
	public void startReplacesTheSavedCategoryTree() throws Exception {
		// An old category with id 99 is stored first, so finding three parents later shows that
		// startup replaced the saved tree rather than adding to it.
		BuyiDB db = new BuyiDB(RuntimeEnvironment.getApplication());
		ProductAllCategoryItem old = new ProductAllCategoryItem();
		old.setParentId("0"); old.setCategoryId("99"); old.setCategoryName("旧分类");
		db.addCategory(new ArrayList<>(Arrays.asList(old)));
		startFrame();
		// The tree is saved asynchronously after start, so the test polls until exactly three
		// parents exist.
		assertTrue(waitFor(() -> db.queryParentCategory().size() == 3));
		assertEquals("国内旅游", db.queryParentCategory().get(0).getCatName());
		assertEquals("西南线路", db.querySubCategory("1").get(1).getCatName());
	}

	@Test
	public void backKeyAsksToExitAndCancelStays() {
		FrameAct frame = startFrame();
		frame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出旅游?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the queued main-looper work so that the dismiss, and any finish caused by the
		// cancel click, take effect before the check.
		shadowOf(frame.getMainLooper()).idle();
		assertFalse(dialog.isShowing() || frame.isFinishing());
	}

	@Test
	public void bannerDotFollowsThePageAndTapsOpenDetails() throws Exception {
		Activity home = startFrame().getCurrentActivity();
		ViewPager pager = home.findViewById(R.id.viewPager);
		LinearLayout dots = home.findViewById(R.id.circleImagesGroup);
		assertTrue(waitFor(() -> pager.getAdapter() != null));
		pager.setCurrentItem(1);
		shadowOf(home.getMainLooper()).idle();
		// After moving to page 1, only the dot at index 1 may be selected.
		assertFalse(dots.getChildAt(0).isSelected() || !dots.getChildAt(1).isSelected() || dots.getChildAt(2).isSelected());
		String[] opened = new String[3];
		// Pager children are not in page order. Each child's left edge divided by the pager width
		// gives its page index, and the opened screen and its extras are recorded at that index.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			page.performClick();
			Intent intent = shadow(home).getNextStartedActivity();
			opened[page.getLeft() / pager.getWidth()] = intent.getComponent().getShortClassName() + intent.getExtras();
		}
		// Page 0 opens a business detail with bId 2, and pages 1 and 2 open product details with
		// pId 6 and 10.
		assertEquals("[.act.business.BusinessDetailActBundle[{bId=2}], .act.product.ProductDetailActBundle[{pId=6}], "
				+ ".act.product.ProductDetailActBundle[{pId=10}]]", Arrays.toString(opened));
	}

	@Test
	public void headlineAndButtonsOpenTheirScreens() throws Exception {
		Activity home = startFrame().getCurrentActivity();
		LinearLayout news = home.findViewById(R.id.advisoryLayout);
		assertTrue(waitFor(() -> news.getChildCount() == 10));
		// Child 1 of the headline layout opens the news detail for infoId 12.
		news.getChildAt(1).performClick();
		Intent intent = shadow(home).getNextStartedActivity();
		assertEquals(ZiXunDetailAct.class.getName() + "12", intent.getComponent().getClassName() + intent.getStringExtra("infoId"));
		// Each label is looked up by its visible text. Both the more link and the news button open
		// the news list.
		Object[][] buttons = { { "更多", ZiXunListAct.class }, { "旅游资讯", ZiXunListAct.class },
				{ "旅游产品", ProductListAct.class }, { "会员企业", BusinessListAct.class } };
		for (Object[] b : buttons) {
			withText(home, (String) b[0]).performClick();
			assertEquals(((Class<?>) b[1]).getName(), shadow(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void searchListsMatchingNewsAndOpensOne() throws Exception {
		Activity home = startFrame().getCurrentActivity();
		EditText edit = home.findViewById(R.id.searchEdit);
		edit.setText("九寨沟");
		// Enter in the search field starts SearchAct with the typed text as extra q. The search
		// button does the same, and that second intent is used to build SearchAct.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("九寨沟", shadow(home).getNextStartedActivity().getStringExtra("q"));
		withText(home, "搜索").performClick();
		Activity search = Robolectric.buildActivity(SearchAct.class, shadow(home).getNextStartedActivity()).setup().get();
		ListView list = search.findViewById(R.id.search_listview);
		// Only one seeded news item matches, so rows, which leaves out the footer, must be 1.
		assertTrue(waitFor(() -> rows(list) == 1));
		assertEquals("九寨沟景区实行分时段预约入园", ((TextView) list.getChildAt(0).findViewById(R.id.zixun_title_tv)).getText());
		shadowOf(list).performItemClick(0);
		// Tapping the result starts the news detail for a result, with infoId 2.
		assertEquals("2", shadow(search).getNextStartedActivityForResult().intent.getStringExtra("infoId"));
	}

	@Test
	public void emptySearchAndNoMatchToast() throws Exception {
		Activity home = startFrame().getCurrentActivity();
		withText(home, "搜索").performClick();
		// With an empty field, the button only toasts and starts nothing.
		assertEquals(home.getString(R.string.search_txt_empty), ShadowToast.getTextOfLatestToast());
		assertNull(shadow(home).getNextStartedActivity());
		// SearchAct is built directly with a query that matches nothing, to reach the no-match
		// toast.
		Robolectric.buildActivity(SearchAct.class, new Intent().putExtra("q", "火星")).setup();
		assertTrue(waitFor(() -> "没有找到相关资讯".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void newsListPagesAndListsACategory() throws Exception {
		ZiXunListAct act = startNewsList();
		ListView list = act.findViewById(R.id.zixun_listview);
		ListView side = act.findViewById(R.id.left_zixun_category_list);
		// Selecting row 9 of ten loads the next page, and 13 rows means the second page held
		// three. Selecting row 12 then asks for an empty third page.
		list.setSelection(9);
		assertTrue(waitFor(() -> rows(list) == 13));
		list.setSelection(12);
		assertTrue(waitFor(() -> "暂无更多数据".equals(ShadowToast.getTextOfLatestToast())));
		// Opening the side list sets the static left_isShow flag, which startNewsList resets.
		openCategories(act);
		assertTrue(AnimationTools.left_isShow);
		assertEquals("行业动态", ((CategoryItem) side.getItemAtPosition(0)).getCatName());
		// Item 1 is the second news category. Choosing it replaces the list with its six rows and
		// sets the title to its name.
		shadowOf(side).performItemClick(1);
		assertTrue(waitFor(() -> rows(list) == 6));
		assertEquals("政策法规", ((TextView) act.findViewById(R.id.title_text_tv)).getText());
	}

	@Test
	public void emptyCategoryShowsNoRowsOfThePreviousOne() throws Exception {
		// Stops the server and writes a copy of the seed with a third news category, id 103,
		// inserted after the second. A new server is then started on a free port and finds the
		// copy through the travel.seed property.
		server.stop();
		Path seed = Files.createTempFile("seed", ".json");
		Files.writeString(seed, Files.readString(Path.of("stubs/seed.json"))
				.replace("\"政策法规\"}", "\"政策法规\"}, {\"id\": \"103\", \"name\": \"出行提示\"}"));
		System.setProperty("travel.seed", seed.toString());
		server = ApiServer.start(0);
		System.clearProperty("travel.seed");
		Files.delete(seed);
		// Points the app at the new server's URL.
		System.setProperty("travel.server", server.url());
		ZiXunListAct act = startNewsList();
		ListView list = act.findViewById(R.id.zixun_listview);
		openCategories(act);
		shadowOf((ListView) act.findViewById(R.id.left_zixun_category_list)).performItemClick(2);
		// The new category has no news, so the list must show zero rows rather than keep the
		// previous category's rows.
		assertTrue(waitFor(() -> rows(list) == 0));
		assertEquals("出行提示", ((TextView) act.findViewById(R.id.title_text_tv)).getText());
	}

	@Test
	public void nextPageAskedBeforeACategoryChangeIsDropped() throws Exception {
		CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
		// The predicate picks out the request for page 2 of the list without a category. The two
		// latches go to holding with it, and release is counted down only after the category
		// change.
		holding(uri -> uri.contains("public_list?") && !uri.contains("category_id") && uri.endsWith("page=2"), asked, release);
		ZiXunListAct act = startNewsList();
		ListView list = act.findViewById(R.id.zixun_listview);
		// askNextPage is given the asked latch, so the page-2 request is already under way before
		// the category changes.
		askNextPage(list, asked);
		openCategories(act);
		shadowOf((ListView) act.findViewById(R.id.left_zixun_category_list)).performItemClick(1);
		assertTrue(waitFor(() -> rows(list) == 6));
		release.countDown();
		// For 1.5 s after the held page is released, the list must stay at the category's six
		// rows, which shows that the late page was dropped.
		assertFalse(AppStart.waitFor(() -> rows(list) != 6, 1500));
	}

	@Test
	public void newsDetailShowsItsTextAndScaledPicture() throws Exception {
		Activity act = Robolectric.buildActivity(ZiXunDetailAct.class, new Intent().putExtra("infoId", "7")).setup().get();
		ImageView picture = act.findViewById(R.id.zixun_img);
		// The picture loads asynchronously, and 640 is the intrinsic width the test expects of it.
		assertTrue(waitFor(() -> picture.getDrawable() != null && picture.getDrawable().getIntrinsicWidth() == 640));
		assertEquals("川西自驾游升温，稻城亚丁道路全线贯通", ((TextView) act.findViewById(R.id.zixun_title)).getText());
		assertEquals("2013-06-19 13:45", ((TextView) act.findViewById(R.id.zixun_time)).getText());
		assertTrue(((TextView) act.findViewById(R.id.zixun_content)).getText().toString().startsWith("随着稻城亚丁"));
		// The view's layout size is set to 340 by 255 and not left at the picture's own width.
		assertEquals(340 + "x" + 255, picture.getLayoutParams().width + "x" + picture.getLayoutParams().height);
	}

	/** The news list as home's travel button starts it, with its first page and categories in. */
	private ZiXunListAct startNewsList() throws Exception {
		// left_isShow is static, so it is reset before each list is built; otherwise an open side
		// list from an earlier test would carry over.
		AnimationTools.left_isShow = false;
		ZiXunListAct act = Robolectric.buildActivity(ZiXunListAct.class).setup().get();
		ListView side = act.findViewById(R.id.left_zixun_category_list);
		// Ten rows and a side adapter together mean that both the first page and the categories
		// have arrived.
		assertTrue(waitFor(() -> rows(act.findViewById(R.id.zixun_listview)) == 10 && side.getAdapter() != null));
		return act;
	}

	static int rows(ListView list) {
		// With no adapter the count is zero. Otherwise the footer views are subtracted so that
		// only data rows count.
		return list.getAdapter() == null ? 0 : list.getCount() - list.getFooterViewsCount();
	}

	static View withText(Activity act, String text) {
		ArrayList<View> found = new ArrayList<>();
		act.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Returns the first view in the window whose text contains the given text. found.get(0)
		// throws if none matches.
		return found.get(0);
	}
}
