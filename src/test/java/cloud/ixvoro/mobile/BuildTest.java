package cloud.ixvoro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvoro.pass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
	@Test
	public void bridgeLoadsTheHomeUrlFromTheAppResources() throws Exception {
		var app = TestApp.start(null);
		var home = app.bridge.getContext().getString(R.string.home_url);
		assertEquals(home, app.bridge.getServerUrl());
		var answer = app.call("WebView", "getServerBasePath");
		assertTrue(answer.toString(), answer.getBoolean("success"));
	}
}
