package app.support;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.slice.Slice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.SigningInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.credentials.BeginGetCredentialOption;
import android.service.credentials.BeginGetCredentialRequest;
import android.service.credentials.BeginGetCredentialResponse;
import android.service.credentials.CallingAppInfo;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.View;

import androidx.work.impl.WorkDatabase;

import cloud.ixvoro.mobile.MainActivity;

import com.ixvoro.pass.R;

import d2.q_2;

import g6.w_2;

import h5.y_2;

import app.auth.t_2;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import l.d3_2;
import l.f3_2;

import n5.l_2;
import n5.p_2;

import notify.NotificationChannelsKt;
import feed.NotificationPayload;
import notify.ReadReceiver;

import r0.j_2;
import r0.k_2;
import r0.n_2;
import r0.s_2;
import r0.u_2;

import u1.a0_2;
import u1.b0_2;

import v.o_2;
import v.z_2;

import v1.m_2;

import y5.r_2;

public abstract class NotificationUtils {
    public static Field cachedMethodField;
    public static boolean cachedMethodFlag;
    public static Class cachedClass;
    public static boolean cachedClassFlag;
    public static Field cachedFieldHandle;
    public static boolean cachedFieldFlag;
    public static Field cachedGetterField;
    public static boolean cachedGetterFlag;

    /** Notification channel IDs. */
    static final String CHANNEL_URGENT = "ixvoro-urgent";
    static final String CHANNEL_DEFAULT = "ixvoro-default";
    static final String CHANNEL_QUIET = "ixvoro-quiet";

    /** Extra on each event notification carrying the event id (read back when building the summary). */
    static final String EXTRA_EVENT_ID = "cloud.ixvoro.mobile.EVENT";

    /** Group key shared by the event notifications and their summary. */
    static final String GROUP_KEY = "ixvoro.notices";

    /** Tag of the summary notification. */
    static final String SUMMARY_TAG = "ixvoro-summary";

    /** Tag of each event notification. */
    static final String EVENT_TAG = "ixvoro-event";

