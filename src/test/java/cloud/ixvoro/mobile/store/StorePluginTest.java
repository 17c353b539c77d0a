/*
 * Drives the store plugin end to end through TestApp's bridge calls and event listeners under
 * Robolectric. Installed apps are faked in the shadow PackageManager, and a fresh StoreServer
 * publishes archives for each test. An install is followed by polling the "state" listener until a
 * predicate matches. The platform's installer verdict is played by broadcasting a status intent to
 * InstallResultReceiver, because the shadow session commit reports none. Archives are real APKs
 * built with aapt, and their parsed manifests are registered under the app's download path so the
 * package check reads real data. Job state is asserted through StoreManager's singleton fields.
 */
package cloud.ixvoro.mobile.store;

import static cloud.ixvoro.mobile.TestApp.data;
import static cloud.ixvoro.mobile.TestApp.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.ixvavex.InstallResultReceiver;
import app.ixvavex.StoreManager;
import app.ixvavex.StoreTask;
import cloud.ixvoro.mobile.TestApp;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import stubs.StoreServer;

/** The store jobs through the bridge, with the store backend and download host served by StoreServer. */
@RunWith(RobolectricTestRunner.class)
public class StorePluginTest {
	/**
	 * The plugin name is read from its CapacitorPlugin annotation, so every bridge call follows
	 * the plugin's registered name.
	 */
	private static final String STORE = StorePlugin.class.getAnnotation(CapacitorPlugin.class).name();

	private Application context;
	private PackageManager pm;
	private StoreServer server;
	private TestApp app;

	@Before
	public void setUp() {
		// The plugin under test reads this same shadowed PackageManager, so anything installed()
		// adds before TestApp.start is visible to it.
		context = RuntimeEnvironment.getApplication();
		pm = context.getPackageManager();
		// the singleton outlives a test's application
		StoreManager.instance = null;
		server = StoreServer.start();
	}

	@Test
	public void deviceListsOpensHandsOffAndAllowsInstalls() throws Exception {
		// Fakes go in before the app starts: two store apps, only the first launchable, and one
		// app whose install source is this app itself.
		installed("com.aurora.store", 40, null, true);
		installed("org.fdroid.basic", 10, null, false);
		installed("com.example.notes", 3, context.getPackageName(), true);
		app = TestApp.start(null);
		Activity activity = app.controller.get();

		JSONObject device = data(app.call(STORE, "device"));
		// Both stores are listed, so "stores" does not depend on the F-Droid package having a
		// launcher activity.
		assertEquals("[\"aurora\",\"fdroid\"]", device.getJSONArray("stores").toString());
		assertEquals(context.getPackageName(), device.getString("self"));

		// Three ids are asked for but one comes back: the absent package and the malformed "not a
		// name" yield no entry.
		JSONArray list = data(app.call(STORE, "packages", new JSONObject().put("ids", new JSONArray().put("com.example.notes").put("com.example.absent").put("not a name"))))
			.getJSONArray("packages");
		assertEquals(1, list.length());
		JSONObject notes = list.getJSONObject(0);
		assertEquals(3, notes.getLong("versionCode"));
		// "mine" holds because installed() recorded this app as the notes app's installer, and
		// "launchable" because notes got a MAIN/LAUNCHER activity.
		assertTrue(notes.getBoolean("mine"));
		assertTrue(notes.getBoolean("launchable"));
		// Without "ids", the call lists every installed package, the store apps included.
		assertTrue(data(app.call(STORE, "packages")).getJSONArray("packages").toString().contains("com.aurora.store"));

		data(app.call(STORE, "open", new JSONObject().put("id", "com.example.notes")));
		assertEquals("com.example.notes", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
		// A handoff starts a market details intent pinned to the chosen store's package, and a
		// store name outside the listed ones answers UNAVAILABLE.
		data(app.call(STORE, "handoff", new JSONObject().put("id", "com.example.notes").put("via", "aurora")));
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.example.notes", market.getDataString());
		assertEquals("com.aurora.store", market.getPackage());
		data(app.call(STORE, "handoff", new JSONObject().put("id", "com.example.notes").put("via", "fdroid")));
		assertEquals("org.fdroid.basic", shadowOf(activity).getNextStartedActivity().getPackage());
		assertEquals("UNAVAILABLE", error(app.call(STORE, "handoff", new JSONObject().put("id", "com.example.notes").put("via", "app-lounge"))).getString("code"));

		// not allowed yet: the settings screen opens, and its return re-reads the permission
		shadowOf(pm).setCanRequestPackageInstalls(false);
		// Draining until null leaves only the settings request for app.startedForResult() to pick
		// up.
		while (shadowOf(activity).getNextStartedActivityForResult() != null) {
			// the activities opened above are recorded here too
		}
		// post does not wait for the answer, because allowInstalls answers only after the settings
		// screen returns a result; answer(allow) collects it afterwards.
		String allow = app.post(STORE, "allowInstalls", new JSONObject());
		Intent asked = app.startedForResult();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.getAction());
		// The permission flips before a RESULT_CANCELED result arrives, so canInstall=true shows
		// that the plugin re-reads the permission rather than trusting the result code.
		shadowOf(pm).setCanRequestPackageInstalls(true);
		shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
		assertTrue(data(app.answer(allow)).getBoolean("canInstall"));
	}

