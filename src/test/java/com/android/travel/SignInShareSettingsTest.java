/*
 * Covers signing in with QQ or Sina, sharing from the three detail screens, and the settings tab.
 * Static helpers reach LoginAct from a frame tab, play a Sina authorisation by feeding
 * AccountAct's WebView client a redirect URL, open a share menu and return its toast, and open
 * SettingsAct for a signed-in member. Sign-in state is read back from the "preference"
 * SharedPreferences and from the state row in BuyiDB. Results of launched activities are delivered
 * by hand with receiveResult, because an activity built with Robolectric is not linked to the one
 * that asked for it.
 */
package com.android.travel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.net.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.android.travel.act.*;
import com.android.travel.act.business.BusinessDetailAct;
import com.android.travel.act.product.ProductDetailAct;
import com.android.travel.act.zixun.ZiXunDetailAct;
import com.android.travel.db.BuyiDB;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import travel.stub.AppStart;

public class SignInShareSettingsTest extends AppTestBase {

	static SharedPreferences prefs() {
		// The app's private preferences, where the login flag, the member code and the follow flag
		// are checked.
		return RuntimeEnvironment.getApplication().getSharedPreferences("preference", Context.MODE_PRIVATE);
	}

	static String texts(Activity a) {
		return AppStart.texts(a.getWindow().getDecorView());
	}

	static LoginAct loginFor(FrameAct frame, int tab) {
		frame.findViewById(tab).performClick();
		// Tapping a tab that needs sign-in starts LoginAct for a result, and that intent is used
		// to build the login screen.
		return Robolectric.buildActivity(LoginAct.class, shadow(frame).getNextStartedActivityForResult().intent).setup().get();
	}

	static void sinaRedirect(Activity caller) throws Exception {
		// The default answer carries an access token and uid 555 in the URL fragment.
		sinaRedirect(caller, "#access_token=2.00newTok&uid=555");
	}

	/** Follows the caller's AccountAct, lets Sina redirect with the given answer, and hands the result back. */
	static void sinaRedirect(Activity caller, String answer) throws Exception {
		IntentForResult next = shadow(caller).getNextStartedActivityForResult();
		assertEquals(AccountAct.class.getName(), next.intent.getComponent().getClassName());
		AccountAct acc = Robolectric.buildActivity(AccountAct.class, next.intent).setup().get();
		WebView web = acc.findViewById(R.id.account_webview);
		// Calls the client directly with the redirect URI plus the answer, as if the page had
		// loaded it.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, AccountAct.REDIRECT_URI + answer);
		assertTrue(waitFor(acc::isFinishing));
		// The account screen's result code is handed to the caller against the intent it was
		// started with.
		shadow(caller).receiveResult(next.intent, shadow(acc).getResultCode(), null);
	}

	static String share(Activity a, int button, int choice) throws Exception {
		// Clears earlier toasts so that the latest toast read below comes from this share.
		ShadowToast.reset();
		a.findViewById(button).performClick();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The menu must offer the three targets in this order, and choice indexes into them.
		assertArrayEquals(new CharSequence[] { "新浪微博", "腾讯微博", "QQ空间" }, menu.getItems());
		menu.clickOnItem(choice);
		// The wait's outcome is not asserted, so a missing toast shows up as a wrong returned
		// text.
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		return ShadowToast.getTextOfLatestToast();
	}

	static Activity detail(Class<? extends Activity> type, String key, String id, String shown) throws Exception {
		Activity a = Robolectric.buildActivity(type, new Intent().putExtra(key, id)).setup().get();
		// Waits until the window text contains shown, which means the detail data has loaded.
		assertTrue(waitFor(() -> texts(a).contains(shown)));
		return a;
	}

	static SettingsAct settings(String code) throws Exception {
		signIn(code);
		FrameAct frame = startFrame();
		frame.findViewById(R.id.settings_layout).performClick();
		SettingsAct s = (SettingsAct) frame.getCurrentActivity();
		// Settings counts as ready once the state row holds any non-null Sina token.
		assertTrue(waitFor(() -> new BuyiDB(s).queryState().getSinaToken() != null));
		return s;
	}

	static void tapRow(Activity a, int id) {
		((View) a.findViewById(id).getParent()).performClick();
	}

	static boolean shows(Activity a, int id, int string) {
		return a.getString(string).equals(((TextView) a.findViewById(id)).getText().toString());
	}

	@Test
	public void qqSignInOpensSettingsThenTabsOpenAtOnce() throws Exception {
		FrameAct frame = startFrame();
		LoginAct login = loginFor(frame, R.id.settings_layout);
		login.findViewById(R.id.login_qq_btn).performClick();
		assertTrue(waitFor(login::isFinishing));
		// LoginAct's result goes to the frame, which then switches to the settings tab that asked
		// for sign-in.
		shadow(frame).receiveResult(login.getIntent(), shadow(login).getResultCode(), null);
		assertTrue(prefs().getBoolean("login", false));
		SettingsAct tab = (SettingsAct) frame.getCurrentActivity();
		assertTrue(waitFor(() -> shows(tab, R.id.bindQqStateTv, R.string.already_bind)));
		// Once signed in, the info tab opens EnterpriseInfoAct in place and does not start
		// LoginAct.
		frame.findViewById(R.id.info_layout).performClick();
		assertTrue(frame.getCurrentActivity() instanceof EnterpriseInfoAct);
	}

