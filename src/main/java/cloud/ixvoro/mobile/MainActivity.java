/*
 * Runs the Capacitor WebView host. Before super.onCreate it picks the feature plugins from boolean
 * resources. After it, the activity schedules background notification and update work, locks down
 * WebView settings, injects the bridge script for configured origins and routes incoming intents.
 * Session sync runs on the shared executor at creation and on every later resume, and a
 * non-waiting sync runs on pause. Intents carrying content URIs go to the wallet inbox.
 * Notification extras clear the notification, queue a read job and open an app URL, either at once
 * or after the next page load through pendingUrl.
 */
package cloud.ixvoro.mobile;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import cloud.ixvoro.mobile.notify.NotifyPlugin;
import cloud.ixvoro.mobile.notify.NotifyWorker;
import cloud.ixvoro.mobile.pass.PassPlugin;
import cloud.ixvoro.mobile.phone.PhonePlugin;
import cloud.ixvoro.mobile.ring.RingPlugin;
import cloud.ixvoro.mobile.sms.SmsPlugin;
import cloud.ixvoro.mobile.store.StorePlugin;
import cloud.ixvoro.mobile.wallet.WalletPlugin;

import com.ixvoro.pass.R;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import inbox.WalletInbox;

import app.passkey.PasskeyUtils;

import app.ixvavex.StoreUpdateHelper;

import app.support.NotificationUtils;

import app.websession.WebSessionSync;

public class MainActivity extends BridgeActivity {

	/**
	 * Public so SessionPlugin.handleSync can reach it; also published to WebSessionSync.instance
	 * near the end of onCreate.
	 */
	public WebSessionSync sessionManager;
	/**
	 * Lets onResume skip its sync once, because onCreate has already submitted one.
	 */
	private boolean firstResumeDone;
	private boolean notifyEnabled;
	private boolean walletEnabled;
	/**
	 * Holds the last notification URL that arrived while the WebView was not on an app page; a
	 * newer one overwrites it, and onPageLoaded clears it after loading.
	 */
	private String pendingUrl;
	// Set at the end of onCreate: BridgeActivity.load() passes the launch intent to onNewIntent inside super.onCreate,
	// and onCreate handles it itself, behind its replay guard.
	private boolean created;

	// True while the activity is in the foreground.
	public static volatile boolean resumed;