	@Test
	public void installDownloadsVerifiesAndInstallsThroughTheSession() throws Exception {
		byte[] apk = apk("com.example.notes", 7);
		String url = server.publish("com.example.notes", "Notes", 7, apk);
		// The archive is registered at its download path before the app starts, so the worker's
		// package check finds com.example.notes at version 7.
		arrives("com.example.notes", apk);
		app = TestApp.start(null);
		// listen returns a handle; await polls the events gathered under it.
		String states = app.listen(STORE, "state");

		// The size shows up as the first event's total, and the title is carried through to the
		// final event.
		data(app.call(STORE, "install", install("com.example.notes", url, StoreServer.sha256(apk)).put("size", apk.length).put("title", "Notes")));
		platformInstalls("com.example.notes", false);
		List<JSONObject> events = await(states, e -> "installed".equals(e.optString("state")));
		assertEquals("[queued, downloading, verifying, installing, installed]", stateList(events));
		assertEquals(apk.length, events.get(0).getLong("total"));
		assertEquals(apk.length, last(events).getLong("done"));
		assertEquals("Notes", last(events).getString("title"));
		// The session carrying the package name shows that the archive went through
		// PackageInstaller.
		PackageInstaller.SessionInfo session = pm.getPackageInstaller().getAllSessions().get(0);
		assertEquals("com.example.notes", session.getAppPackageName());
		// the worker deletes the download once installPackage returns, which may be after the platform's status
		File download = new File(context.getCacheDir(), "store/com.example.notes.apk");
		TestApp.await(() -> !download.exists());

		// a held download: listed by jobs, a second install of it is BUSY, and cancel stops it
		byte[] big = apk("com.example.maps", 2);
		String mapsUrl = server.publish("com.example.maps", "Maps", 2, big);
		// hold keeps the maps download from finishing, so the job sits in downloading while jobs,
		// a repeat install and cancel are tried.
		server.hold("com.example.maps");
		data(app.call(STORE, "install", install("com.example.maps", mapsUrl, StoreServer.sha256(big))));
		await(states, e -> "com.example.maps".equals(e.optString("id")) && "downloading".equals(e.optString("state")));
		assertTrue(data(app.call(STORE, "jobs")).getJSONArray("jobs").toString().contains("\"state\":\"downloading\""));
		// An install for an id that already has a live job is refused with BUSY rather than
		// queued.
		assertEquals("BUSY", error(app.call(STORE, "install", install("com.example.maps", mapsUrl, StoreServer.sha256(big)))).getString("code"));
		data(app.call(STORE, "cancel", new JSONObject().put("id", "com.example.maps")));
		// The download is released only after cancel. The job still ends cancelled, and once it
		// ends jobs is empty, so finished jobs are not listed.
		server.release("com.example.maps");
		await(states, e -> "cancelled".equals(e.optString("state")));
		assertEquals(0, data(app.call(STORE, "jobs")).getJSONArray("jobs").length());
	}

