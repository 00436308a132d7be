package com.android.travel;

import android.app.Activity;
import android.content.Context;

import com.android.travel.act.FrameAct;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import travel.stub.AppStart;
import travel.stub.ApiServer;

/** Each test gets a fresh API stand-in, and the app is pointed at it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTestBase {
	protected ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start(0);
		System.setProperty("travel.server", server.url());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		return AppStart.waitFor(condition, 10000);
	}

	/** Signs in as the given member, as LoginAct does. */
	protected static void signIn(String code) {
		RuntimeEnvironment.getApplication().getSharedPreferences("preference", Context.MODE_PRIVATE).edit()
				.putBoolean("login", true).putString("code", code).commit();
	}

	protected static FrameAct startFrame() {
		return Robolectric.buildActivity(FrameAct.class).setup().get();
	}

	/** The activity's shadow; a TabActivity's too (the host's own shadow extends ShadowActivity). */
	protected static ShadowActivity shadow(Activity activity) {
		return (ShadowActivity) Shadow.extract(activity);
	}
}