	// True for https URLs on a subdomain of the app's backend domain.
	public static boolean isIxvoroUrl(String url) {
		String host = url == null ? null : Uri.parse(url).getHost();

		return host != null && url.startsWith("https://") && host.endsWith(".acme.example");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The splash screen has to be installed before super.onCreate builds the content view.
		SplashScreen.installSplashScreen(this);

		// Start syncing the shared web session in the background.
		sessionManager = new WebSessionSync(this);

		// sync2(true) runs on the shared executor. The helper thread only waits up to 4 seconds
		// and swallows timeouts and errors; the main thread never blocks, and a timed-out sync
		// keeps running.
		var adopt = sessionManager.executor.submit(() -> sessionManager.sync2(true));
		new Thread(() -> { try { adopt.get(4, TimeUnit.SECONDS); } catch (Exception ignored) {} }, "acme-session").start();

		// Feature plugins are registered according to the build's resource flags.
		registerPlugin(SessionPlugin.class);
		registerPlugin(FilesPlugin.class);

		if (getResources().getBoolean(R.bool.ixvoro_sms))
			registerPlugin(SmsPlugin.class);

		if (getResources().getBoolean(R.bool.ixvoro_phone))
			registerPlugin(PhonePlugin.class);

		if (getResources().getBoolean(R.bool.ixvoro_ring))
			registerPlugin(RingPlugin.class);

		if (getResources().getBoolean(R.bool.ixvoro_store))
			registerPlugin(StorePlugin.class);

		// The assignment inside the condition keeps the flag for onPause and onResume.
		if (notifyEnabled = getResources().getBoolean(R.bool.ixvoro_notify))
			registerPlugin(NotifyPlugin.class);

		if (walletEnabled = getResources().getBoolean(R.bool.ixvoro_wallet))
			registerPlugin(WalletPlugin.class);

		if (getResources().getBoolean(R.bool.ixvoro_vault))
			registerPlugin(PassPlugin.class);

		// Every registerPlugin call has to come before this, because BridgeActivity builds the
		// bridge with its registered plugins here.
		super.onCreate(savedInstanceState);

		// Periodic background check for notifications.
		if (notifyEnabled) {
			NotificationUtils.createNotificationChannels(this);

			// 15 minutes is the shortest interval WorkManager allows for periodic work.
			PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(NotifyWorker.class, 15, TimeUnit.MINUTES).setConstraints(NotifyWorker.buildConstraints()).build();

			// KEEP leaves an existing "ixvoro-notify" schedule in place, so a relaunch does not
			// restart its timer.
			WorkManager.getInstance(this).enqueueUniquePeriodicWork("ixvoro-notify", ExistingPeriodicWorkPolicy.KEEP, request);
		}

		// Check for app updates (store build only)
		if (getResources().getBoolean(R.bool.ixvoro_store))
			StoreUpdateHelper.schedulePeriodicUpdates(this);

		var settings = bridge.getWebView().getSettings();
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		// Pinning text zoom to 100 stops the system font scale from resizing page text.
		settings.setTextZoom(100);

		// Inject the Capacitor bridge script at document start for the
		// configured origins.
		String[] origins = getResources().getStringArray(R.array.ixvoro_bridge_origins);

		// With no origins configured, or a WebView that lacks document-start scripts, this step is
		// skipped.
		if (origins.length != 0 && WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
			try {
				// getJSInjector is not public on Bridge, hence getDeclaredMethod plus
				// setAccessible. If lookup or invocation throws, the catch below logs a warning
				// and pages go without the early script.
				Method injectorGetter = Bridge.class.getDeclaredMethod("getJSInjector");
				injectorGetter.setAccessible(true);
				var jsInjector = injectorGetter.invoke(bridge);

				if (jsInjector != null) {
					var scriptGetter = jsInjector.getClass().getMethod("getScriptString");
					scriptGetter.setAccessible(true);
					var bridgeScript = (String) scriptGetter.invoke(jsInjector);

					// The script runs at document start only in frames whose origin matches one of
					// the rules; an invalid rule throws and is logged by the catch.
					WebViewCompat.addDocumentStartJavaScript(bridge.getWebView(), bridgeScript, new HashSet<>(Arrays.asList(origins)));
				}
			} catch (Exception e) {
				Log.w("AcmeBridge", "Capacitor bridge not injected into " + Arrays.toString(origins), e);
			}
		}

		// Keep back navigation inside the WebView history.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override public void handleOnBackPressed() {
				var web = bridge.getWebView();

				// Back first walks the WebView history; once it is exhausted, the activity
				// finishes.
				if (web.canGoBack())
					web.goBack();
				else
					finish();
			}
		});

		// Set after super.onCreate so WebSessionProvider.call can reach the live instance.
		WebSessionSync.instance = sessionManager;

		// Open a deferred URL once a page has loaded.
		bridge.addWebViewListener(new WebViewListener() {
			// Fires on every page load. Loading pendingUrl causes another load, which finds the
			// field already null and stops.
			@Override public void onPageLoaded(WebView view) {
				if (pendingUrl == null)
					return;

				view.loadUrl(pendingUrl);
				pendingUrl = null;
			}
		});

		// The launch intent is skipped on recreation and on a relaunch from recents, so the same
		// share or notification tap is not handled twice.
		if (savedInstanceState == null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
			handleIntent(getIntent());
		created = true;
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (created)
			handleIntent(intent);
	}

	@Override public void onPause() {
		// No wait here: sync2(false) is queued on the executor and onPause goes on.
		sessionManager.executor.execute(() -> sessionManager.sync2(false));
		resumed = false;

		// resumed is updated before this call in both onPause and onResume.
		if (notifyEnabled)
			NotifyWorker.onVisibilityChanged(this);

		super.onPause();
	}

	@Override public void onResume() {
		super.onResume();
		resumed = true;

		if (notifyEnabled)
			NotifyWorker.onVisibilityChanged(this);

		// The first resume follows onCreate, which already started a sync.
		if (!firstResumeDone) {
			firstResumeDone = true;
			return;
		}

		// Same bounded, non-blocking wait as in onCreate.
		var adopt = sessionManager.executor.submit(() -> sessionManager.sync2(true));
		new Thread(() -> { try { adopt.get(4, TimeUnit.SECONDS); } catch (Exception ignored) {} }, "acme-session").start();
	}

	private void handleIntent(Intent intent) {
		if (intent == null)
			return;

		// Content shared to or opened in the wallet is handed to the inbox.
		if (walletEnabled) {
			var uris = new ArrayList<Uri>();
			var action = intent.getAction();

			if (Intent.ACTION_VIEW.equals(action)) {
				var data = intent.getData();

				if (data != null && ContentResolver.SCHEME_CONTENT.equals(data.getScheme()))
					uris.add(data);
			} else if (Intent.ACTION_SEND.equals(action)) {
				// API 33 added typed getParcelableExtra; older versions use the untyped form with
				// a cast.
				Uri uri = Build.VERSION.SDK_INT >= 33
					? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
					: (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);

				if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
					uris.add(uri);
			} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
				ArrayList<Uri> parcelables = Build.VERSION.SDK_INT >= 33
					? intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)
					: intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

				if (parcelables != null)
					for (var uri : parcelables)
						if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
							uris.add(uri);
			}

			// Drop content served by this app's own file provider.
			String authority = getPackageName() + ".fileprovider";
			// Drops URIs whose authority is "<package>.fileprovider", meaning files this app
			// shares itself.
			uris.removeIf(uri -> authority.equals(uri.getAuthority()));

			if (!uris.isEmpty()) {
				var type = intent.getType();
				// The application context's resolver goes to the background ingest so that task
				// does not keep the activity.
				var contentResolver = getApplicationContext().getContentResolver();

				WalletInbox.executor.execute(() -> WalletInbox.ingest(uris, contentResolver, type));

				// On an app page other than the home host, return to the home URL.
				var web = bridge.getWebView();
				String host = web.getUrl() == null ? null : Uri.parse(web.getUrl()).getHost();

				if (isIxvoroUrl(web.getUrl()) && !Uri.parse(getString(R.string.home_url)).getHost().equals(host))
					web.loadUrl(getString(R.string.home_url));

				// When content was handed over, any notification extras on the same intent are not
				// processed.
				return;
			}
		}

		// A notification tap may carry an event id and a URL to open.
		var eventId = intent.getLongExtra("cloud.ixvoro.mobile.EVENT", 0);
		var openUrl = PasskeyUtils.sanitizeUrl(
			intent.getStringExtra("cloud.ixvoro.mobile.OPEN_URL"));

		// Removing the extras means later reads of this same Intent object no longer see them.
		intent.removeExtra("cloud.ixvoro.mobile.EVENT");
		intent.removeExtra("cloud.ixvoro.mobile.OPEN_URL");

		// getLongExtra returns 0 when the extra is absent, so only positive ids act.
		if (eventId > 0) {
			// The id is folded into int range, e.g. 2147483648 becomes 1.
			NotificationManagerCompat.from(this).cancel(
				"ixvoro-event", (int) (eventId % Integer.MAX_VALUE));

			NotificationUtils.updateSummaryNotification(
				this, List.of(), Set.of(eventId));

			OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotifyWorker.ReadWorker.class).setConstraints(NotifyWorker.buildConstraints()).setInputData(new Data.Builder().putLong("event", eventId).build()).build();

			// Each event gets its own unique work name, and APPEND queues a repeat tap behind
			// pending work for that id instead of replacing it.
			WorkManager.getInstance(this).enqueueUniqueWork("ixvoro-read-" + eventId, ExistingWorkPolicy.APPEND, request);
		}

		if (openUrl == null || !isIxvoroUrl(openUrl))
			return;

		// Navigate now when already on an app page, otherwise remember it in pendingUrl.
		var web = bridge.getWebView();

		// Loads at once on an app page; otherwise it waits for the next onPageLoaded.
		if (isIxvoroUrl(web.getUrl()))
			web.loadUrl(openUrl);
		else
			pendingUrl = openUrl;
	}
}