	@Test
	public void uninstallReportsThroughTheReceiverAndPackageChangesReachThePage() throws Exception {
		installed("com.example.old", 5, null, false);
		app = TestApp.start(null);
		String states = app.listen(STORE, "state");
		String changes = app.listen(STORE, "package");

		// Uninstall stays open until the installer's status receiver fires, so a second uninstall
		// of the same id in that gap is BUSY.
		data(app.call(STORE, "uninstall", new JSONObject().put("id", "com.example.old")));
		assertEquals("BUSY", error(app.call(STORE, "uninstall", new JSONObject().put("id", "com.example.old"))).getString("code"));
		// The shadow installer keeps the status receiver the app handed to uninstall, and sending
		// it STATUS_SUCCESS plays the platform's reply.
		shadowOf(pm.getPackageInstaller()).getLastUninstalledStatusReceiver("com.example.old")
			.sendIntent(context, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
		assertEquals("[uninstalling, uninstalled]", stateList(await(states, e -> "uninstalled".equals(e.optString("state")))));
		// Uninstalling this app's own package is refused with INVALID.
		assertEquals("INVALID", error(app.call(STORE, "uninstall", new JSONObject().put("id", context.getPackageName()))).getString("code"));

		// Package broadcasts reach the page as "package" events in the order sent: FULLY_REMOVED
		// arrives as "removed", ADDED as "added".
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.example.old")));
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new")));
		List<JSONObject> seen = await(changes, e -> "added".equals(e.optString("change")));
		assertEquals("com.example.old removed", seen.get(0).getString("id") + " " + seen.get(0).getString("change"));
		assertEquals("com.example.new", seen.get(1).getString("id"));
	}

	@Test
	public void autoUpdateSchedulesAndTheWorkerInstallsOrNotifies() throws Exception {
		// A real single-thread executor with PRESERVE_EXECUTORS runs the worker off the test
		// thread, so platformInstalls can watch for its commit and answer it while the worker
		// runs.
		WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder()
			.setExecutor(Executors.newSingleThreadExecutor()).build(), WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
		// The notification permission and install permission are both granted, so the worker can
		// notify as well as install.
		shadowOf(context).grantPermissions("android.permission.POST_NOTIFICATIONS");
		shadowOf(pm).setCanRequestPackageInstalls(true);
		// one app this app installed (updated in the background), one from elsewhere (announced)
		installed("com.example.mine", 1, context.getPackageName(), false);
		// The second app's install source is the Aurora store package, not this app.
		installed("com.example.other", 4, "com.aurora.store", false);
		byte[] mine = apk("com.example.mine", 2);
		server.publish("com.example.mine", "Mine", 2, mine);
		server.publish("com.example.other", "Other", 9, apk("com.example.other", 9));
		arrives("com.example.mine", mine);
		app = TestApp.start(null);

		// Enabling enqueues two unique works: the periodic "ixvoro-store-updates" and the
		// immediate "ixvoro-store-updates-now".
		JSONObject state = data(app.call(STORE, "setAutoUpdate", new JSONObject().put("enabled", true)));
		assertTrue(state.getBoolean("enabled"));
		WorkManager work = WorkManager.getInstance(context);
		assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("ixvoro-store-updates").get().get(0).getState());
		WorkInfo now = work.getWorkInfosForUniqueWork("ixvoro-store-updates-now").get().get(0);
		// The test driver runs the immediate work only after its constraints are marked met.
		WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(now.getId());
		platformInstalls("com.example.mine", true);
		TestApp.await(() -> work.getWorkInfoById(now.getId()).get().getState() == WorkInfo.State.SUCCEEDED);

		JSONObject check = server.checks.get(0);
		// The check sent to the server carries each installed package's id and version_code.
		// com.example.other reports 4 against a published 9.
		assertTrue(check.getJSONArray("packages").toString().contains("{\"id\":\"com.example.other\",\"version_code\":4}"));
		NotificationManager notifications = context.getSystemService(NotificationManager.class);
		// Notifications are read under tag "store_updates" with ids 2 and 1, and each carries the
		// app's title as its text.
		assertEquals("Mine", String.valueOf(shadowOf(notifications).getNotification("store_updates", 2).extras.getCharSequence("android.text")));
		assertEquals("Other", String.valueOf(shadowOf(notifications).getNotification("store_updates", 1).extras.getCharSequence("android.text")));
		state = data(app.call(STORE, "autoUpdate"));
		// lastInstalled holds the title of the background install, and lastCheck is set by the
		// run.
		assertEquals("[\"Mine\"]", state.getJSONArray("lastInstalled").toString());
		assertTrue(state.getLong("lastCheck") > 0);

		// checkUpdates must answer without an error; its result is not inspected.
		data(app.call(STORE, "checkUpdates"));
		// Disabling cancels the periodic work and removes the notification with id 1.
		assertFalse(data(app.call(STORE, "setAutoUpdate", new JSONObject().put("enabled", false))).getBoolean("enabled"));
		assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork("ixvoro-store-updates").get().get(0).getState());
		assertNull(shadowOf(notifications).getNotification("store_updates", 1));
	}

	@Test
	public void installRefusesBadRequestsAndFailsBadDownloads() throws Exception {
		byte[] apk = apk("com.example.notes", 7);
		String url = server.publish("com.example.notes", "Notes", 7, apk);
		String sha = StoreServer.sha256(apk);
		app = TestApp.start(null);
		String states = app.listen(STORE, "state");

		// Refused in turn: plain http, a non-default port, userinfo in the URL, a host that only
		// begins with the vendor domain, and a foreign host.
		for (String bad : new String[] {"http://dl.vendor.example/apk/com.example.notes.apk", "https://dl.vendor.example:8443/a.apk",
				"https://user@dl.vendor.example/a.apk", "https://vendor.example.evil.test/a.apk", "https://example.org/a.apk"})
			assertEquals(bad, "INVALID", error(app.call(STORE, "install", install("com.example.notes", bad, sha))).getString("code"));
		// Also INVALID: an id beginning with a digit, a hash that is not 64 hex characters, and a
		// negative size.
		assertEquals("INVALID", error(app.call(STORE, "install", install("1com.example", url, sha))).getString("code"));
		assertEquals("INVALID", error(app.call(STORE, "install", install("com.example.notes", url, "abc"))).getString("code"));
		assertEquals("INVALID", error(app.call(STORE, "install", install("com.example.notes", url, sha).put("size", -1))).getString("code"));

		// a wrong hash, and an archive of another package under this id
		data(app.call(STORE, "install", install("com.example.notes", url, sha.substring(0, 63) + (sha.endsWith("0") ? "1" : "0"))));
		assertEquals("checksum", last(await(states, e -> "failed".equals(e.optString("state")))).getString("error"));
		// The notes archive is published under the maps id with a correct hash. It passes the
		// checksum, but its parsed manifest names com.example.notes, so it fails with "package".
		server.publish("com.example.maps", "Maps", 1, apk);
		arrives("com.example.maps", apk);
		data(app.call(STORE, "install", install("com.example.maps", StoreServer.url("com.example.maps"), sha)));
		assertEquals("package", last(await(states, e -> "com.example.maps".equals(e.optString("id")) && "failed".equals(e.optString("state")))).getString("error"));
	}

	@Test
	public void receiverTurnsTheInstallerStatusIntoTheFinalState() throws Exception {
		app = TestApp.start(null);
		// Jobs are planted straight into manager.tasks, and only the receiver's handling of each
		// status is exercised.
		StoreManager manager = StoreManager.getInstance(context);
		Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");

		StoreTask background = job(manager, "com.example.a", true);
		// A background job has no prompt to show, so a pending user action ends it as failed with
		// "needs-user".
		deliver("com.example.a", true, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
		assertEquals("failed needs-user", background.status + " " + background.message);

		// a foreground job's prompt waits for the app to come forward, then opens
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.pid = android.os.Process.myPid();
		// IMPORTANCE_CACHED makes the process look backgrounded, so the foreground job's prompt is
		// held in pendingPrompts instead of opening.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
		StoreTask shown = job(manager, "com.example.b", false);
		deliver("com.example.b", false, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
		assertEquals("installing", shown.status);
		assertNotNull(manager.pendingPrompts.get("com.example.b"));
		// Pausing and resuming brings the app forward; the held prompt is then started and removed
		// from pendingPrompts.
		app.controller.pause().resume();
		assertTrue(manager.pendingPrompts.isEmpty());
		assertEquals(confirm.getAction(), shadowOf(context).getNextStartedActivity().getAction());

		// ABORTED ends a job as cancelled, and BLOCKED as failed with "blocked". Every finished
		// job leaves tasks, so the map ends up empty.
		deliver("com.example.b", false, PackageInstaller.STATUS_FAILURE_ABORTED, null);
		assertEquals("cancelled", shown.status);
		StoreTask blocked = job(manager, "com.example.c", false);
		deliver("com.example.c", false, PackageInstaller.STATUS_FAILURE_BLOCKED, null);
		assertEquals("failed blocked", blocked.status + " " + blocked.message);
		assertTrue(manager.tasks.isEmpty());
	}

	/* ---- helpers ---- */

	private static StoreTask job(StoreManager manager, String id, boolean background) {
		// Skips download and commit entirely; the planted task is what the receiver finds by id.
		StoreTask task = new StoreTask(id, null, 0, background);
		task.status = "installing";
		manager.tasks.put(id, task);
		return task;
	}

	/**
	 * Plays the platform's part once the app committed this package's session: Robolectric's commit broadcasts no
	 * status, which leaves the job installing, then the platform reports success.
	 */
	private void platformInstalls(String id, boolean background) {
		// The commit is detected as any sent broadcast whose ixvoro.store.id extra matches. Idling
		// the main looper runs posted work before the job is checked as still installing.
		TestApp.await(() -> shadowOf(context).getBroadcastIntents().stream().anyMatch(sent -> id.equals(sent.getStringExtra("ixvoro.store.id"))));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("installing", StoreManager.getInstance(context).tasks.get(id).status);
		deliver(id, background, PackageInstaller.STATUS_SUCCESS, null);
	}

	private void deliver(String id, boolean background, int status, Intent confirm) {
		// Carries the extras InstallResultReceiver reads: the id, action "install", the background
		// flag and EXTRA_STATUS. The confirm intent is added as EXTRA_INTENT only when given.
		Intent intent = new Intent(context, InstallResultReceiver.class).putExtra("ixvoro.store.id", id)
			.putExtra("ixvoro.store.action", "install").putExtra("ixvoro.store.background", background)
			.putExtra(PackageInstaller.EXTRA_STATUS, status);
		if (confirm != null)
			intent.putExtra(Intent.EXTRA_INTENT, confirm);
		context.sendBroadcast(intent);
		// Idling runs the receiver before returning, so callers can assert straight after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static JSONObject install(String id, String url, String sha256) throws Exception {
		return new JSONObject().put("id", id).put("url", url).put("sha256", sha256);
	}

	private void installed(String id, long versionCode, String installer, boolean launchable) {
		PackageInfo info = new PackageInfo();
		info.packageName = id;
		info.versionName = String.valueOf(versionCode);
		// The version name mirrors the code, so a package installed at 3 reads as "3".
		info.setLongVersionCode(versionCode);
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = id;
		shadowOf(pm).installPackage(info);
		// The install source is recorded only when an installer is given, and that is what lets
		// the plugin tell "mine" packages from others.
		if (installer != null)
			shadowOf(pm).setInstallSourceInfo(id, installer, installer);
		if (launchable) {
			ComponentName main = new ComponentName(id, id + ".Main");
			shadowOf(pm).addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(pm).addIntentFilterForActivity(main, filter);
		}
	}

	/** An APK of this package and version, built with aapt the way the app's own resources are. */
	private static byte[] apk(String id, long versionCode) throws Exception {
		// Writes a manifest with just the package, versionCode and a label, then runs aapt against
		// the framework resources at a fixed path. A non-zero exit fails the test.
		File dir = Files.createTempDirectory("apk").toFile();
		File manifest = new File(dir, "AndroidManifest.xml");
		Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + id
			+ "\" android:versionCode=\"" + versionCode + "\"><application android:label=\"" + id + "\"/></manifest>");
		File out = new File(dir, "app.apk");
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
			"/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
		assertEquals(0, aapt.waitFor());
		return Files.readAllBytes(out.toPath());
	}

	/**
	 * The host's reading of an archive once it lands in the app's download file: parsed from the real bytes, signers
	 * left out (Robolectric cannot verify APK signatures, so an archive asked for with its signers reads as null).
	 */
	private void arrives(String id, byte[] apk) throws Exception {
		// Parsing with flags 0 leaves signers out. The result is registered under the cache path
		// store/<id>.apk, so a lookup of the download file returns it.
		File copy = File.createTempFile("arrived", ".apk");
		Files.write(copy.toPath(), apk);
		PackageInfo parsed = pm.getPackageArchiveInfo(copy.getPath(), 0);
		shadowOf(pm).setPackageArchiveInfo(new File(context.getCacheDir(), "store/" + id + ".apk").getPath(), parsed);
	}

	private static JSONObject last(List<JSONObject> events) {
		return events.get(events.size() - 1);
	}

	private static String stateList(List<JSONObject> events) {
		// Consecutive repeats collapse: queued, downloading, downloading, verifying gives [queued,
		// downloading, verifying]. A state that comes back after another state is listed again.
		List<String> states = new ArrayList<>();
		for (JSONObject event : events)
			if (states.isEmpty() || !states.get(states.size() - 1).equals(event.optString("state")))
				states.add(event.optString("state"));
		return states.toString();
	}

	/**
	 * Returns every event seen under the listener since it started, not just the match, so earlier
	 * jobs' events stay in the list.
	 */
	private List<JSONObject> await(String listener, Predicate<JSONObject> done) {
		AtomicReference<List<JSONObject>> events = new AtomicReference<>();
		TestApp.await(() -> {
			// Each poll replaces the snapshot, so the list returned is the one that satisfied the
			// predicate.
			events.set(app.events(listener));
			return events.get().stream().anyMatch(done);
		});
		return events.get();
	}

}