	@Test
	public void sinaSignInOpensFriendsTab() throws Exception {
		FrameAct frame = startFrame();
		LoginAct login = loginFor(frame, R.id.friends_layout);
		login.findViewById(R.id.login_sina_btn).performClick();
		sinaRedirect(login);
		shadow(frame).receiveResult(login.getIntent(), shadow(login).getResultCode(), null);
		assertTrue(frame.getCurrentActivity() instanceof FriendsAct);
		assertFalse(prefs().getString("code", "").isEmpty());
	}

	@Test
	public void refusedSignInStoresNothing() throws Exception {
		LoginAct login = loginFor(startFrame(), R.id.settings_layout);
		login.findViewById(R.id.login_sina_btn).performClick();
		// An error answer in the query part makes the binding fail with a toast.
		sinaRedirect(login, "?error=access_denied&error_code=21330");
		assertEquals("绑定新浪微博失败", ShadowToast.getTextOfLatestToast());
		// With every path answered by an error body, the QQ sign-in toasts a failure.
		HttpServer refusing = answering(path -> "{\"error\":\"empty_token\"}");
		login.findViewById(R.id.login_qq_btn).performClick();
		assertTrue(waitFor(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast())));
		refusing.stop(0);
		// Neither failure finishes LoginAct or sets the login flag.
		assertFalse(login.isFinishing() || prefs().getBoolean("login", false));
	}

	@Test
	public void sharesFromTheThreeDetailScreens() throws Exception {
		signIn("member1");
		Activity[] screens = { detail(ZiXunDetailAct.class, "infoId", "1", "暑期华东"),
				detail(ProductDetailAct.class, "pId", "1", "乌镇水乡"), detail(BusinessDetailAct.class, "bId", "1", "王丽") };
		int[] buttons = { R.id.zixun_shareBtn, R.id.product_shareBtn, R.id.business_share };
		// Nine shares in all: each detail screen with each of the three targets.
		for (int i = 0; i < 3; i++)
			for (int choice = 0; choice < 3; choice++)
				assertEquals("分享成功！", share(screens[i], buttons[i], choice));
	}

	@Test
	public void sharesFromDetailsOpenedOffline() throws Exception {
		signIn("member1");
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// Removing the active network makes the details toast the no-network message as they are
		// built.
		shadowOf(network).setActiveNetworkInfo(null);
		Activity news = Robolectric.buildActivity(ZiXunDetailAct.class, new Intent().putExtra("infoId", "1")).setup().get();
		Activity product = Robolectric.buildActivity(ProductDetailAct.class, new Intent().putExtra("pId", "1")).setup().get();
		assertEquals(news.getString(R.string.no_net), ShadowToast.getTextOfLatestToast());
		// After the network is restored, sharing still succeeds from screens that were built
		// offline.
		shadowOf(network).setActiveNetworkInfo(online);
		assertEquals("分享成功！", share(news, R.id.zixun_shareBtn, 0));
		assertEquals("分享成功！", share(product, R.id.product_shareBtn, 0));
	}

	@Test
	public void shareWithoutBindingBindsFirst() throws Exception {
		signIn("member4");
		Activity product = detail(ProductDetailAct.class, "pId", "1", "乌镇水乡");
		// member4 has no Sina binding, so the first Sina share toasts that the token is invalid
		// and starts AccountAct, which sinaRedirect completes.
		assertEquals("新浪微博Token失效，请重新授权", share(product, R.id.product_shareBtn, 0));
		sinaRedirect(product);
		assertEquals("分享成功！", share(product, R.id.product_shareBtn, 0));
		Activity business = detail(BusinessDetailAct.class, "bId", "1", "王丽");
		// Paths ending in /share are answered with an invalid_token error, and the handler returns
		// null for all others.
		HttpServer unbindable = answering(path -> path.endsWith("/share") ? "{\"error\":\"invalid_token\"}" : null);
		for (Activity a : new Activity[] { product, business }) {
			share(a, a == product ? R.id.product_shareBtn : R.id.business_share, 2); // the binding's failure may follow at once
			// showedToast checks every toast shown, because the binding's failure toast may
			// already be the latest one.
			assertTrue(ShadowToast.showedToast("QQ Token失效，请重新授权"));
			Dialog binding = ShadowDialog.getLatestDialog();
			assertTrue(waitFor(() -> "绑定QQ失败".equals(ShadowToast.getTextOfLatestToast())));
			// The binding dialog is closed once the binding fails.
			assertFalse(binding.isShowing());
		}
		unbindable.stop(0);
		// Points the app back at the inherited server after the refusing one stops.
		System.setProperty("travel.server", server.url());
		Activity news = detail(ZiXunDetailAct.class, "infoId", "1", "暑期华东");
		assertEquals("QQ Token失效，请重新授权", share(news, R.id.zixun_shareBtn, 2));
		Dialog binding = ShadowDialog.getLatestDialog();
		// Against the inherited server the QQ binding closes its dialog, after which a QQ share
		// succeeds and the member code stays member4.
		assertTrue(waitFor(() -> !binding.isShowing()));
		assertEquals("分享成功！", share(news, R.id.zixun_shareBtn, 2));
		assertEquals("member4", prefs().getString("code", ""));
	}

	@Test
	public void settingsBindSinaThenSaveSync() throws Exception {
		SettingsAct s = settings("member4");
		// Tapping the Sina row while unbound runs the Sina authorisation; once bound, the same tap
		// opens AccountSetAct.
		tapRow(s, R.id.bindSinaStateTv);
		sinaRedirect(s);
		assertTrue(shows(s, R.id.bindSinaStateTv, R.string.already_bind));
		assertTrue(waitFor(() -> "2.00newTok".equals(new BuyiDB(s).queryState().getSinaToken())));
		tapRow(s, R.id.bindSinaStateTv);
		IntentForResult next = shadow(s).getNextStartedActivityForResult();
		AccountSetAct set = Robolectric.buildActivity(AccountSetAct.class, next.intent).setup().get();
		// The account shown is uid 555 from the redirect.
		assertTrue(texts(set).contains("帐号：555"));
		((CheckBox) set.findViewById(R.id.account_sync_product_cb)).setChecked(false);
		set.findViewById(R.id.title_submit_btn).performClick();
		assertTrue(waitFor(set::isFinishing));
		// Here the result intent is delivered as well, since it carries the sync choice.
		shadow(s).receiveResult(next.intent, shadow(set).getResultCode(), shadow(set).getResultIntent());
		assertEquals("information", new BuyiDB(s).queryState().getSinaSync());
	}

	@Test
	public void settingsShowsStatesAndBindsQq() throws Exception {
		SettingsAct s = settings("member2");
		// member2 is expected to start with this Sina account and in the followed state.
		assertEquals("2093847561", new BuyiDB(s).queryState().getSinaAccount());
		assertTrue(waitFor(() -> shows(s, R.id.sinaStateTv, R.string.already_guanzhu)));
		tapRow(s, R.id.bindQqStateTv);
		assertTrue(waitFor(() -> shows(s, R.id.bindQqStateTv, R.string.already_bind)));
		// Binding QQ stores an account name that begins with the QQ user prefix.
		assertTrue(new BuyiDB(s).queryState().getQqAccount().startsWith("QQ用户"));
	}

	@Test
	public void followOfficialSinaShowsFollowState() throws Exception {
		SettingsAct s = settings("member1");
		// member1 is bound to Sina, so the first tap follows. The second tap only toasts that the
		// account is already followed, and the guanzhuSina preference is true.
		tapRow(s, R.id.guanzhuSinaTv);
		assertTrue(waitFor(() -> shows(s, R.id.sinaStateTv, R.string.already_guanzhu)));
		assertTrue(shows(s, R.id.bindSinaStateTv, R.string.already_bind));
		ShadowToast.reset();
		tapRow(s, R.id.guanzhuSinaTv);
		assertEquals("已关注", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs().getBoolean("guanzhuSina", false));
	}

	@Test
	public void followWithoutSinaAsksToBind() throws Exception {
		SettingsAct s = settings("member3");
		ShadowToast.reset();
		// member3 has no Sina binding, so following only toasts a request to bind first, and the
		// follow state does not change.
		tapRow(s, R.id.guanzhuSinaTv);
		assertTrue(waitFor(() -> ShadowToast.shownToastCount() > 0));
		assertEquals("请去绑定微博，然后在关注", ShadowToast.getTextOfLatestToast());
		assertFalse(shows(s, R.id.sinaStateTv, R.string.already_guanzhu));
	}

	@Test
	public void logoutClearsSignInAndRestartsFrame() throws Exception {
		SettingsAct s = settings("member1");
		// The logout control is the last child of the page that holds the row with the qzone
		// label.
		ViewGroup page = (ViewGroup) s.findViewById(R.id.qzoneTxt).getParent().getParent();
		page.getChildAt(page.getChildCount() - 1).performClick();
		// Logout sets login to false and code to an empty string, then starts FrameAct and
		// finishes settings.
		assertFalse(prefs().getBoolean("login", true));
		assertEquals("", prefs().getString("code", null));
		assertEquals(FrameAct.class.getName(), shadow(s).getNextStartedActivity().getComponent().getClassName());
		assertTrue(s.isFinishing());
	}
}
