package com.android.travel;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.android.travel.act.FrameAct;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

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
	private HttpServer proxy;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start(0);
		// The app is pointed at this server through this property; answering and holding overwrite
		// it later in the same test.
		System.setProperty("travel.server", server.url());
	}

	@After
	public void stopServer() throws InterruptedException {
		AppStart.waitFor(() -> false, 300); // answers still on their way are handled in this test, not in the next
		server.stop();
		// Only holding sets proxy, so most tests have none to stop.
		if (proxy != null)
			proxy.stop(0);
	}

	protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 10 seconds and returns false rather than throwing, so callers assert on
		// the result.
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

	/** Lets the window be laid out, as it is before a person's next tap. */
	protected static void settle(Activity activity) throws InterruptedException {
		View root = activity.getWindow().getDecorView();
		if (!waitFor(() -> !root.isLayoutRequested()))
			throw new AssertionError("not laid out");
	}

	/** The title's category button, which slides the content aside to show the side list. */
	protected static void openCategories(Activity activity) throws InterruptedException {
		activity.findViewById(R.id.title_category_btn).performClick();
		settle(activity);
	}

	/** The activity's shadow; a TabActivity's too (the host's own shadow extends ShadowActivity). */
	protected static ShadowActivity shadow(Activity activity) {
		return Shadow.extract(activity);
	}

	/** Points the app at a server that answers each path with the given body, or with status 500 where it gives null. */
	protected static HttpServer answering(Function<String, String> bodyOf) throws Exception {
		// Port 0 lets the system choose a free port, read back when the property is set below.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", x -> {
			String body = bodyOf.apply(x.getRequestURI().getPath());
			// With HttpServer, a length of -1 means no body and 0 means a chunked body of unknown
			// length.
			x.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : 0);
			if (body != null)
				x.getResponseBody().write(body.getBytes());
			// Closing the exchange ends the chunked body; without it the app would wait for more
			// bytes.
			x.close();
		});
		other.start();
		System.setProperty("travel.server", "http://127.0.0.1:" + other.getAddress().getPort());
		return other;
	}

	/** Scrolls to the end, which asks the next page; the proxy holds it until release. */
	protected static void askNextPage(ListView rows, CountDownLatch asked) throws Exception {
		// Bringing the second-to-last row into view is what asks the next page.
		rows.setSelection(rows.getCount() - 2);
		if (!waitFor(() -> asked.getCount() == 0))
			throw new AssertionError("next page not asked");
	}

	/** Points the app at a proxy of the stand-in that holds each GET whose path and query match: asked counts down, then it waits for release. */
	protected void holding(Predicate<String> held, CountDownLatch asked, CountDownLatch release) throws Exception {
		String target = server.url();
		proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The default executor runs handlers on a single thread, so one held request would block
		// every other request; a pool lets the rest through.
		proxy.setExecutor(Executors.newCachedThreadPool());
		proxy.createContext("/", x -> {
			String uri = x.getRequestURI().toString();
			try {
				if (held.test(uri)) {
					asked.countDown();
					// Waits at most 10 seconds; after that, or on interrupt, the held request is
					// forwarded anyway.
					release.await(10, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
			}
			// Re-fetches the same path and query from the API server and returns its body with
			// status 200.
			byte[] body = new URL(target + uri).openStream().readAllBytes();
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		proxy.start();
		System.setProperty("travel.server", "http://127.0.0.1:" + proxy.getAddress().getPort());
	}
}
