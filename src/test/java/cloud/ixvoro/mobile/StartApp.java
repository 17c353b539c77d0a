/*
 * Starts MainActivity under Robolectric through TestApp and prints three lines: whether the
 * activity is running, which plugin ids the bridge holds, and the URL its WebView loaded. It
 * asserts nothing, so it fails only if start-up itself throws.
 */
package cloud.ixvoro.mobile;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeSet;

/**
 * The README's start command (not part of the test suite): starts the app under Robolectric as a launcher does,
 * MainActivity through its activity controller (create, start, resume) with the stand-ins of stubs/ in place, and
 * prints what the running app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		var app = TestApp.start(null);
		// The bridge keeps its plugins in a private map, read here by reflection.
		var plugins = Bridge.class.getDeclaredField("plugins");
		plugins.setAccessible(true);
		var activity = app.controller.get();
		System.out.println("== " + activity.getClass().getName() + " is " + (activity.isFinishing() ? "finishing" : "running"));
		// The keys are copied into a TreeSet so the ids print in sorted order on every run.
		System.out.println("== plugins registered: " + new TreeSet<>(((Map<?, ?>) plugins.get(app.bridge)).keySet()));
		System.out.println("== WebView loads: " + shadowOf(app.bridge.getWebView()).getLastLoadedUrl());
	}
}
