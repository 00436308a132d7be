/*
 * Robolectric tests of the member's own enterprise screens reached from the EnterpriseInfoAct
 * grid: followers, introduction and its editor with gallery, camera and gif pictures, contacts,
 * categories, and publishing news and products. Activities are chained by hand, because
 * Robolectric only records starts: grid clicks a cell and builds the recorded intent, edit and
 * publish build the recorded for-result intent, and submit presses the title submit button, waits
 * for the finish, checks the result code and delivers it to the caller. Picked pictures come from
 * the Media provider registered under the "media" authority, which serves the file that picture
 * last wrote through the static pic field. Server state is seeded and read with direct POSTs.
 */
package com.android.travel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.widget.*;

import com.android.travel.act.EnterpriseInfoAct;
import com.android.travel.act.enterprise.*;
import com.android.travel.utils.AnimationTools;

import java.io.*;
import java.net.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import travel.stub.AppStart;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnterpriseTest extends AppTestBase {
	/**
	 * Shared between picture, which writes it, and Media, which serves it; picture must run before
	 * any pick.
	 */
	static File pic;
	/**
	 * The Uri used as picked data; Media returns it from call as well.
	 */
	static final Uri PICKED = Uri.parse("content://media/external/images/media/1");

	/** MediaStore: one picture; a scan answers a content Uri. */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Any query, whatever its Uri, answers one "_data" row holding the current picture's path,
		 * so looking up a content Uri's file path finds pic.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {"_data"});
			c.addRow(new Object[] {pic.getPath()});
			return c;
		}
		public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException {
			return ParcelFileDescriptor.open(pic, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		/**
		 * Answers every provider call with a bundle whose EXTRA_STREAM is PICKED.
		 */
		public Bundle call(String m, String a, Bundle e) {
			Bundle r = new Bundle();
			r.putParcelable(Intent.EXTRA_STREAM, PICKED);
			return r;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * setDoOutput makes the URL connection send a POST with the form as its body; the reply is
	 * read whole as UTF-8.
	 */
	String post(String path, String form) throws Exception {
		URLConnection c = new URL(server.url() + "/api/app/" + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes());
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	void newMember() throws Exception {
		// Binds a fresh member with a fixed token and signs in with the code the server returns.
		signIn(new JSONObject(post("user/create_binding", "type=qq&token=t8")).getString("code"));
	}

	static void picture(File dir, int color) throws Exception {
		dir.mkdirs();
		pic = new File(dir, "camera.jpg");
		// Writes a one-pixel PNG-encoded image of the given colour under the name camera.jpg.
		Bitmap.createBitmap(new int[] {color}, 1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(pic));
		Robolectric.buildContentProvider(Media.class).create("media");
	}

	static String texts(Activity a) { return AppStart.texts(a.getWindow().getDecorView()); }

	static int logo(Activity a) {
		Object d = ((ImageView) a.findViewById(R.id.enterprise_thumbail)).getDrawable();
		// Returns 0 while no bitmap is set; the colours compared against are nonzero, so the
		// loading state never matches.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(0, 0) : 0;
	}

	static Activity start(Intent i) throws Exception {
		// Builds whichever activity class the recorded intent names.
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	static Activity grid(int position) throws Exception {
		Activity info = Robolectric.buildActivity(EnterpriseInfoAct.class).setup().get();
		((GridView) info.findViewById(R.id.enterpriseInfoGrid)).performItemClick(null, position, 0);
		return start(shadowOf(info).getNextStartedActivity());
	}

	static Activity edit(Activity intro) throws Exception {
		((EnterpriseIntroduceAct) intro).btnEditEnterprise$Click(null);
		return start(shadowOf(intro).getNextStartedActivityForResult().intent);
	}

	static void submit(Activity a, Activity caller, int code) throws Exception {
		press(a);
		assertTrue(waitFor(a::isFinishing));
		assertEquals(code, shadowOf(a).getResultCode());
		// Hands the result back to the caller as if the finished activity had answered its
		// request.
		shadowOf(caller).receiveResult(a.getIntent(), code, null);
	}

	static void pick(Activity a, Intent data) {
		// Answers the activity's latest for-result request with RESULT_OK; data may be null, as
		// for the camera.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
	}

	static void press(Activity a) { a.findViewById(R.id.title_submit_btn).performClick(); }

	static void text(Activity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }

	static boolean toast(String s) { return s.equals(ShadowToast.getTextOfLatestToast()); }

	static Activity publish(Activity list) throws Exception {
		list.findViewById(R.id.title_publish_btn).performClick();
		Activity a = start(shadowOf(list).getNextStartedActivityForResult().intent);
		// The category spinner gets its adapter only once categories have loaded, so the test
		// waits for it before filling in the form.
		assertTrue(waitFor(() -> ((Spinner) a.findViewById(R.id.publish_category)).getAdapter() != null));
		return a;
	}

	static ListView categories() throws Exception {
		ListView list = grid(4).findViewById(R.id.enterprise_sort);
		// The screen is ready when three category rows are shown and the loading dialog has
		// closed.
		assertTrue(waitFor(() -> list.getChildCount() == 3 && !ShadowDialog.getLatestDialog().isShowing()));
		return list;
	}

	/**
	 * row is a visible child index, not an adapter position.
	 */
	static CheckBox box(ListView list, int row) { return list.getChildAt(row).findViewById(R.id.enterprise_category_cb); }

	@Test
	public void gridAndFollowers() throws Exception {
		// Two more members follow business 1, which gives member1's screen three follow entries.
		post("business/friend", "code=member2&business_id=1");
		post("business/friend", "code=member3&business_id=1");
		signIn("member1");
		com.android.travel.act.FrameAct frame = startFrame();
		frame.findViewById(R.id.info_layout).performClick();
		Activity info = frame.getCurrentActivity();
		LinearLayout follows = info.findViewById(R.id.newsLayout);
		assertTrue(waitFor(() -> follows.getChildCount() == 3));
		assertTrue(texts(info).contains("联系方式\nContact\n企业介绍\nIntroduction\n企业分类\nCategory\n关注动态\n广州环球出境旅游关注了您的企业\n"));
		follows.getChildAt(1).performClick();
		assertEquals("2", shadowOf(info).getNextStartedActivity().getStringExtra("bId"));
		// Every other member stops following, so the list must empty after the tab is reopened.
		for (int member = 2; member <= 5; member++)
			post("business/cancel_friend", "code=member" + member + "&business_id=1");
		// Leaving the info tab and coming back reloads the follow list.
		frame.findViewById(R.id.home_layout).performClick();
		frame.findViewById(R.id.info_layout).performClick();
		assertTrue(waitFor(() -> follows.getChildCount() == 0));
	}

	@Test
	public void introductionEdited() throws Exception {
		newMember();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity intro = grid(3);
		// A new member has no company data yet, so the screen shows a notice and shows the contact
		// and phone as missing.
		assertTrue(waitFor(() -> toast("该企业还未完善其信息")));
		assertTrue(texts(intro).contains("联系人：无\n电    话：无"));
		Activity edit = edit(intro);
		// Submitting with an empty name is refused and the editor stays open.
		press(edit);
		assertTrue(toast("企业名称不能为空"));
		text(edit, R.id.enterprise_name, "新旅行社");
		text(edit, R.id.enterprise_introduce, "新的介绍");
		submit(edit, intro, 9991);
		assertTrue(waitFor(() -> texts(intro).contains("新旅行社\n联系人：无") && texts(intro).contains("新的介绍")));
		picture(RuntimeEnvironment.getApplication().getCacheDir(), Color.RED);
		Activity gallery = edit(intro);
		((EditEnterpriseAct) gallery).btnRepeatUpload$Click(null);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(gallery).peekNextStartedActivityForResult().intent.getData());
		pick(gallery, new Intent().setData(PICKED));
		submit(gallery, intro, 9991);
		assertTrue(waitFor(() -> logo(intro) == Color.RED));
		// The server record is saved before the gif attempt, so the later comparison shows the gif
		// was never uploaded.
		String code = SignInShareSettingsTest.prefs().getString("code", ""), before = post("business/private_detail", "code=" + code);
		File gif = new File(pic.getParent(), "moving.gif");
		// The file is renamed while Media keeps serving pic, so the picked picture now ends in
		// .gif.
		assertTrue(pic.renameTo(gif));
		pic = gif;
		Activity moving = edit(intro);
		((EditEnterpriseAct) moving).btnRepeatUpload$Click(null);
		pick(moving, new Intent().setData(PICKED));
		assertTrue(toast("暂不支持gif图片，请关注版本升级"));
		submit(moving, intro, 9991);
		assertEquals(before, post("business/private_detail", "code=" + code));
		picture(Environment.getExternalStorageDirectory(), Color.BLUE);
		Activity camera = edit(intro);
		((EditEnterpriseAct) camera).btnTakePicture$Click(null);
		// The camera result carries no data; the blue picture written to external storage is what
		// becomes the logo.
		pick(camera, null);
		submit(camera, intro, 9991);
		assertTrue(waitFor(() -> logo(intro) == Color.BLUE));
	}

	@Test
	public void contactsSavedAndShownInIntroduction() throws Exception {
		signIn("member2");
		Activity contacts = grid(2);
		assertTrue(waitFor(() -> texts(contacts).contains("李强\n联系电话\n028-86123456")));
		text(contacts, R.id.contact_name_edit, "周杰");
		// An empty phone number shows as missing in the introduction.
		text(contacts, R.id.contact_phone_edit, "");
		press(contacts);
		assertTrue(waitFor(contacts::isFinishing));
		Activity intro = grid(3);
		assertTrue(waitFor(() -> texts(intro).contains("联系人：周杰\n电    话：无")));
	}

	@Test
	public void categoriesSaved() throws Exception {
		newMember();
		ListView list = categories();
		Activity cats = (Activity) list.getContext();
		press(cats);
		// A new member starts with no category checked, so submit is refused until one box is
		// ticked.
		assertTrue(toast("至少选中一个分类"));
		box(list, 1).performClick();
		press(cats);
		assertTrue(waitFor(cats::isFinishing));
		ListView again = categories();
		assertTrue(!box(again, 0).isChecked() && box(again, 1).isChecked());
	}

	@Test
	@Config(qualifiers = "w360dp-h100dp")
	public void uncheckedCategoryStaysUncheckedWhenScrolledBack() throws Exception {
		String code = new JSONObject(post("user/create_binding", "type=qq&token=t9")).getString("code");
		signIn(code);
		post("business/update", "code=" + code + "&business_cats=1");
		ListView list = grid(4).findViewById(R.id.enterprise_sort);
		assertTrue(waitFor(() -> list.getChildCount() > 0 && box(list, 0).isChecked()));
		box(list, 0).performClick();
		list.setSelection(2);
		assertTrue(waitFor(() -> list.getFirstVisiblePosition() > 0));
		list.setSelection(0);
		assertTrue(waitFor(() -> list.getFirstVisiblePosition() == 0));
		assertFalse(box(list, 0).isChecked());
	}

	@Test
	public void categoriesThatFailedToLoadAskForOneOnSubmit() throws Exception {
		signIn("member1");
		// Every path answers 500, so loading the categories fails; submit must still demand a
		// category rather than send an empty list.
		com.sun.net.httpserver.HttpServer failing = answering(path -> null);
		Activity cats = grid(4);
		assertTrue(waitFor(() -> ShadowToast.showedToast("读取分类信息失败，稍后获取")));
		press(cats);
		assertTrue(toast("至少选中一个分类"));
		failing.stop(0);
	}

	@Test
	public void categoryWithProductsStaysChecked() throws Exception {
		signIn("member1");
		ListView list = categories();
		assertTrue(box(list, 0).isChecked() && box(list, 2).isChecked());
		box(list, 0).performClick();
		// member1 has already published in this category, so unchecking is refused and the box is
		// set back to checked.
		assertTrue(waitFor(() -> toast("此分类不能取消，已经发布了数据！")));
		assertTrue(box(list, 0).isChecked());
	}

	@Test
	public void myNewsPublished() throws Exception {
		signIn("member1");
		AnimationTools.left_isShow = false;
		picture(RuntimeEnvironment.getApplication().getCacheDir(), Color.RED);
		Activity news = grid(0);
		assertTrue(waitFor(() -> toast("暂无更多数据")));
		assertTrue(texts(news).contains("行业动态\n政策法规\n杭州推出旅游年卡，涵盖三十余家景区"));
		Activity publish = publish(news);
		press(publish);
		assertTrue(toast("标题不能为空"));
		text(publish, R.id.publish_title, "我的新资讯");
		publish.findViewById(R.id.publish_picture).performClick();
		pick(publish, new Intent().setData(PICKED));
		submit(publish, news, 9989);
		assertTrue(waitFor(() -> texts(news).contains("政策法规\n我的新资讯\n")));
	}

	@Test
	public void publishingInANewCategoryAddsItToTheSideList() throws Exception {
		newMember();
		AnimationTools.left_isShow = false;
		// The side-list names expected for grid positions 0 and 1, one publish in each category.
		String[][] categories = { { "行业动态", "政策法规" }, { "国内旅游", "出境旅游" } };
		for (int position = 0; position < 2; position++) {
			Activity list = grid(position);
			for (int category = 0; category < 2; category++) {
				Activity publish = publish(list);
				((Spinner) publish.findViewById(R.id.publish_category)).setSelection(category);
				String title = "第" + category + "条";
				text(publish, R.id.publish_title, title);
				// News returns 9989 and products 9988, hence 9989 - position.
				submit(publish, list, 9989 - position);
				assertTrue(waitFor(() -> texts(list).contains(title)));
			}
			String shown = categories[position][0] + "\n" + categories[position][1] + "\n";
			assertTrue(waitFor(() -> texts(list).contains(shown)));
		}
	}

	@Test
	public void publishingAfterChoosingACategoryReloadsEveryCategory() throws Exception {
		signIn("member1");
		AnimationTools.left_isShow = false;
		// Ten items per kind go into the category with the matching index, which fills a first
		// page.
		String[] kinds = { "information", "product" }, categories = { "101", "11" }, titles = { "旅游资讯", "旅游产品" };
		int[] lists = { R.id.zixun_listview, R.id.product_listview }, sides = { R.id.left_zixun_category_list, R.id.left_product_category_list };
		for (int position = 0; position < 2; position++) {
			for (int i = 0; i < 10; i++)
				post(kinds[position] + "/create", "code=member1&title=T" + i + "&category_id=" + categories[position]);
			Activity list = grid(position);
			ListView rows = list.findViewById(lists[position]);
			assertTrue(waitFor(() -> rows.getCount() == 11));
			openCategories(list);
			((ListView) list.findViewById(sides[position])).performItemClick(null, 1, 1);
			// Side-list row 1 filters the list down to two rows before publishing.
			assertTrue(waitFor(() -> rows.getCount() == 2));
			Activity publish = publish(list);
			text(publish, R.id.publish_title, "新的一条");
			submit(publish, list, 9989 - position);
			String title = titles[position];
			// After a publish, the list goes back to all categories: a full first page of 11 and
			// the default title, and paging then reaches 15.
			assertTrue(waitFor(() -> rows.getCount() == 11 && title.equals(((TextView) list.findViewById(R.id.title_text_tv)).getText().toString())));
			rows.setSelection(9);
			assertTrue(waitFor(() -> rows.getCount() == 15));
		}
	}

	@Test
	public void myProductsPublished() throws Exception {
		signIn("member1");
		AnimationTools.left_isShow = false;
		Activity products = grid(1);
		assertTrue(waitFor(() -> toast("暂无更多数据")));
		assertTrue(texts(products).contains("华东线路\n景区门票\n西湖游船+雷峰塔门票套票"));
		Activity publish = publish(products);
		text(publish, R.id.publish_title, "我的新产品");
		text(publish, R.id.publish_price, "99");
		submit(publish, products, 9988);
		assertTrue(waitFor(() -> texts(products).contains("景区门票\n我的新产品\n")));
		// The price is shown with its currency prefix.
		assertTrue(texts(products).contains("价格：￥99\n"));
	}
}
