/*
 * Provides static helpers for several separate jobs. It writes Parcel fields behind id-and-length
 * headers that beginHeader opens and endHeader patches, and it encodes and decodes work Data as
 * tagged values through writeValue, serializeData and readValue. For passkeys, loadOriginInfo
 * turns the calling app into an OriginInfo, and verifyOrigin then checks that OriginInfo against a
 * relying party, fetching JSON through fetchUrl, whose body readAllBytes caps. It also parses
 * notification pages with truncate and sanitizeUrl, cancels a WorkManager job with its dependents,
 * and keeps the device id and ring settings in one SharedPreferences file that getPrefs opens.
 */
package app.passkey;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import androidx.core.provider.FontRequest;
import androidx.core.util.Preconditions;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.provider.CallingAppInfo;
import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.work.Logger;
import androidx.work.WorkInfo;
import androidx.work.impl.Processor;
import androidx.work.impl.Scheduler;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.DependencyDao;
import androidx.work.impl.model.WorkSpecDao;

import app.origin.OriginInfo;

import app.auth.DomainUtils;
import app.auth.WebAuthn;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.work.Data;

import kotlin.io.CloseableKt;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.internal.ClassReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

import app.compat.ServiceStarter;

import app.ring.RingConfig;

import ring.RingService;

import feed.NotificationPage;
import feed.NotificationPayload;

/**
 * Every method is static; the constructor is the only instance member.
 */
public abstract class PasskeyUtils {

	/**
	 * Mutates the caller's bundles: the auto-select flag goes into both, the immediately-available
	 * preference only into credentialData.
	 */
	public PasskeyUtils(String credentialType, Bundle credentialData, Bundle candidateQueryData, boolean isAutoSelectAllowed, CreateCredentialRequest.DisplayInfo origin, boolean preferImmediatelyAvailableCredentials) {
		credentialData.putBoolean("androidx.credentials.BUNDLE_KEY_IS_AUTO_SELECT_ALLOWED", isAutoSelectAllowed);
		credentialData.putBoolean("androidx.credentials.BUNDLE_KEY_PREFER_IMMEDIATELY_AVAILABLE_CREDENTIALS", preferImmediatelyAvailableCredentials);
		candidateQueryData.putBoolean("androidx.credentials.BUNDLE_KEY_IS_AUTO_SELECT_ALLOWED", isAutoSelectAllowed);
	}

	/**
	 * A null value writes nothing, so the field is absent rather than present with an empty
	 * header.
	 */
	public static void writeStringField(Parcel parcel, int id, String value) {
		if (value == null) {
			return;
		}
		int start = beginHeader(parcel, id);
		parcel.writeString(value);
		endHeader(parcel, start);
	}

	/**
	 * Layout is header, element count, then per element either a 0 int for null or an int followed
	 * by the element's bytes.
	 */
	public static void writeParcelableArray(Parcel parcel, int id, Parcelable[] values, int flags) {
		if (values == null) {
			return;
		}
		int start = beginHeader(parcel, id);
		int length = values.length;
		parcel.writeInt(length);
		for (int index = 0; index < length; index++) {
			Parcelable parcelable = values[index];
			if (parcelable == null) {
				parcel.writeInt(0);
			} else {
				// Each element is prefixed with a presence flag and its size, patched in after writing.
				int sizePosition = parcel.dataPosition();
				parcel.writeInt(1);
				int elementStart = parcel.dataPosition();
				parcelable.writeToParcel(parcel, flags);
				int end = parcel.dataPosition();
				// The 1 written at sizePosition is overwritten here with the element's byte
				// length, so an element taking 24 bytes is stored as 24 followed by those bytes.
				parcel.setDataPosition(sizePosition);
				parcel.writeInt(end - elementStart);
				parcel.setDataPosition(end);
			}
		}
		endHeader(parcel, start);
	}

	// Writes a field header with a placeholder length and returns the position where the payload starts.
	public static int beginHeader(Parcel parcel, int id) {
		// Or-ing with -65536 sets bits 16 to 31 and keeps the id in the low 16 bits, so id 3 gives
		// 0xFFFF0003. The 0 after it is the placeholder endHeader patches, so each beginHeader
		// must be paired with an endHeader using the returned start and nothing may move the data
		// position in between.
		parcel.writeInt(id | -65536);
		parcel.writeInt(0);
		return parcel.dataPosition();
	}

	// Fills in the payload length of the header started by beginHeader.
	public static void endHeader(Parcel parcel, int start) {
		int end = parcel.dataPosition();
		// Position start - 4 is the placeholder written by beginHeader. The length excludes the
		// header: a payload starting at 8 and ending at 20 writes 12 at position 4.
		parcel.setDataPosition(start - 4);
		parcel.writeInt(end - start);
		parcel.setDataPosition(end);
	}

