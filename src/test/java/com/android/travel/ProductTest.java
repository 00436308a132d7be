/*
 * Covers the product list and product detail screens. openList starts the frame, waits until three
 * parent categories are stored, taps home's product button and builds ProductListAct from the
 * intent it started, returning once ten rows show. Tests then page the list, pick sub-categories
 * from the expandable tree with choose, restart the server on a patched seed, hold requests with
 * latches, and open ProductDetailAct by tapping rows. The intent field keeps the last detail
 * intent so that a result can be fed back to the list.
 */
package com.android.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.travel.act.FrameAct;
import com.android.travel.act.product.ProductDetailAct;
import com.android.travel.act.product.ProductItem;
import com.android.travel.act.product.ProductListAct;
import com.android.travel.db.BuyiDB;
import com.android.travel.utils.AnimationTools;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import travel.stub.ApiServer;
import travel.stub.AppStart;

public class ProductTest extends AppTestBase {

	/** Home's product button, once FrameAct has saved the category tree; waits for the first page. */
	private ProductListAct openList() throws Exception {
		AnimationTools.left_isShow = false;
		FrameAct frame = startFrame();
		// The list's category tree is read from this database, which is filled after start, so the
		// test waits for all three parents first.
		assertTrue(waitFor(() -> new BuyiDB(frame).queryParentCategoryByExpandable().size() == 3));
		Activity home = frame.getCurrentActivity();
		ArrayList<View> found = new ArrayList<View>();
		home.getWindow().getDecorView().findViewsWithText(found, home.getString(R.string.home_product), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		// The list is built from the intent home started, so it runs inside this test rather than
		// being launched for real.
		ProductListAct list = Robolectric.buildActivity(ProductListAct.class, shadow(home).getNextStartedActivity()).setup().get();
		assertTrue(waitFor(() -> rows(list) == 10));
		return list;
	}

	private static int rows(ProductListAct list) {
		ListView lv = list.findViewById(R.id.product_listview);
		// Returns -1 while there is no adapter, so a wait for 0 rows is not met before the list
		// exists.
		return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	private static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/** Opens the category tree, expands a group and chooses one of its sub-categories. */
	private static void choose(ProductListAct list, int group, int child) throws InterruptedException {
		openCategories(list);
		ExpandableListView tree = list.findViewById(R.id.product_expandLv);
		// A group click toggles expansion, so the group is clicked only when it is collapsed;
		// clicking an expanded group would close it.
		if (!tree.isGroupExpanded(group))
			tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
		// settle runs before the child's flat position is computed, because that position exists
		// only once the group is expanded.
		settle(list);
		// Turns the group and child pair into a position in the flattened list, which counts group
		// headers and expanded children.
		int flat = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		tree.performItemClick(null, flat, 0);
	}

	@Test
	public void listPagesAndCategoryTree() throws Exception {
		ProductListAct list = openList();
		ListView lv = list.findViewById(R.id.product_listview);
		lv.setSelection(9);
		// 14 rows means the second page added four to the first ten. Selecting row 13 then asks
		// for an empty page, which toasts.
		assertTrue(waitFor(() -> rows(list) == 14));
		lv.setSelection(13);
		assertTrue(waitFor(() -> "暂无更多数据".equals(ShadowToast.getTextOfLatestToast())));
		// The empty page leaves the count at 14.
		assertEquals(14, rows(list));

		// Group 1, child 1 is the sub-category whose two products are checked below.
		choose(list, 1, 1);
		// The tree still has three groups after the choice.
		assertEquals(3, ((ExpandableListView) list.findViewById(R.id.product_expandLv)).getExpandableListAdapter().getGroupCount());
		assertTrue(waitFor(() -> rows(list) == 2));
		assertEquals("欧洲深度游", text(list, R.id.title_text_tv));
		assertEquals("德法荷比十日游", ((ProductItem) lv.getItemAtPosition(0)).getProductTitle());
	}

	@Test
	public void emptyCategoryShowsNoRowsOfThePreviousOne() throws Exception {
		// Adds a third child with id 23 to the second category group, so choose(list, 1, 2)
		// reaches a sub-category that has no products.
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), "UTF-8"));
		seed.getJSONArray("product_categories").getJSONObject(1).getJSONArray("children")
				.put(new JSONObject().put("id", "23").put("name", "日韩线路"));
		File file = File.createTempFile("seed", ".json");
		Files.write(file.toPath(), seed.toString().getBytes("UTF-8"));
		// Restarts the server on a free port with the patched seed and points the app at the new
		// URL. The seed property is cleared right after the start, so it does not carry over to
		// later server starts.
		server.stop();
		System.setProperty("travel.seed", file.getPath());
		server = ApiServer.start(0);
		System.clearProperty("travel.seed");
		System.setProperty("travel.server", server.url());

