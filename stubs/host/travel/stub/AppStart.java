// The start command (README): starts the API stand-in on a loopback port, then the app's FrameAct under
// Robolectric, which stands in for the phone; waits for its first requests, prints the texts on screen
// and saves a screenshot to target/screenshot.png.
package travel.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.travel.act.FrameAct;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

	@Test
	public void start() throws Exception {
		ApiServer server = ApiServer.start(Integer.getInteger("travel.port", 0));
		System.setProperty("travel.server", server.url());
		System.out.println("API stand-in at " + server.url());
		FrameAct frame = Robolectric.buildActivity(FrameAct.class).setup().get();
		String[] last = { "" };
		long[] since = { System.currentTimeMillis() };
		waitFor(() -> {
			String now = texts(frame.getWindow().getDecorView());
			if (!now.equals(last[0])) {
				last[0] = now;
				since[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - since[0] > 2000;
		}, 20000);
		System.out.println("== on screen ==\n" + last[0]);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("== dialog ==\n" + texts(dialog.getWindow().getDecorView()));
		Activity tab = frame.getCurrentActivity();
		System.out.println("== current tab: " + (tab == null ? "none" : tab.getClass().getSimpleName()));
		screenshot(frame.getWindow().getDecorView(), "target/screenshot.png");
		System.out.println("screenshot: target/screenshot.png");
		server.stop();
	}

	/** Runs the main looper until the condition holds or the time runs out; answers the condition. */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
		}
	}

	/** The texts of the shown TextViews (buttons too) under a view, a line each. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(texts(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}

	public static void screenshot(View view, String path) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