	public static void writeSmallIntField(Parcel parcel, int id, int value) {
		// Packs the value into the high 16 bits next to the id: id 2 with value 5 gives
		// 0x00050002. Values above 16 bits lose their top bits, and an id at or above 65536
		// overlaps the value.
		parcel.writeInt(id | (value << 16));
	}

	// Checks whether the caller may act for the given relying party: apps via Digital Asset Links,
	// privileged browsers via the origin's host.
	public static boolean verifyOrigin(OriginInfo app, String audience) {
		// An empty audience or an OriginInfo without an origin is rejected before any network
		// access.
		if (audience != null && !audience.isEmpty() && app.origin != null) {
			if (!app.privileged) {
				// The non-privileged path needs an audience with a dot that is not a public
				// suffix; otherwise it falls through to false.
				String host = audience.toLowerCase(Locale.ROOT);
				if (host.contains(".") && !DomainUtils.isPublicSuffix(host)) {
					try {
						// Redirects are not followed; a non-200 reply, a network error, a body
						// over 512 KiB or unparsable JSON all land in the catch and give false.
						JSONArray statements = new JSONArray(fetchUrl("https://" + audience + "/.well-known/assetlinks.json", false));
						ArrayList fingerprints = new ArrayList();
						Iterator it = ((ArrayList) app.signatures).iterator();
						while (it.hasNext()) {
							// Listed fingerprints are upper-cased before the contains check
							// against these values.
							fingerprints.add(WebAuthn.fingerprint((byte[]) it.next()));
						}
						for (int i = 0; i < statements.length(); i++) {
							JSONObject statement = statements.optJSONObject(i);
							JSONObject target = statement == null ? null : statement.optJSONObject("target");
							// Only statements targeting an android_app with exactly the caller's
							// package are considered.
							if (target != null && "android_app".equals(target.optString("namespace")) && app.packageName.equals(target.optString("package_name"))) {
								JSONArray relations = statement.optJSONArray("relation");
								if (relations != null) {
									for (int i2 = 0; i2 < relations.length(); i2++) {
										if ("delegate_permission/common.get_login_creds".equals(relations.optString(i2))) {
											JSONArray certFingerprints = target.optJSONArray("sha256_cert_fingerprints");
											if (certFingerprints != null) {
												for (int i3 = 0; i3 < certFingerprints.length(); i3++) {
													if (fingerprints.contains(certFingerprints.optString(i3).toUpperCase(Locale.ROOT))) {
														return true;
													}
												}
											}
											// Once the login-credentials relation is found, this
											// statement's fingerprints decide; its other relations
											// are skipped and the loop moves to the next
											// statement.
											break;
										}
									}
								}
							}
						}
						return false;
					} catch (Exception e) {
						Log.i("AcmePass", "no asset links for the relying party: ".concat(e.getClass().getSimpleName()));
						return false;
					}
				}
				return false;
			}
			// Privileged browsers are checked by comparing the audience with the host of the
			// origin they reported.
			String originHost = app.host;
			if (originHost == null) {
				return false;
			}
			Locale locale = Locale.ROOT;
			String clientDomain = audience.toLowerCase(locale);
			String serverDomain = originHost.toLowerCase(locale);
			String candidate = clientDomain.toLowerCase(locale);
			if (!candidate.contains(".") || DomainUtils.isPublicSuffix(candidate)) {
				return false;
			}
			// IP addresses get no subdomain matching, only exact equality.
			if (DomainUtils.isIpAddress(clientDomain) || DomainUtils.isIpAddress(serverDomain)) {
				return clientDomain.equals(serverDomain);
			}
			// The host must equal the audience or end with "." plus it, so "a.b.example.com"
			// matches "b.example.com" but not "xb.example.com". The audience must also be no
			// shorter than the host's registrable domain.
			return (serverDomain.equals(clientDomain) || serverDomain.endsWith(".".concat(clientDomain))) && clientDomain.length() >= DomainUtils.registrableDomain(serverDomain).length();
		}
		return false;
	}

	/**
	 * Cancels the job and, breadth first, every job that depends on it, then stops it in the
	 * processor and all schedulers.
	 */
	public static final void cancelWork(WorkManagerImpl workManagerImpl, String id) {
		WorkDatabase workDatabase = workManagerImpl.getWorkDatabase();
		Intrinsics.checkNotNullExpressionValue(workDatabase, "workManagerImpl.workDatabase");
		WorkSpecDao workSpecDao = workDatabase.workSpecDao();
		DependencyDao dependencyDao = workDatabase.dependencyDao();
		// Mutable list used as a FIFO queue of ids still to visit.
		List<String> pending = ArraysKt.toMutableList(new String[]{id});
		while (!pending.isEmpty()) {
			String workId = CollectionsKt.removeFirst(pending);
			WorkInfo.State state = workSpecDao.getState(workId);
			// Succeeded or failed work is left unchanged, but its dependents are still visited.
			if (state != WorkInfo.State.SUCCEEDED && state != WorkInfo.State.FAILED) {
				workSpecDao.setCancelledState(workId);
			}
			pending.addAll(dependencyDao.getDependentWorkIds(workId));
		}
		Processor processor = workManagerImpl.getProcessor();
		Intrinsics.checkNotNullExpressionValue(processor, "workManagerImpl.processor");
		// Stop reason 1: cancelled by the app.
		processor.stopAndCancelWork(id, 1);
		Iterator it = workManagerImpl.getSchedulers().iterator();
		while (it.hasNext()) {
			((Scheduler) it.next()).cancel(id);
		}
	}