    public static boolean areNotificationsPermitted(Context context) {
        // Below API 33 there is no runtime notification permission, so only the app-level enabled
        // switch is checked; from 33 both must pass.
        return (Build.VERSION.SDK_INT < 33
                || w.c_2.a(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
                && new z_2(context).b.areNotificationsEnabled();
    }

    /** Seals the builder; returns the shared empty instance when its count is zero. */
    public static o5.c_2 completeOrEmpty(o5.c_2 readBuffer) {
        readBuffer.f();
        readBuffer.d = true;
        // A zero count discards the sealed builder in favour of the shared instance, so callers
        // must use the returned value.
        if (readBuffer.c > 0) {
            return readBuffer;
        }
        return o5.c_2.e;
    }

    /**
     * Registers the app's notification channels (createNotificationChannel is a no-op for IDs that already exist).
     */
    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return;
        }

        // Each channel is configured before the loop registers them; the light colour and shared
        // settings are applied to all three.
        NotificationChannelsKt.prepareChannel();
        NotificationChannel urgent = NotificationChannelsKt.createUrgentChannel(context.getString(R.string.notify_channel_urgent));
        urgent.setDescription(context.getString(R.string.notify_channel_urgent_text));
        NotificationChannelsKt.configureUrgentChannel(urgent);
        NotificationChannelsKt.prepareChannel();
        NotificationChannel standard = NotificationChannelsKt.createDefaultChannel(context.getString(R.string.notify_channel_default));
        standard.setDescription(context.getString(R.string.notify_channel_default_text));
        NotificationChannelsKt.prepareChannel();
        NotificationChannel quiet = NotificationChannelsKt.createQuietChannel(context.getString(R.string.notify_channel_quiet));
        quiet.setDescription(context.getString(R.string.notify_channel_quiet_text));

        NotificationChannel[] channels = {urgent, standard, quiet};
        for (NotificationChannel channel : channels) {
            channel.setLightColor(context.getColor(R.color.accent));
            NotificationChannelsKt.applyLightSettings(channel);
            NotificationChannelsKt.applyCommonSettings(channel);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Posts one grouped notification for an event. No-op when permission is denied or notifications
     * are disabled for the app.
     */
    public static void showEventNotification(Context context, NotificationPayload event) {
        if (!areNotificationsPermitted(context)) {
            return;
        }
        // Channels are registered on every post so a notification never targets a missing channel.
        createNotificationChannels(context);

        int accent = context.getColor(R.color.accent);
        String openUrl = event.url;
        if (openUrl == null) {
            openUrl = context.getString(R.string.home_url);
        }

        // Tap opens the URL in MainActivity, passing along the event id.
        Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl), context, MainActivity.class)
                .putExtra("cloud.ixvoro.mobile.OPEN_URL", openUrl)
                .putExtra(EXTRA_EVENT_ID, event.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Ids that differ by Integer.MAX_VALUE share a request code, e.g. 5 and 2147483652 both
        // give 5, so they replace each other's notification and, through FLAG_UPDATE_CURRENT, each
        // other's pending-intent extras. A negative id gives a negative code.
        int requestCode = (int) (event.id % Integer.MAX_VALUE);
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, requestCode, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Mark-read action, delivered to ReadReceiver.
        PendingIntent readIntent = PendingIntent.getBroadcast(
                context, requestCode,
                new Intent(context, ReadReceiver.class)
                        .setAction("cloud.ixvoro.mobile.notify.READ")
                        .putExtra(EXTRA_EVENT_ID, event.id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The event id rides in the notification extras, so active notifications can be matched to events later.
        Bundle extras = new Bundle();
        extras.putLong(EXTRA_EVENT_ID, event.id);

        // Redacted version shown on the lock screen.
        o_2 publicBuilder = new o_2(context, "high".equals(event.priority)
                ? CHANNEL_URGENT
                : "low".equals(event.priority) ? CHANNEL_QUIET : CHANNEL_DEFAULT);
        publicBuilder.x.icon = R.drawable.ic_stat_ixvoro;
        publicBuilder.r = accent;
        publicBuilder.e = o_2.b(context.getString(R.string.app_name));
        publicBuilder.f = o_2.b(context.getString(R.string.notify_hidden));
        Notification publicVersion = publicBuilder.a();

        // Must pick the same channel as the public version above; both map "high" to urgent, "low"
        // to quiet and anything else, null included, to default.
        String channelId = "high".equals(event.priority) ? CHANNEL_URGENT
                : "low".equals(event.priority) ? CHANNEL_QUIET : CHANNEL_DEFAULT;
        o_2 builder = new o_2(context, channelId);
        Notification notification = builder.x;
        notification.icon = R.drawable.ic_stat_ixvoro;
        builder.r = accent;
        builder.e = o_2.b(event.title);
        // event.body must be non-null. An empty body leaves out both the content text and the
        // expanded style.
        builder.f = o_2.b(event.body.isEmpty() ? null : event.body);
        v.m_2 style = null;
        if (!event.body.isEmpty()) {
            style = new v.m_2(0);
            style.e = o_2.b(event.body);
        }
        builder.e(style);
        // A time of zero or below falls back to the posting moment.
        notification.when = event.time > 0 ? event.time : System.currentTimeMillis();
        builder.k = true;
        builder.c(Notification.FLAG_AUTO_CANCEL, true);
        builder.g = contentIntent;
        builder.b.add(new v.i(0, context.getString(R.string.notify_mark_read), readIntent));
        String category;
        // Switching on a null type throws NullPointerException; unknown types fall to
        // "recommendation".
        switch (event.type) {
            case "mail":
                category = "email";
                break;
            case "task":
            case "approval":
                category = "reminder";
                break;
            case "meeting":
                category = "event";
                break;
            default:
                category = "recommendation";
                break;
        }
        builder.p = category;
        builder.j = "high".equals(event.priority) ? Notification.PRIORITY_HIGH
                : "low".equals(event.priority) ? Notification.PRIORITY_LOW
                : Notification.PRIORITY_DEFAULT;
        builder.s = Notification.VISIBILITY_PRIVATE;
        builder.t = publicVersion;
        builder.m = GROUP_KEY;
        // Reposting under the same tag and request code updates in place without sounding again.
        builder.c(Notification.FLAG_ONLY_ALERT_ONCE, true);
        // Merges into any existing extras rather than replacing them, so the event id is added
        // without dropping other entries.
        if (builder.q == null) {
            builder.q = new Bundle(extras);
        } else {
            builder.q.putAll(extras);
        }

        // Posting again with the same tag and id replaces the existing entry.
        new z_2(context).b(
                EVENT_TAG, requestCode, builder.a());
    }

    /**
     * Rebuilds the summary notification from the active event notifications.
     *
     * @param added events whose titles are included even if they are not active yet
     * @param removed ids of events to leave out
     */
    public static void updateSummaryNotification(Context context, List<NotificationPayload> added,
                                                 Collection<Long> removed) {
        NotificationManager mgr = context.getSystemService(NotificationManager.class);
        if (mgr == null) {
            return;
        }
        Map<Long, CharSequence> titles = new LinkedHashMap<>();
        boolean summaryExists = false;
        try {
            for (StatusBarNotification sbn : mgr.getActiveNotifications()) {
                if (SUMMARY_TAG.equals(sbn.getTag())) {
                    summaryExists = true;
                    continue;
                }
                long eventId = sbn.getNotification().extras.getLong(EXTRA_EVENT_ID, 0);
                // Only event notifications carrying a positive id count.
                if (EVENT_TAG.equals(sbn.getTag()) && eventId > 0) {
                    titles.put(eventId, sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE, ""));
                }
            }
        } catch (RuntimeException e) {
            // Enumerating active notifications failed; skip the summary for this pass.
            return;
        }
        // Added events overwrite the title of an already active entry but keep its position, since
        // LinkedHashMap keeps first insertion order.
        for (NotificationPayload payload : added) {
            titles.put(payload.id, payload.title);
        }
        // Removals run after additions, so an id in both lists is left out.
        for (Long eventId : removed) {
            titles.remove(eventId);
        }

        List<CharSequence> ordered = new ArrayList<>(titles.values());
        Collections.reverse(ordered); // later entries first
        // Cancelling uses the same tag and id 0 that the summary is posted with; this runs before
        // the permission check so a stale summary still goes away.
        if (ordered.isEmpty()) {
            new z_2(context).a(
                    SUMMARY_TAG, 0);
            return;
        }
        // A lone event gets no new summary, but an existing one is kept up to date even when only
        // one event remains.
        if (ordered.size() < 2 && !summaryExists) {
            return;
        }
        if (!areNotificationsPermitted(context)) {
            return;
        }

        v.m_2 style = new v.m_2(1);
        style.e = new ArrayList<>();
        style.b = o_2.b(context.getString(R.string.notify_count, ordered.size()));
        style.c = true;
        // At most six titles are listed, while the count text uses the full size; null titles are
        // skipped from the lines but still counted.
        for (int i = 0; i < ordered.size() && i < 6; i++) {
            CharSequence title = ordered.get(i);
            if (title != null) {
                ((ArrayList) style.e).add(o_2.b(title));
            }
        }

        Intent openIntent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        o_2 summary = new o_2(context, CHANNEL_QUIET);
        summary.x.icon = R.drawable.ic_stat_ixvoro;
        summary.r = context.getColor(R.color.accent);
        summary.e = o_2.b(context.getString(R.string.app_name));
        summary.f = o_2.b(context.getString(R.string.notify_count, ordered.size()));
        summary.e(style);
        summary.m = GROUP_KEY;
        summary.n = true;
        // The summary itself stays silent; only the event notifications alert.
        summary.v = Notification.GROUP_ALERT_CHILDREN;
        summary.c(Notification.FLAG_AUTO_CANCEL, true);
        summary.g = PendingIntent.getActivity(context, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = summary.a();
        new z_2(context).b(
                SUMMARY_TAG, 0, notification);
    }

    public static String[] parseExpiryDate(String text) {
        if (text == null) {
            return null;
        }
        // Splits on "/", "." or "-" with optional spaces around them, so "7/25" gives {"07", "25"}
        // and "12 - 2026" gives {"12", "2026"}.
        String[] parts = text.trim().split("\\s*[/.-]\\s*");
        // Only the digit counts are checked: "13/25" is accepted and "0/25" gives {"00", "25"}.
        // Any other shape, such as "1/2/25", gives null, as does null input.
        if (parts.length == 2 && parts[0].matches("\\d{1,2}") && parts[1].matches("\\d{2}|\\d{4}")) {
            String month = parts[0];
            return new String[]{month.length() == 1 ? "0".concat(month) : month, parts[1]};
        }
        return null;
    }

    public static void setTooltipText(View view, CharSequence charSequence) {
        // From API 26 the platform handles tooltips directly.
        if (Build.VERSION.SDK_INT >= 26) {
            d3_2.a(view, charSequence);
            return;
        }
        f3_2 pending = f3_2.l;
        if (pending != null && pending.b == view) {
            f3_2.b(null);
        }
        // Below API 26, null or empty text hides a tooltip currently shown for this view and
        // removes the long-click and hover listeners.
        if (TextUtils.isEmpty(charSequence)) {
            f3_2 active = f3_2.m;
            if (active != null && active.b == view) {
                active.a();
            }
            view.setOnLongClickListener(null);
            view.setLongClickable(false);
            view.setOnHoverListener(null);
            return;
        }
        new f3_2(view, charSequence);
    }

    /**
     * The event ids of the event notifications currently on the shade.
     */
    public static ArrayList getActiveEventIds(Context context) {
        ArrayList ids = new ArrayList();
        NotificationManager mgr = context.getSystemService(NotificationManager.class);
        if (mgr == null) return ids;
        try {
            // Uses the same tag and positive-id filter as the summary so both agree on what counts
            // as an active event.
            for (StatusBarNotification sbn : mgr.getActiveNotifications()) {
                long id = sbn.getNotification().extras.getLong(EXTRA_EVENT_ID, 0);
                if (EVENT_TAG.equals(sbn.getTag()) && id > 0) {
                    ids.add(Long.valueOf(id));
                }
            }
        } catch (RuntimeException e) {
            // Enumeration failed; treat as nothing active.
        }
        return ids;
    }

    /** Starts the block with the completion wrapped for its coroutine context. */
    public static Object invokeSuspendBlock(x5.p_2 function, Object obj, p5.d_2 continuation) {
        y5.h_2.e("<this>", function);
        p5.i context = continuation.getContext();
        r5.a_2 completion;
        if (context == p5.j_2.b) {
            completion = new q5.b_2(continuation);
            if (continuation.getContext() != p5.j_2.b) {
                throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
            }
        } else {
            completion = new q5.c_2(continuation, context);
        }
        r_2.a(2, function);
        return function.f(obj, completion);
    }

    public abstract void onError(Throwable error);

    public abstract void onResult(y_2 result);

    public void onHint(int samples, CharSequence possibleCacheNames) {
    }

    public void onClear() {
    }

    public static r.l_2 asyncOnContext(p5.i coroutineContext, x5.p_2 suspendFunction) {
        y5.h_2.e("context", coroutineContext);
        return a0_2.j(new com.getcapacitor.h_2(coroutineContext, w_2.DEFAULT, suspendFunction));
    }

    /** Returns the intercepted continuation, creating and caching it on first use. */
    public static p5.d_2 intercepted(p5.d_2 continuation) {
        y5.h_2.e("<this>", continuation);
        r5.c_2 continuationImpl;
        if (continuation instanceof r5.c_2) {
            continuationImpl = (r5.c_2) continuation;
        } else {
            continuationImpl = null;
        }
        // The intercepted continuation is created once and cached in d; without an interceptor the
        // continuation itself is cached. Other continuation types are returned as they are.
        if (continuationImpl != null) {
            continuation = continuationImpl.d;
            if (continuation == null) {
                p5.f interceptor = (p5.f) continuationImpl.getContext().i(p5.e_2.b);
                p5.d_2 result;
                if (interceptor != null) {
                    result = new l6.f((g6.t_2) interceptor, continuationImpl);
                } else {
                    result = continuationImpl;
                }
                continuationImpl.d = result;
                return result;
            }
        }
        return continuation;
    }

    public static String readAssetText(AssetManager am, String name) throws IOException {
        // Reads with the default charset, which is UTF-8 on Android. Every line, the last
        // included, gets a trailing '\n', so "a\r\nb" becomes "a\nb\n" and an empty asset gives
        // "".
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(am.open(name)))) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append('\n');
            }
            return stringBuilder.toString();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Throws if enqueueing the continuation would exceed the configured limit of workers with content URI
     * triggers.
     */
    public static final void checkContentUriTriggerLimit(WorkDatabase workDatabase, u1.a_2 configuration, m_2 continuation) {
        y5.h_2.e("workDatabase", workDatabase);
        y5.h_2.e("configuration", configuration);
        ArrayList pending = n5.g_2.y(new m_2[]{continuation});
        int enqueuedCount = 0;
        int operationCount = 0;
        while (!pending.isEmpty()) {
            List work = ((m_2) l_2.B(pending)).d;
            y5.h_2.d("current.work", work);
            int withTriggers;
            if (work.isEmpty()) {
                withTriggers = 0;
            } else {
                Iterator it = work.iterator();
                withTriggers = 0;
                while (it.hasNext()) {
                    // Counts the entries whose trigger collection is non-empty; wrapping past
                    // Integer.MAX_VALUE is reported rather than returning a negative count.
                    if (!((b0_2) it.next()).b.j.i.isEmpty() && ++withTriggers < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                    }
                }
            }
            operationCount += withTriggers;
        }
        if (operationCount != 0) {
            q_2 workSpecDao = workDatabase.u();
            // Counts stored work with a non-empty content_uri_triggers column, excluding the
            // states listed.
            h1.q_2 query = h1.q_2.c("Select COUNT(*) FROM workspec WHERE LENGTH(content_uri_triggers)<>0 AND state NOT IN (2, 3, 5)", 0);
            WorkDatabase database = workSpecDao.a;
            database.b();
            Cursor cursor = database.m(query);
            try {
                if (cursor.moveToFirst()) {
                    enqueuedCount = cursor.getInt(0);
                }
            } finally {
                cursor.close();
                query.d();
            }
            int limit = configuration.j;
            // Equal to the limit is still allowed; only going past it throws.
            if (enqueuedCount + operationCount > limit) {
                throw new IllegalArgumentException("Too many workers with contentUriTriggers are enqueued:\n" + ("contentUriTrigger workers limit: " + limit + ";\nalready enqueued count: " + enqueuedCount + ";\ncurrent enqueue operation count: " + operationCount + ".\nTo address this issue you can: \n1. enqueue less workers or batch some of workers with content uri triggers together;\n2. increase limit via Configuration.Builder.setContentUriTriggerWorkersLimit;\nPlease beware that workers with content uri triggers immediately occupy slots in JobScheduler so no updates to content uris are missed."));
            }
        }
    }

    public static final void closeFinally(Closeable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        // With no pending cause, a failure from close propagates; with one, the close failure goes
        // to a0_2.a and is not thrown, so the caller's original exception stays the one raised.
        try {
            if (cause == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            } catch (Throwable closeFailure) {
                a0_2.a(cause, closeFailure);
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static BeginGetCredentialResponse toBeginGetCredentialResponse(r0.h_2 response) {
        y5.h_2.e("response", response);
        BeginGetCredentialResponse.Builder builder = s_2.i();
        Iterator it = response.a.iterator();
        while (true) {
            boolean hasNext = it.hasNext();
            Slice slice = null;
            if (!hasNext) {
                break;
            }
            n_2 entry = (n_2) it.next();
            y5.h_2.e("entry", entry);
            if (entry instanceof r0.q_2) {
                if (Build.VERSION.SDK_INT >= 28) {
                    slice = a0.b_2.u((r0.q_2) entry);
                }
            } else if (entry instanceof u_2) {
                if (Build.VERSION.SDK_INT >= 28) {
                    slice = a0.b_2.v((u_2) entry);
                }
            }
            // Entries of other types, and all entries below API 28, produce no slice and are
            // dropped from the response.
            if (slice != null) {
                s_2.u();
                s_2.C();
                String optionValue = entry.b.a;
                String entryValue = entry.a;
                Bundle emptyExtras = Bundle.EMPTY;
                s_2.x(builder, s_2.o(s_2.h(optionValue, entryValue), slice));
            }
        }
        Iterator actions = response.b.iterator();
        // Authentication actions are added only on this path, where response.b has no entries.
        if (!actions.hasNext()) {
            for (r0.b_2 action : (List<r0.b_2>) response.c) {
                s_2.D();
                y5.h_2.e("authenticationAction", action);
                CharSequence title = action.a;
                PendingIntent pendingIntent = action.b;
                androidx.emoji2.text.b_2.t();
                Uri emptyUri = Uri.EMPTY;
                Slice.Builder sliceBuilder = androidx.emoji2.text.b_2.f(androidx.emoji2.text.b_2.g());
                r0.a_2.h(r0.a_2.a(sliceBuilder, pendingIntent,
                        androidx.emoji2.text.b_2.e(sliceBuilder)
                        .addHints(Collections.singletonList("androidx.credentials.provider.authenticationAction.SLICE_HINT_PENDING_INTENT"))
                        .build()), title, singletonListOf("androidx.credentials.provider.authenticationAction.SLICE_HINT_TITLE"));
                Slice actionSlice = sliceBuilder.build();
                y5.h_2.d("sliceBuilder.build()", actionSlice);
                s_2.w(builder, s_2.d(actionSlice));
            }
            BeginGetCredentialResponse built = builder.build();
            y5.h_2.d("frameworkBuilder.build()", built);
            return built;
        }
        // Any action entry fails here: a null one fails the parameter check, any other one the cast.
        if (actions.next() == null) {
            s_2.D();
            y5.h_2.e("action", null);
            throw null;
        }
        throw new ClassCastException();
    }

    public static d2.s_2 toProviderRequest(BeginGetCredentialRequest beginGetCredentialRequest) {
        try {
            ArrayList options = new ArrayList<>();
            Iterable beginGetCredentialOptions = beginGetCredentialRequest.getBeginGetCredentialOptions();
            y5.h_2.d("request.beginGetCredentialOptions", beginGetCredentialOptions);
            for (BeginGetCredentialOption beginGetCredentialOption : (Iterable<BeginGetCredentialOption>) beginGetCredentialOptions) {
                String id = beginGetCredentialOption.getId();
                y5.h_2.d("it.id", id);
                String type = beginGetCredentialOption.getType();
                y5.h_2.d("it.type", type);
                Bundle bundle = beginGetCredentialOption.getCandidateQueryData();
                y5.h_2.d("it.candidateQueryData", bundle);
                r0.g_2 option;
                if (type.equals("android.credentials.TYPE_PASSWORD_CREDENTIAL")) {
                    ArrayList<String> allowedUserIds = bundle.getStringArrayList("androidx.credentials.BUNDLE_KEY_ALLOWED_USER_IDS");
                    Set userIds = allowedUserIds != null ? n5.f.I(allowedUserIds) : p_2.b;
                    option = new j_2(userIds, bundle, id);
                } else if (type.equals("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL")) {
                    // Any failure while reading the public-key fields, such as a missing request
                    // JSON, is reported as q0.a_2.
                    try {
                        String requestJson = bundle.getString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON");
                        bundle.getByteArray("androidx.credentials.BUNDLE_KEY_CLIENT_DATA_HASH");
                        y5.h_2.b(requestJson);
                        option = new k_2(id, requestJson, bundle);
                    } catch (Exception e) {
                        throw new q0.a_2();
                    }
                } else {
                    option = new r0.i(id, type, bundle);
                    // The option is built first and only then checked; an empty id or type throws
                    // IllegalArgumentException.
                    if (id.length() <= 0) {
                        throw new IllegalArgumentException("id should not be empty");
                    }
                    if (type.length() <= 0) {
                        throw new IllegalArgumentException("type should not be empty");
                    }
                }
                options.add(option);
            }
            CallingAppInfo callingAppInfo = beginGetCredentialRequest.getCallingAppInfo();
            d2.m_2 callingApp;
            // Calling app info can be absent, in which case the request carries null for it.
            if (callingAppInfo != null) {
                String packageName = callingAppInfo.getPackageName();
                y5.h_2.d("it.packageName", packageName);
                SigningInfo signingInfo = callingAppInfo.getSigningInfo();
                y5.h_2.d("it.signingInfo", signingInfo);
                String origin = callingAppInfo.getOrigin();
                callingApp = new d2.m_2(packageName, signingInfo, origin);
            } else {
                callingApp = null;
            }
            return new d2.s_2(6, options, callingApp);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static m0.b_2 createPasswordCredential(Bundle bundle, Bundle bundle2) throws q0.a_2 {
        try {
            String id = bundle.getString("androidx.credentials.BUNDLE_KEY_ID");
            y5.h_2.b(id);
            String password = bundle.getString("androidx.credentials.BUNDLE_KEY_PASSWORD");
            y5.h_2.b(password);
            r3.g_2 displayInfo = null;
            // Display info falls back to one built from the id when the bundle's own data is
            // rejected with IllegalArgumentException.
            try {
                displayInfo = t_2.l(bundle);
            } catch (IllegalArgumentException e) {
                displayInfo = new r3.g_2(id);
            }
            // Both flags default to false when the keys are absent.
            boolean preferImmediatelyAvailable = bundle.getBoolean("androidx.credentials.BUNDLE_KEY_PREFER_IMMEDIATELY_AVAILABLE_CREDENTIALS", false);
            return new m0.b_2(id, password, bundle.getBoolean("androidx.credentials.BUNDLE_KEY_IS_AUTO_SELECT_ALLOWED", false), displayInfo, preferImmediatelyAvailable, bundle, bundle2);
        }
        catch (Exception e) {
            throw new q0.a_2();
        }
    }

    /** The SharedPreferences stored under Firebase Messaging's preferences name. */
    public static SharedPreferences getMessagingPreferences(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Falls back to the given context when no application context is available.
        if (applicationContext == null) {
            applicationContext = context;
        }
        // Mode 0 is private; this file is shared with Firebase Messaging, so writes here are
        // visible to that library.
        return applicationContext.getSharedPreferences("com.google.firebase.messaging", 0);
    }

    /** True if the text contains any of the keywords. */
    public static boolean containsAny(String text, String... keywords) {
        // No keywords gives false; an empty keyword matches any text, and a null text throws once
        // there is a keyword to test.
        int length = keywords.length;
        for (int i = 0; i < length; i++) {
            if (text.contains(keywords[i])) {
                return true;
            }
        }
        return false;
    }

    public static List singletonListOf(Object obj) {
        List singletonList = Collections.singletonList(obj);
        y5.h_2.d("singletonList(...)", singletonList);
        return singletonList;
    }
}