		ProductListAct list = openList();
		choose(list, 1, 1);
		assertTrue(waitFor(() -> rows(list) == 2));
		choose(list, 1, 2);
		// The previous sub-category's two rows must be gone, not kept.
		assertTrue(waitFor(() -> rows(list) == 0));
		assertEquals("日韩线路", text(list, R.id.title_text_tv));
	}

	@Test
	public void nextPageAskedBeforeACategoryChangeIsDropped() throws Exception {
		CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
		// Picks out the request for page 2 of the list without a category, to be held with the two
		// latches until release is counted down.
		holding(uri -> uri.contains("public_list?") && !uri.contains("category_id") && uri.endsWith("page=2"), asked, release);
		ProductListAct list = openList();
		askNextPage(list.findViewById(R.id.product_listview), asked);
		choose(list, 1, 1);
		// Besides the two rows of the chosen sub-category, the no-more toast must have been shown
		// by now.
		assertTrue(waitFor(() -> rows(list) == 2 && ShadowToast.showedToast("暂无更多数据")));
		release.countDown();
		// After the stale page is released, the list must keep exactly two rows for 1.5 s.
		assertFalse(AppStart.waitFor(() -> rows(list) != 2, 1500));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rowWithoutPictureGetsNoPictureOfTheRowItsViewShowedBefore() throws Exception {
		// Adds eight products with only a title for member1, before the list opens.
		for (int i = 0; i < 8; i++)
			new URL(server.url() + "/api/app/product/create?code=member1&title=N" + i).openStream().close();
		CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
		// Every request under /img/prod is held, so no product picture finishes loading while the
		// list scrolls.
		holding(uri -> uri.startsWith("/img/prod"), asked, release);
		ProductListAct list = openList();
		ListView lv = list.findViewById(R.id.product_listview);
		// Scroll steps are measured in row heights.
		int height = lv.getChildAt(0).getHeight();
		// Six steps of two rows down and then four steps of two rows up, ending back among the
		// first eight rows.
		for (int step = 0; step < 10; step++) {
			lv.scrollListBy((step < 6 ? 2 : -2) * height); // down past the rows without pictures and back
			// Each step waits until 20 rows (two pages of ten) are in, or until the view is still
			// within the first page.
			assertTrue(waitFor(() -> rows(list) == 20 || lv.getLastVisiblePosition() < 10));
		}
		// At least one picture request was held, and a row below position 8 is visible again.
		assertTrue(asked.getCount() == 0 && lv.getFirstVisiblePosition() < 8);
		release.countDown();
		// After the held pictures are released, and for 2 s, no visible row whose product has an
		// empty picture may show a thumbnail whose pixel at (1,1) is other than 0xFFBDC3C7. Such a
		// row would be showing a picture fetched for a row its view held earlier.
		assertFalse(AppStart.waitFor(() -> {
			for (int row = 0; row < lv.getChildCount(); row++) {
				int position = lv.getFirstVisiblePosition() + row;
				ImageView thumbnail = lv.getChildAt(row).findViewById(R.id.product_thumbnail_iv);
				// position < rows(list) skips the footer view, which has no product behind it.
				if (position < rows(list) && ((ProductItem) lv.getItemAtPosition(position)).getProductPicture().isEmpty()
						&& ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(1, 1) != 0xFFBDC3C7)
					return true;
			}
			return false;
		}, 2000));
	}

	/**
	 * The last intent opened by openDetail, kept so that the detail's result can be delivered back
	 * to the list against it.
	 */
	private Intent intent;

	private ProductDetailAct openDetail(ProductListAct list, int row) throws Exception {
		((ListView) list.findViewById(R.id.product_listview)).performItemClick(null, row, row);
		intent = shadow(list).getNextStartedActivity();
		ProductDetailAct detail = Robolectric.buildActivity(ProductDetailAct.class, intent).setup().get();
		// The detail fetches its product, and a non-empty title means the data has arrived.
		assertTrue(waitFor(() -> text(detail, R.id.product_title).length() > 0));
		return detail;
	}

	private static void bigPictureOpens() throws Exception {
		// Waits for a dialog to appear, and then for its large picture to load as a bitmap.
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ImageView big = dialog.findViewById(R.id.product_detail_img);
		assertTrue(waitFor(() -> big.getDrawable() instanceof BitmapDrawable));
	}

	@Test
	public void detailShowsPicturesCallsAndGoesHome() throws Exception {
		ProductListAct list = openList();
		ProductDetailAct single = openDetail(list, 0);
		assertEquals("北京王府井精品酒店特惠", text(single, R.id.product_title));
		assertEquals("价格：￥599", text(single, R.id.product_price));
		assertEquals("北京长城票务中心", text(single, R.id.product_company));
		assertEquals("联系人：赵刚", text(single, R.id.product_linkman));
		// Row 0 has a single picture, shown in its own layout with the gallery hidden. Row 9 has
		// two pictures and shows them in the grid instead.
		assertEquals(View.VISIBLE, single.findViewById(R.id.productImgLayout).getVisibility());
		assertEquals(View.GONE, single.findViewById(R.id.galleryLayout).getVisibility());
		single.findViewById(R.id.product_img).performClick();
		bigPictureOpens();
		single.findViewById(R.id.title_back_btn).performClick();
		assertTrue(single.isFinishing());

		ProductDetailAct several = openDetail(list, 9);
		assertEquals("三亚亚龙湾海景房两晚套餐", text(several, R.id.product_title));
		GridView grid = several.findViewById(R.id.gridView);
		assertEquals(View.VISIBLE, several.findViewById(R.id.galleryLayout).getVisibility());
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(null, 1, 1);
		bigPictureOpens();
		several.findViewById(R.id.product_callPhone).performClick();
		// The call button starts an activity on a tel: URI carrying the business phone.
		assertEquals("tel:0898-88221100", shadow(several).getNextStartedActivity().getDataString());

		several.findViewById(R.id.title_home_btn).performClick();
		// The home button sets result code 9999, and delivering that code to the list makes the
		// list finish as well.
		assertEquals(9999, shadow(several).getResultCode());
		shadow(list).receiveResult(intent, shadow(several).getResultCode(), null);
		assertTrue(list.isFinishing());
	}

	@Test
	public void emptyPhoneSaysSoAndDialsNothing() throws Exception {
		// Clears member4's contact and phone through a form POST, and the server answers true.
		HttpURLConnection post = (HttpURLConnection) new URL(server.url() + "/api/app/business/update").openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write("code=member4&business_contact=&business_phone=".getBytes("UTF-8"));
		assertEquals("true", new String(post.getInputStream().readAllBytes(), "UTF-8"));

		ProductDetailAct detail = openDetail(openList(), 2);
		assertEquals("三亚湾度假酒店家庭套房", text(detail, R.id.product_title));
		assertEquals("联系人：无", text(detail, R.id.product_linkman));
		// Empty contact and phone fields show a fixed word in place of a value, and tapping call
		// only toasts and starts no activity.
		assertEquals("电    话：无", text(detail, R.id.product_phone));
		detail.findViewById(R.id.product_callPhone).performClick();
		assertEquals("电话号码为空！", ShadowToast.getTextOfLatestToast());
		assertNull(shadow(detail).getNextStartedActivity());
	}
}