	/**
	 * Trims first, then cuts to at most maxLength chars: "  abc  " with 2 gives "ab". Null gives "".
	 */
	public static String truncate(String text, int maxLength) {
		if (text == null) {
			return "";
		}
		String trimmed = text.trim();
		return trimmed.length() > maxLength ? trimmed.substring(0, maxLength) : trimmed;
	}

	/**
	 * Throws only when the range is empty; otherwise clamp(15, 0, 10) gives 10 and clamp(-3, 0,
	 * 10) gives 0.
	 */
	public static long clamp(long value, long min, long max) {
		if (min > max) {
			throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max + " is less than minimum " + min + ".");
		}
		if (value < min) {
			return min;
		}
		return value > max ? max : value;
	}

	public static FontRequestEmojiCompatConfig createEmojiConfig(Context context) {
		DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper emojiProvidersRetrieverImpl28;
		// From API 28 a different helper reads the provider's signing signatures.
		if (Build.VERSION.SDK_INT >= 28) {
			emojiProvidersRetrieverImpl28 = new DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper_API28();
		} else {
			emojiProvidersRetrieverImpl28 = new DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper();
		}
		PackageManager packageManager = context.getPackageManager();
		Preconditions.checkNotNull(packageManager, "Package manager required to locate emoji font provider");
		// Asks the package manager for every content provider that answers the emoji font action.
		Iterator<ResolveInfo> it = packageManager.queryIntentContentProviders(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0).iterator();
		ProviderInfo providerInfo;
		// Picks the first emoji font provider that belongs to a system app.
		while (true) {
			if (!it.hasNext()) {
				providerInfo = null;
				break;
			}
			providerInfo = it.next().providerInfo;
			if (providerInfo != null) {
				ApplicationInfo applicationInfo = providerInfo.applicationInfo;
				if (applicationInfo != null && (applicationInfo.flags & 1) == 1) {
					break;
				}
			}
		}
		FontRequest fontRequestCreateFontRequest = null;
		if (providerInfo != null) {
			try {
				String str = providerInfo.authority;
				String str2 = providerInfo.packageName;
				Signature[] signatureArrGetSignatures = emojiProvidersRetrieverImpl28.getSigningSignatures(packageManager, str2);
				ArrayList arrayList = new ArrayList();
				for (Signature signature : signatureArrGetSignatures) {
					arrayList.add(signature.toByteArray());
				}
				// All signatures of the provider go into one certificate set, passed as a
				// single-element list.
				fontRequestCreateFontRequest = new FontRequest(str, str2, "emojicompat-emoji-font", Collections.singletonList(arrayList));
			} catch (PackageManager.NameNotFoundException e) {
				// A provider whose package cannot be found leaves the request null, so the method
				// returns null.
				Log.wtf("emoji2.text.DefaultEmojiConfig", e);
			}
		}
		if (fontRequestCreateFontRequest != null) {
			return new FontRequestEmojiCompatConfig(context, fontRequestCreateFontRequest);
		}
		// Null also means no provider from a system app was found.
		return null;
	}

	/**
	 * Synchronized so two first calls in one process cannot each create and store a different id.
	 */
	public static synchronized String getDeviceId(Context context) {
		SharedPreferences prefs = getPrefs(context);
		String string = prefs.getString("device", null);
		if (string != null) {
			return string;
		}
		// Twelve random bytes become 24 lowercase hex digits; formatting a Byte with %02x prints a
		// negative byte as its two-digit unsigned form, so the id is always "android-" plus 24
		// characters.
		byte[] bArr = new byte[12];
		new SecureRandom().nextBytes(bArr);
		StringBuilder sb = new StringBuilder("android-");
		for (int i = 0; i < 12; i++) {
			Object[] objArr = new Object[1];
			byte b = bArr[i];
			Locale locale = Locale.ROOT;
			objArr[0] = Byte.valueOf(b);
			sb.append(String.format(locale, "%02x", objArr));
		}
		String string2 = sb.toString();
		// apply writes asynchronously, but later reads of the same SharedPreferences in this
		// process already see the value.
		prefs.edit().putString("device", string2).apply();
		return string2;
	}

	/**
	 * Both timeouts are 5 seconds. Any status other than 200, including a redirect that is not
	 * followed, throws IllegalStateException rather than IOException, so callers catch Exception.
	 */
	public static String fetchUrl(String url, boolean followRedirects) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		connection.setInstanceFollowRedirects(followRedirects);
		connection.setRequestProperty("Accept", "application/json");
		try {
			if (connection.getResponseCode() != 200) {
				throw new IllegalStateException("HTTP " + connection.getResponseCode());
			}
			// The body is decoded as UTF-8 after readAllBytes enforces its 512 KiB cap.
			return new String(readAllBytes(connection.getInputStream()), StandardCharsets.UTF_8);
		} finally {
			// Runs on success and on every exception, so the connection is released either way.
			connection.disconnect();
		}
	}

	// Reads one value written by writeValue; the tag selects the value's type.
	public static final Serializable readValue(DataInputStream inputStream, byte b) throws IOException {
		// The key is not read here; writeValue stores it after the value, so the caller reads it
		// next.
		switch (b) {
			case 0:
				return null;
			case 1:
				return Boolean.valueOf(inputStream.readBoolean());
			case 2:
				return Byte.valueOf(inputStream.readByte());
			case 3:
				return Integer.valueOf(inputStream.readInt());
			case 4:
				return Long.valueOf(inputStream.readLong());
			case 5:
				return Float.valueOf(inputStream.readFloat());
			case 6:
				return Double.valueOf(inputStream.readDouble());
			case 7:
				return inputStream.readUTF();
			default:
				int length = 0;
				switch (b) {
					case 8: {
						// Array tags carry an int count first; a negative count makes array
						// allocation fail.
						int count = inputStream.readInt();
						Boolean[] values = new Boolean[count];
						while (length < count) {
							values[length] = Boolean.valueOf(inputStream.readBoolean());
							length++;
						}
						return values;
					}
					case 9: {
						int count = inputStream.readInt();
						Byte[] values = new Byte[count];
						while (length < count) {
							values[length] = Byte.valueOf(inputStream.readByte());
							length++;
						}
						return values;
					}
					case 10: {
						int count = inputStream.readInt();
						Integer[] values = new Integer[count];
						while (length < count) {
							values[length] = Integer.valueOf(inputStream.readInt());
							length++;
						}
						return values;
					}
					case 11: {
						int count = inputStream.readInt();
						Long[] values = new Long[count];
						while (length < count) {
							values[length] = Long.valueOf(inputStream.readLong());
							length++;
						}
						return values;
					}
					case 12: {
						int count = inputStream.readInt();
						Float[] values = new Float[count];
						while (length < count) {
							values[length] = Float.valueOf(inputStream.readFloat());
							length++;
						}
						return values;
					}
					case 13: {
						int count = inputStream.readInt();
						Double[] values = new Double[count];
						while (length < count) {
							values[length] = Double.valueOf(inputStream.readDouble());
							length++;
						}
						return values;
					}
					case 14: {
						int count = inputStream.readInt();
						String[] values = new String[count];
						while (length < count) {
							String utf = inputStream.readUTF();
							// The marker string stands for a null element.
							if (Intrinsics.areEqual(utf, "androidx.work.Data-95ed6082-b8e9-46e8-a73f-ff56f00f5d9d")) {
								utf = null;
							}
							values[length] = utf;
							length++;
						}
						return values;
					}
					default:
						throw new IllegalStateException(Intrinsics.stringPlus("Unsupported type ", Byte.valueOf(b)));
				}
		}
	}

	/**
	 * Treats a single element as a context: lookup by key returns the element itself or null.
	 */
	public static CoroutineContext.Element getElement(CoroutineContext.Element element, CoroutineContext.Key key) {
		Intrinsics.checkNotNullParameter(key, "key");
		if (Intrinsics.areEqual(element.getKey(), key)) {
			return element;
		}
		return null;
	}

	/**
	 * A stored byte array is returned as a copy, so callers cannot change the map's array; a
	 * missing or null value gives the default.
	 */
	public static final Object getByteArrayOr(Map valueMap, Object valueKey, Serializable serializable) {
		Intrinsics.checkNotNullParameter(valueMap, "<this>");
		Intrinsics.checkNotNullParameter(valueKey, "key");
		Object obj = valueMap.get(valueKey);
		if (obj instanceof byte[]) {
			byte[] bArr = (byte[]) obj;
			Object objCopyOf = Arrays.copyOf(bArr, bArr.length);
			Intrinsics.checkNotNullExpressionValue(objCopyOf, "copyOf(this, size)");
			obj = objCopyOf;
		}
		return obj == null ? serializable : obj;
	}

	public static boolean isBit15Set(int i) {
		// 32768 is 1 << 15.
		return (i & 32768) != 0;
	}

	/**
	 * 15, 255, 33023 (32768 | 255) and 0 are always accepted. 32768 alone needs SDK 30 or later,
	 * 32783 (32768 | 15) is refused only on SDK 28 and 29, and every other value is refused.
	 */
	public static boolean isApiSupported(int authenticators) {
		if (authenticators != 15 && authenticators != 255) {
			if (authenticators == 32768) {
				return Build.VERSION.SDK_INT >= 30;
			}
			if (authenticators == 32783) {
				int sdk = Build.VERSION.SDK_INT;
				return sdk < 28 || sdk > 29;
			}
			if (authenticators != 33023) {
				return authenticators == 0;
			}
		}
		return true;
	}

	/**
	 * Removing the element's own key leaves the empty context; any other key leaves the element
	 * unchanged.
	 */
	public static CoroutineContext minusKey(CoroutineContext.Element element, CoroutineContext.Key key) {
		Intrinsics.checkNotNullParameter(key, "key");
		return Intrinsics.areEqual(element.getKey(), key) ? EmptyCoroutineContext.INSTANCE : element;
	}

	public static OriginInfo loadOriginInfo(Context context, CallingAppInfo callerInfo, boolean allowNetwork) {
		ArrayList signatures = new ArrayList();
		SigningInfo signingInfo = callerInfo.getSigningInfo();
		String packageName = callerInfo.getPackageName();
		// With multiple signers the current signer set is used, otherwise the signing history; the
		// key-hash origin further down picks from this list accordingly.
		Signature[] signers = signingInfo.hasMultipleSigners() ? signingInfo.getApkContentsSigners() : signingInfo.getSigningCertificateHistory();
		if (signers != null) {
			for (Signature signature : signers) {
				signatures.add(signature.toByteArray());
			}
		}
		// Cached copy of the privileged browser list in the app's cache directory.
		File file = new File(context.getCacheDir(), "pass-privileged-browsers.json");
		String keyHashOrigin = null;
		String browserList;
		try {
			browserList = file.exists() ? new String(readAllBytes(new FileInputStream(file)), StandardCharsets.UTF_8) : null;
		} catch (Exception ignored) {
			browserList = null;
		}
		// Refreshes the cached privileged browser list once a day.
		if ((browserList == null || System.currentTimeMillis() - file.lastModified() >= 86400000L) && allowNetwork) {
			try {
				String fetched = fetchUrl("https://www.gstatic.com/gpm-passkeys-privileged-apps/apps.json", true);
				// A reply without an "apps" array is rejected before it can replace the cache.
				if (new JSONObject(fetched).optJSONArray("apps") == null) {
					throw new IllegalStateException("unexpected list");
				}
				// Writing to a temporary file and renaming it keeps a half-written download from
				// replacing the cache; if the rename fails the fetched list is still used for this
				// call.
				File tempFile = new File(file.getPath() + ".tmp");
				try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
					fileOutputStream.write(fetched.getBytes(StandardCharsets.UTF_8));
				}
				if (!tempFile.renameTo(file)) {
					Log.w("AcmePass", "privileged browser list not cached");
				}
				browserList = fetched;
			} catch (Exception e) {
				Log.i("AcmePass", "privileged browser list unavailable: ".concat(e.getClass().getSimpleName()));
			}
		}
		String origin;
		if (browserList != null) {
			try {
				origin = callerInfo.getOrigin(browserList);
			} catch (Exception ignored) {
				Log.w("AcmePass", "privileged browser list unusable");
				origin = null;
			}
		} else {
			origin = null;
		}
		if (origin != null && !origin.isEmpty()) {
			if (origin.endsWith("/")) {
				origin = origin.substring(0, origin.length() - 1);
			}
			return new OriginInfo(origin, Uri.parse(origin).getHost(), packageName, true, signatures);
		}
		// A single signer uses the last history entry and multiple signers the first; no
		// signatures at all means the digest is taken over an empty array.
		byte[] certificate = signatures.isEmpty() ? new byte[0] : (byte[]) (signingInfo.hasMultipleSigners() ? signatures.get(0) : signatures.get(signatures.size() - 1));
		try {
			// The origin is "android:apk-key-hash:" plus the base64url SHA-256 of that
			// certificate; if hashing throws, the origin stays null.
			keyHashOrigin = "android:apk-key-hash:" + WebAuthn.encodeBase64Url(MessageDigest.getInstance("SHA-256").digest(certificate));
		} catch (Exception ignored) {
		}
		return new OriginInfo(keyHashOrigin, null, packageName, false, signatures);
	}

	public static void findHintParent(EditorInfo editorInfo, InputConnection inputConnection, TextView view) {
		if (inputConnection == null) {
			return;
		}
		CharSequence hintText = editorInfo.hintText;
		ViewParent parent = view.getParent();
		while ((parent instanceof View) && hintText == null) {
			parent = parent.getParent();
		}
	}

	public static NotificationPage parseNotifications(String json) throws JSONException {
		JSONObject root = new JSONObject(json);
		ArrayList items = new ArrayList();
		JSONArray itemsJson = root.optJSONArray("items");
		// At most 100 items are kept; entries that are not objects, lack a positive id, or have a
		// blank title after trimming are skipped without counting.
		for (int i = 0; itemsJson != null && i < itemsJson.length() && items.size() < 100; i++) {
			JSONObject item = itemsJson.optJSONObject(i);
			if (item != null && item.optLong("id", 0L) > 0) {
				String title = truncate(item.optString("title", ""), 200);
				if (!title.isEmpty()) {
					String level = item.optString("level", "normal");
					long id = item.optLong("id");
					truncate(item.optString("app", ""), 32);
					String kind = truncate(item.optString("kind", ""), 16);
					String body = truncate(item.optString("body", ""), 500);
					// The link is kept only if sanitizeUrl accepts it, otherwise null.
					String url = sanitizeUrl(item.optString("url", null));
					// Any level other than "high" or "low" becomes "normal".
					if (!"high".equals(level) && !"low".equals(level)) {
						level = "normal";
					}
					truncate(item.optString("group", ""), 240);
					String at = item.optString("at", "");
					// Parses the timestamp as UTC and applies a trailing "+hh:mm"/"-hh:mm" offset; 0 when unparsable.
					long time = 0L;
					// Only the first 19 characters are parsed, and a space between date and time
					// is turned into 'T'. A trailing "+02:00" subtracts (2*60+0)*60000 = 7,200,000
					// ms; without a trailing offset the time is taken as UTC. Shorter or
					// unparsable values give 0.
					if (at != null && at.length() >= 19) {
						try {
							DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
							format.setTimeZone(TimeZone.getTimeZone("UTC"));
							long parsed = format.parse(at.substring(0, 19).replace(' ', 'T')).getTime();
							Matcher matcher = Pattern.compile("([+-])(\\d\\d):(\\d\\d)$").matcher(at);
							if (matcher.find()) {
								long sign = "+".equals(matcher.group(1)) ? 1 : -1;
								parsed -= (Integer.parseInt(matcher.group(2)) * 60L + Integer.parseInt(matcher.group(3))) * sign * 60000L;
							}
							time = parsed;
						} catch (Exception e) {
							time = 0L;
						}
					}
					items.add(new NotificationPayload(id, kind, title, body, url, level, time));
				}
			}
		}
		ArrayList cleared = new ArrayList();
		JSONArray clearedJson = root.optJSONArray("cleared");
		int position = 0;
		// Only the first 100 positions of "cleared" are examined, and non-positive or non-numeric
		// entries are dropped.
		while (clearedJson != null && position < clearedJson.length() && position < 100) {
			if (clearedJson.optLong(position, 0L) > 0) {
				cleared.add(Long.valueOf(clearedJson.optLong(position)));
			}
			position++;
		}
		// A negative cursor becomes 0; "more" defaults to false.
		return new NotificationPage(Math.max(0L, root.optLong("cursor", 0L)), items, cleared, root.optBoolean("more", false));
	}

	public static CoroutineContext plus(CoroutineContext.Element element, CoroutineContext coroutineContext) {
		Intrinsics.checkNotNullParameter(coroutineContext, "context");
		// Adding the empty context returns the element itself instead of building a combined
		// context.
		return coroutineContext == EmptyCoroutineContext.INSTANCE ? element : CoroutineContext.DefaultImpls.plus(element, coroutineContext);
	}

	public static SharedPreferences getPrefs(Context context) {
		// Uses the application context, so every caller gets the same private file holding the
		// device id and ring settings.
		return context.getApplicationContext().getSharedPreferences("ixvoro_ring", Context.MODE_PRIVATE);
	}

	// Reads the whole stream (at most 512 KiB) and closes it.
	public static byte[] readAllBytes(InputStream is) throws IOException {
		byte[] bytes;
		try {
			try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[8192];
				while (true) {
					// read returns -1 at end of stream, which ends the loop.
					int length = is.read(buffer);
					if (length <= 0) {
						break;
					}
					out.write(buffer, 0, length);
					// The size is checked after each chunk, so reading stops once more than
					// 524,288 bytes (512 KiB) have been collected.
					if (out.size() > 524288) {
						throw new IllegalStateException("too large");
					}
				}
				bytes = out.toByteArray();
			}
		} catch (Throwable th) {
			// The stream is closed on failure too; an error while closing is attached as
			// suppressed so the original exception is the one rethrown.
			if (is != null) {
				try {
					is.close();
				} catch (Throwable th2) {
					th.addSuppressed(th2);
				}
			}
			throw th;
		}
		is.close();
		return bytes;
	}

	// Accepts only plain https links on the default port to the service's own hosts.
	public static String sanitizeUrl(String url) {
		// Null, empty and over-500-character inputs are rejected before parsing; any parse error
		// also gives null.
		if (url != null && !url.isEmpty() && url.length() <= 500) {
			try {
				if (!"null".equals(url)) {
					URI uri = new URI(url);
					String lowerCase = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
					// Requires https with no user info and either no explicit port (-1) or 443.
					if ("https".equals(uri.getScheme()) && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)) {
						// The host must be the fixed domain itself or end with "." plus it, so a
						// host that merely ends in the same letters without the dot is refused.
						if (!lowerCase.endsWith(".acme.example")) {
							if (!lowerCase.equals("acme.example")) {
								return null;
							}
						}
						return url;
					}
				}
			} catch (Exception ignored) {
			}
		}
		return null;
	}

	public static void startRingService(Context context) {
		SharedPreferences prefs = getPrefs(context);
		RingConfig ringConfig = null;
		// The ring is on unless "enabled" was stored as false, and it needs homeserver, user and
		// key all present.
		if (prefs.getBoolean("enabled", true)) {
			String homeserver = prefs.getString("homeserver", null);
			String user = prefs.getString("user", null);
			String key = prefs.getString("key", null);
			if (homeserver != null && user != null && key != null) {
				// Creates the device id before the service starts, so it already exists when the
				// service runs.
				getDeviceId(context);
				ringConfig = new RingConfig();
			}
		}
		if (ringConfig == null) {
			return;
		}
		try {
			Intent intent = new Intent(context, RingService.class);
			// From API 26 the start goes through the foreground start helper; a RuntimeException
			// from either path is logged and the service is not started.
			if (Build.VERSION.SDK_INT >= 26) {
				ServiceStarter.startForegroundCompat(context, intent);
			} else {
				context.startService(intent);
			}
		} catch (RuntimeException e) {
			Log.w("AcmeRing", "ring service not started: " + e);
		}
	}

	public static byte[] serializeData(Data data) {
		Intrinsics.checkNotNullParameter(data, "data");
		Map map = data.getKeyValueMap();
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			byte[] bArrByteArray;
			try {
				// Stream layout is a fixed short, a version short of 1, the entry count, then each
				// entry as written by writeValue.
				dataOutputStream.writeShort(-21521);
				dataOutputStream.writeShort(1);
				dataOutputStream.writeInt(map.size());
				for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
					writeValue(dataOutputStream, (String) entry.getKey(), entry.getValue());
				}
				dataOutputStream.flush();
				// Over 10,240 bytes throws IllegalStateException; the IOException catch does not
				// take it, so it reaches the caller.
				if (dataOutputStream.size() > 10240) {
					throw new IllegalStateException("Data cannot occupy more than 10240 bytes when serialized");
				}
				bArrByteArray = byteArrayOutputStream.toByteArray();
			} catch (Throwable th) {
				CloseableKt.closeFinally(dataOutputStream, th);
				throw th;
			}
			dataOutputStream.close();
			Intrinsics.checkNotNullExpressionValue(bArrByteArray, "{\n                ByteAr\u2026          }\n            }");
			return bArrByteArray;
		} catch (IOException e) {
			String tag = Logger.tagWithPrefix("Data");
			Logger.get().error(tag, "Error in Data#toByteArray: ", e);
			return new byte[0];
		}
	}

	// Writes a type tag, the value and then its key.
	public static final void writeValue(DataOutputStream dataOutputStream, String key, Object value) throws IOException {
		if (value == null) {
			dataOutputStream.writeByte(0);
		} else if (value instanceof Boolean) {
			dataOutputStream.writeByte(1);
			dataOutputStream.writeBoolean(((Boolean) value).booleanValue());
		} else if (value instanceof Byte) {
			dataOutputStream.writeByte(2);
			dataOutputStream.writeByte(((Number) value).byteValue());
		} else if (value instanceof Integer) {
			dataOutputStream.writeByte(3);
			dataOutputStream.writeInt(((Number) value).intValue());
		} else if (value instanceof Long) {
			dataOutputStream.writeByte(4);
			dataOutputStream.writeLong(((Number) value).longValue());
		} else if (value instanceof Float) {
			dataOutputStream.writeByte(5);
			dataOutputStream.writeFloat(((Number) value).floatValue());
		} else if (value instanceof Double) {
			dataOutputStream.writeByte(6);
			dataOutputStream.writeDouble(((Number) value).doubleValue());
		} else if (value instanceof String) {
			dataOutputStream.writeByte(7);
			dataOutputStream.writeUTF((String) value);
		} else {
			if (!(value instanceof Object[])) {
				// A non-array value of any other type, such as a Character, is refused here.
				throw new IllegalArgumentException("Unsupported value type " + Reflection.getOrCreateKotlinClass(value.getClass()).getSimpleName());
			}
			Object[] objArr = (Object[]) value;
			Class cls = objArr.getClass();
			KClass kClassRefOrCreateKotlinClass = Reflection.getOrCreateKotlinClass(cls);
			// Tags 8 to 14 need the array's exact runtime class, so an Object[] holding Integers
			// gets -1 and is refused.
			int i = kClassRefOrCreateKotlinClass.equals(Reflection.getOrCreateKotlinClass(Boolean[].class)) ? 8 : kClassRefOrCreateKotlinClass.equals(Reflection.getOrCreateKotlinClass(Byte[].class)) ? 9 : kClassRefOrCreateKotlinClass.equals(Reflection.getOrCreateKotlinClass(Integer[].class)) ? 10 : kClassRefOrCreateKotlinClass.equals(Reflection.getOrCreateKotlinClass(Long[].class)) ? 11 : kClassRefOrCreateKotlinClass.equals(Reflection.getOrCreateKotlinClass(Float[].class)) ? 12 : kClassRefOrCreateKotlinClass.equals(Reflection.getOrCreateKotlinClass(Double[].class)) ? 13 : kClassRefOrCreateKotlinClass.equals(Reflection.getOrCreateKotlinClass(String[].class)) ? 14 : -1;
			if (i == -1) {
				StringBuilder sb = new StringBuilder("Unsupported value type ");
				KClass orCreateKotlinClass = Reflection.getOrCreateKotlinClass(cls);
				Class cls2 = JvmClassMappingKt.getJavaClass(orCreateKotlinClass);
				Intrinsics.checkNotNullParameter(cls2, "jClass");
				String qualifiedName = null;
				// Because the value is always an array of references, its component type is never
				// primitive and the message always ends in "kotlin.Array".
				if (!cls2.isAnonymousClass() && !cls2.isLocalClass()) {
					if (cls2.isArray()) {
						Class<?> componentType = cls2.getComponentType();
						if (componentType.isPrimitive()) {
							String str2 = ClassReference.Companion.getClassQualifiedName(componentType);
							if (str2 != null) {
								qualifiedName = str2.concat("Array");
							}
						}
						if (qualifiedName == null) {
							qualifiedName = "kotlin.Array";
						}
					} else {
						qualifiedName = ClassReference.Companion.getClassQualifiedName(cls2);
						if (qualifiedName == null) {
							qualifiedName = cls2.getCanonicalName();
						}
					}
				}
				String strConcat = sb.append(qualifiedName).toString();
				throw new IllegalArgumentException(strConcat);
			}
			dataOutputStream.writeByte(i);
			dataOutputStream.writeInt(objArr.length);
			for (Object obj : objArr) {
				// Elements that are null, or not of the array's element type, are written as
				// false, 0 or 0.0; only strings keep null, through the marker.
				if (i == 8) {
					Boolean bool = obj instanceof Boolean ? (Boolean) obj : null;
					dataOutputStream.writeBoolean(bool != null ? bool.booleanValue() : false);
				} else if (i == 9) {
					Byte b = obj instanceof Byte ? (Byte) obj : null;
					dataOutputStream.writeByte(b != null ? b.byteValue() : (byte) 0);
				} else if (i == 10) {
					Integer num = obj instanceof Integer ? (Integer) obj : null;
					dataOutputStream.writeInt(num != null ? num.intValue() : 0);
				} else if (i == 11) {
					Long l = obj instanceof Long ? (Long) obj : null;
					dataOutputStream.writeLong(l != null ? l.longValue() : 0L);
				} else if (i == 12) {
					Float f = obj instanceof Float ? (Float) obj : null;
					dataOutputStream.writeFloat(f != null ? f.floatValue() : 0.0f);
				} else if (i == 13) {
					Double d = obj instanceof Double ? (Double) obj : null;
					dataOutputStream.writeDouble(d != null ? d.doubleValue() : 0.0d);
				} else if (i == 14) {
					String s = obj instanceof String ? (String) obj : null;
					// Null elements are written as a marker string.
					dataOutputStream.writeUTF(s != null ? s : "androidx.work.Data-95ed6082-b8e9-46e8-a73f-ff56f00f5d9d");
				}
			}
		}
		dataOutputStream.writeUTF(key);
	}

	/**
	 * A null bundle writes nothing, leaving the field absent.
	 */
	public static void writeBundleField(Parcel parcel, int id, Bundle bundle) {
		if (bundle == null) {
			return;
		}
		int start = beginHeader(parcel, id);
		parcel.writeBundle(bundle);
		endHeader(parcel, start);
	}

	/**
	 * A null parcelable writes nothing; otherwise its own writeToParcel output becomes the field's
	 * payload.
	 */
	public static void writeParcelableField(Parcel parcel, int id, Parcelable parcelable, int flags) {
		if (parcelable == null) {
			return;
		}
		int start = beginHeader(parcel, id);
		parcelable.writeToParcel(parcel, flags);
		endHeader(parcel, start);
	}
}
