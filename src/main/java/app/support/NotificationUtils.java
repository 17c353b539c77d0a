/*
 * Static helpers that post the app's notifications, plus small helpers for text parsing, tooltips,
 * assets, coroutines, WorkManager limits, resource closing and credential-provider conversions.
 * createNotificationChannels registers three channels. showEventNotification posts one
 * notification per event under EVENT_TAG, using a numeric id derived from the event id, and stores
 * that event id in the extras under EXTRA_EVENT_ID. updateSummaryNotification and
 * getActiveEventIds read the tag and that extra back from the active notifications, so the tag,
 * extra key and group key must stay consistent across all three methods. The credential helpers
 * convert between framework android.service.credentials types and androidx.credentials provider
 * types, in both directions.
 */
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
import android.view.View;

import androidx.appcompat.widget.TooltipCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.provider.AuthenticationAction;
import androidx.credentials.provider.BeginGetCustomCredentialOption;
import androidx.credentials.provider.BeginGetPasswordOption;
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption;
import androidx.credentials.provider.CredentialEntry;
import androidx.credentials.provider.PasswordCredentialEntry;
import androidx.credentials.provider.PublicKeyCredentialEntry;
import androidx.emoji2.text.MetadataRepo;
import androidx.room.RoomSQLiteQuery;
import androidx.work.Configuration;
import androidx.work.WorkRequest;
import androidx.work.impl.WorkContinuationImpl;
import androidx.work.impl.WorkDatabase;

import cloud.ixvoro.mobile.MainActivity;

import com.ixvoro.pass.R;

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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.credentials.internal.FrameworkClassParsingException;

import kotlin.ExceptionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Intrinsics;

import notify.NotificationChannels;
import feed.NotificationPayload;
import notify.ReadReceiver;

/**
 * Every helper here is static and needs no instance. Only the four callbacks at the end belong to
 * instances, and a subclass must implement onError and onResult.
 */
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

    /**
     * Below API 33 there is no POST_NOTIFICATIONS runtime permission, so only the app-level
     * enabled switch decides. From API 33 both the permission and the switch must allow posting.
     */
    public static boolean areNotificationsPermitted(Context context) {
        return (Build.VERSION.SDK_INT < 33
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
                && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Registers the app's notification channels (createNotificationChannel is a no-op for IDs that already exist).
     */
    public static void createNotificationChannels(Context context) {
        // Notification channels exist only from API 26. On older releases the per-notification
        // priority set in showEventNotification takes their place.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        // getSystemService can return null here. Without a manager there is nothing to register,
        // so the method returns quietly.
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return;
        }

        NotificationChannels.prepareChannel();
        NotificationChannel urgent = NotificationChannels.createUrgentChannel(context.getString(R.string.notify_channel_urgent));
        urgent.setDescription(context.getString(R.string.notify_channel_urgent_text));
        // Only the urgent channel receives configureUrgentChannel. The default and quiet channels
        // get just the shared settings applied in the loop below.
        NotificationChannels.configureUrgentChannel(urgent);
        NotificationChannels.prepareChannel();
        NotificationChannel standard = NotificationChannels.createDefaultChannel(context.getString(R.string.notify_channel_default));
        standard.setDescription(context.getString(R.string.notify_channel_default_text));
        NotificationChannels.prepareChannel();
        NotificationChannel quiet = NotificationChannels.createQuietChannel(context.getString(R.string.notify_channel_quiet));
        quiet.setDescription(context.getString(R.string.notify_channel_quiet_text));

        // The shared settings are applied to each channel before createNotificationChannel. For a
        // channel id that is already registered, the system keeps most of the existing settings,
        // so changes made here mainly reach fresh installs.
        NotificationChannel[] channels = {urgent, standard, quiet};
        for (NotificationChannel channel : channels) {
            channel.setLightColor(context.getColor(R.color.accent));
            NotificationChannels.applyLightSettings(channel);
            NotificationChannels.applyCommonSettings(channel);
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
        // Channels are re-registered on every post. This is cheap, because registering an existing
        // id does nothing.
        createNotificationChannels(context);

        int accent = context.getColor(R.color.accent);
        // A null event URL falls back to the home_url resource, so a tap always has a page to
        // open.
        String openUrl = event.url;
        if (openUrl == null) {
            openUrl = context.getString(R.string.home_url);
        }

        // Tap opens the URL in MainActivity, passing along the event id.
        Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl), context, MainActivity.class)
                .putExtra("cloud.ixvoro.mobile.OPEN_URL", openUrl)
                .putExtra(EXTRA_EVENT_ID, event.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The same value serves as both the PendingIntent request code and the notification id.
        // The long id is reduced modulo Integer.MAX_VALUE before the cast. For example, id
        // 2147483650 gives 3. Posting again for the same event replaces its notification.
        int requestCode = (int) (event.id % Integer.MAX_VALUE);
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent, and
        // FLAG_IMMUTABLE is the required mutability choice on recent releases. The content intent
        // and the read broadcast share a request code but are different PendingIntent kinds, so
        // neither replaces the other.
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
        // getActiveEventIds and updateSummaryNotification read this value with a default of 0.
        // They ignore any id that is not positive, so such events never appear in the summary or
        // the id list.
        extras.putLong(EXTRA_EVENT_ID, event.id);

        // Redacted version shown on the lock screen.
        NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(context, "high".equals(event.priority)
                ? CHANNEL_URGENT
                : "low".equals(event.priority) ? CHANNEL_QUIET : CHANNEL_DEFAULT);
        publicBuilder.setSmallIcon(R.drawable.ic_stat_ixvoro);
        publicBuilder.setColor(accent);
        publicBuilder.setContentTitle(context.getString(R.string.app_name));
        publicBuilder.setContentText(context.getString(R.string.notify_hidden));
        Notification publicVersion = publicBuilder.build();

        // The priority is compared by equals on the literal, so a null priority is allowed. "high"
        // selects the urgent channel, "low" the quiet channel, and anything else, including null,
        // the default channel.
        String channelId = "high".equals(event.priority) ? CHANNEL_URGENT
                : "low".equals(event.priority) ? CHANNEL_QUIET : CHANNEL_DEFAULT;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_stat_ixvoro);
        builder.setColor(accent);
        builder.setContentTitle(event.title);
        // event.body must not be null, because isEmpty is called on it. An empty body sets no
        // content text and no big-text style, leaving only the title.
        builder.setContentText(event.body.isEmpty() ? null : event.body);
        NotificationCompat.BigTextStyle style = null;
        if (!event.body.isEmpty()) {
            style = new NotificationCompat.BigTextStyle();
            style.bigText(event.body);
        }
        builder.setStyle(style);
        // A time of zero or below is replaced by the current clock, so the shown timestamp is
        // never the epoch.
        builder.setWhen(event.time > 0 ? event.time : System.currentTimeMillis());
        builder.setShowWhen(true);
        builder.setAutoCancel(true);
        builder.setContentIntent(contentIntent);
        // Icon resource 0 means the action is added without an icon.
        builder.addAction(new NotificationCompat.Action(0, context.getString(R.string.notify_mark_read), readIntent));
        String category;
        // A switch on a String throws NullPointerException when event.type is null, so every event
        // needs a type. The produced strings equal the values of Notification.CATEGORY_EMAIL,
        // CATEGORY_REMINDER, CATEGORY_EVENT and CATEGORY_RECOMMENDATION.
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
        builder.setCategory(category);
        // This priority takes effect only below API 26. From API 26 the importance of the chosen
        // channel governs instead.
        builder.setPriority("high".equals(event.priority) ? Notification.PRIORITY_HIGH
                : "low".equals(event.priority) ? Notification.PRIORITY_LOW
                : Notification.PRIORITY_DEFAULT);
        // With private visibility, a secure lock screen shows the publicVersion built above in
        // place of this notification.
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        builder.setPublicVersion(publicVersion);
        builder.setGroup(GROUP_KEY);
        // When an existing tag and id pair is reposted, the content updates without sounding or
        // vibrating again.
        builder.setOnlyAlertOnce(true);
        builder.addExtras(extras);

        // Posting again with the same tag and id replaces the existing entry.
        NotificationManagerCompat.from(context).notify(
                EVENT_TAG, requestCode, builder.build());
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
        // Keyed by event id, so duplicates collapse. LinkedHashMap keeps first-insertion order,
        // and a later put for an existing id replaces its title but keeps its original position.
        Map<Long, CharSequence> titles = new LinkedHashMap<>();
        boolean summaryExists = false;
        try {
            // Only this app's notifications are returned. The summary is recognised by its tag
            // alone and is never counted as an event.
            for (StatusBarNotification sbn : mgr.getActiveNotifications()) {
                if (SUMMARY_TAG.equals(sbn.getTag())) {
                    summaryExists = true;
                    continue;
                }
                long eventId = sbn.getNotification().extras.getLong(EXTRA_EVENT_ID, 0);
                // Only event notifications carrying a positive id count.
                if (EVENT_TAG.equals(sbn.getTag()) && eventId > 0) {
                    // A missing title becomes an empty string rather than null.
                    titles.put(eventId, sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE, ""));
                }
            }
        } catch (RuntimeException e) {
            // Enumerating active notifications failed; skip the summary for this pass.
            return;
        }
        // Added events go in after the active ones and removals are applied last. An id present in
        // both added and removed therefore ends up left out.
        for (NotificationPayload payload : added) {
            titles.put(payload.id, payload.title);
        }
        for (Long eventId : removed) {
            titles.remove(eventId);
        }

        List<CharSequence> ordered = new ArrayList<>(titles.values());
        // Active entries come first in the map, followed by added ones, so reversing puts the
        // newest first. For example, active A and B plus added C give C, B, A.
        Collections.reverse(ordered); // later entries first
        // With nothing left, the summary (tag SUMMARY_TAG, id 0) is cancelled. This happens before
        // the permission check, so a stale summary can still be removed when posting is not
        // allowed.
        if (ordered.isEmpty()) {
            NotificationManagerCompat.from(context).cancel(
                    SUMMARY_TAG, 0);
            return;
        }
        // A single entry does not create a new summary. If a summary is already showing, it is
        // still updated, for example down to one line after a removal.
        if (ordered.size() < 2 && !summaryExists) {
            return;
        }
        if (!areNotificationsPermitted(context)) {
            return;
        }

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        // The count covers every entry, while the loop below shows at most six lines. For example,
        // nine entries give a count of nine and six lines, and null titles are skipped but still
        // counted.
        style.setSummaryText(context.getString(R.string.notify_count, ordered.size()));
        for (int i = 0; i < ordered.size() && i < 6; i++) {
            CharSequence title = ordered.get(i);
            if (title != null) {
                style.addLine(title);
            }
        }

        Intent openIntent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The summary uses the quiet channel. GROUP_ALERT_CHILDREN means only the child
        // notifications alert, never the summary itself.
        NotificationCompat.Builder summary = new NotificationCompat.Builder(context, CHANNEL_QUIET);
        summary.setSmallIcon(R.drawable.ic_stat_ixvoro);
        summary.setColor(context.getColor(R.color.accent));
        summary.setContentTitle(context.getString(R.string.app_name));
        summary.setContentText(context.getString(R.string.notify_count, ordered.size()));
        summary.setStyle(style);
        summary.setGroup(GROUP_KEY);
        summary.setGroupSummary(true);
        summary.setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN);
        summary.setAutoCancel(true);
        summary.setContentIntent(PendingIntent.getActivity(context, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        Notification notification = summary.build();
        NotificationManagerCompat.from(context).notify(
                SUMMARY_TAG, 0, notification);
    }

    /**
     * Splits on '/', '.' or '-' with optional surrounding spaces and returns the month and year,
     * or null when the text does not match. "3 / 27" gives "03" and "27", "12-2027" gives "12" and
     * "2027", and "123/27" gives null. The month is checked only for one or two digits, so "99/27"
     * is accepted.
     */
    public static String[] parseExpiryDate(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.trim().split("\\s*[/.-]\\s*");
        if (parts.length == 2 && parts[0].matches("\\d{1,2}") && parts[1].matches("\\d{2}|\\d{4}")) {
            String month = parts[0];
            return new String[]{month.length() == 1 ? "0".concat(month) : month, parts[1]};
        }
        return null;
    }

    /**
     * From API 26 the platform tooltip is used directly. Earlier releases go through
     * TooltipCompat.
     */
    public static void setTooltipText(View view, CharSequence charSequence) {
        if (Build.VERSION.SDK_INT >= 26) {
            view.setTooltipText(charSequence);
            return;
        }
        TooltipCompat.setTooltipText(view, charSequence);
    }

    /**
     * The event ids of the event notifications currently on the shade.
     */
    public static ArrayList getActiveEventIds(Context context) {
        // Holds Long values. If enumeration throws partway through, the ids collected so far are
        // still returned.
        ArrayList ids = new ArrayList();
        NotificationManager mgr = context.getSystemService(NotificationManager.class);
        if (mgr == null) return ids;
        try {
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

    public abstract void onError(Throwable error);

    public abstract void onResult(MetadataRepo result);

    /**
     * Default does nothing. Subclasses override it only when they need it, as with onClear.
     */
    public void onHint(int samples, CharSequence possibleCacheNames) {
    }

    public void onClear() {
    }

    /** Returns the intercepted continuation, creating and caching it on first use. */
    public static Continuation intercepted(Continuation continuation) {
        // Throws when the continuation is null, before any type check.
        Intrinsics.checkNotNullParameter(continuation, "<this>");
        ContinuationImpl continuationImpl;
        if (continuation instanceof ContinuationImpl) {
            continuationImpl = (ContinuationImpl) continuation;
        } else {
            continuationImpl = null;
        }
        // The intercepted continuation is created once and cached by the continuation; without an
        // interceptor the continuation itself is cached. Other continuation types are returned as they are.
        if (continuationImpl != null) {
            return continuationImpl.intercepted();
        }
        return continuation;
    }

    /**
     * Appends '\n' after each line, so non-empty output always ends with a newline and "\r\n"
     * endings become '\n'. An empty asset yields "". The reader uses the default charset and is
     * closed even when reading fails.
     */
    public static String readAssetText(AssetManager am, String name) throws IOException {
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

    /**
     * The cast to T is erased at runtime, so any Throwable, including a checked one, is thrown
     * without being declared. The method never returns; its return type only lets callers write
     * throw rethrowUnchecked(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Throws if enqueueing the continuation would exceed the configured limit of workers with content URI
     * triggers.
     */
    public static final void checkContentUriTriggerLimit(WorkDatabase workDatabase, Configuration configuration, WorkContinuationImpl continuation) {
        Intrinsics.checkNotNullParameter(workDatabase, "workDatabase");
        Intrinsics.checkNotNullParameter(configuration, "configuration");
        List pending = CollectionsKt.mutableListOf(new WorkContinuationImpl[]{continuation});
        int enqueuedCount = 0;
        int operationCount = 0;
        while (!pending.isEmpty()) {
            WorkContinuationImpl current = (WorkContinuationImpl) CollectionsKt.removeLast(pending);
            List work = current.getWork();
            Intrinsics.checkNotNullExpressionValue(work, "current.work");
            int withTriggers;
            if (work.isEmpty()) {
                withTriggers = 0;
            } else {
                Iterator it = work.iterator();
                withTriggers = 0;
                while (it.hasNext()) {
                    // The count is incremented only for requests with triggers. A wrap to a
                    // negative value raises ArithmeticException instead of passing silently.
                    if (!((WorkRequest) it.next()).getWorkSpec().constraints.getContentUriTriggers().isEmpty() && ++withTriggers < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                    }
                }
            }
            operationCount += withTriggers;
            if (current.getParents() != null) pending.addAll(current.getParents());
        }
        if (operationCount != 0) {
            // Counts stored work specs that have content URI triggers and a state other than 2, 3
            // or 5. If the cursor has no row, enqueuedCount stays 0.
            RoomSQLiteQuery query = RoomSQLiteQuery.acquire("Select COUNT(*) FROM workspec WHERE LENGTH(content_uri_triggers)<>0 AND state NOT IN (2, 3, 5)", 0);
            WorkDatabase database = workDatabase;
            database.assertNotSuspendingTransaction();
            Cursor cursor = database.query(query);
            try {
                if (cursor.moveToFirst()) {
                    enqueuedCount = cursor.getInt(0);
                }
            } finally {
                // The cursor and the pooled query are released in the finally block, even when
                // reading the count throws.
                cursor.close();
                query.release();
            }
            int limit = configuration.getContentUriTriggerWorkersLimit();
            // Fails only when the total would exceed the limit. For example, with a limit of 8, 6
            // already enqueued and 3 in this operation, 9 is above 8 and the method throws; with 2
            // in this operation, 8 passes.
            if (enqueuedCount + operationCount > limit) {
                throw new IllegalArgumentException("Too many workers with contentUriTriggers are enqueued:\n" + ("contentUriTrigger workers limit: " + limit + ";\nalready enqueued count: " + enqueuedCount + ";\ncurrent enqueue operation count: " + operationCount + ".\nTo address this issue you can: \n1. enqueue less workers or batch some of workers with content uri triggers together;\n2. increase limit via Configuration.Builder.setContentUriTriggerWorkersLimit;\nPlease beware that workers with content uri triggers immediately occupy slots in JobScheduler so no updates to content uris are missed."));
            }
        }
    }

    public static final void closeFinally(Closeable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        // With no pending cause, a failure from close propagates; with one, the close failure is
        // added to it as suppressed and not thrown, so the caller's original exception stays the one raised.
        try {
            if (cause == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            } catch (Throwable closeFailure) {
                ExceptionsKt.addSuppressed(cause, closeFailure);
            }
        } catch (Throwable thrown) {
            // Whatever escapes, such as a checked IOException from close when there was no prior
            // cause, is rethrown unchanged without being declared.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Converts an androidx provider response into the framework response. Password and public-key
     * entries become slices only on API 28 and above; any other entry type, or any entry on older
     * releases, is left out. Authentication actions are copied only when the response has no
     * actions.
     */
    public static BeginGetCredentialResponse toBeginGetCredentialResponse(androidx.credentials.provider.BeginGetCredentialResponse response) {
        Intrinsics.checkNotNullParameter(response, "response");
        BeginGetCredentialResponse.Builder builder = new BeginGetCredentialResponse.Builder();
        Iterator it = response.getCredentialEntries().iterator();
        while (true) {
            boolean hasNext = it.hasNext();
            Slice slice = null;
            if (!hasNext) {
                break;
            }
            CredentialEntry entry = (CredentialEntry) it.next();
            Intrinsics.checkNotNullParameter(entry, "entry");
            if (entry instanceof PasswordCredentialEntry) {
                if (Build.VERSION.SDK_INT >= 28) {
                    slice = PasswordCredentialEntry.toSlice((PasswordCredentialEntry) entry);
                }
            } else if (entry instanceof PublicKeyCredentialEntry) {
                if (Build.VERSION.SDK_INT >= 28) {
                    slice = PublicKeyCredentialEntry.toSlice((PublicKeyCredentialEntry) entry);
                }
            }
            if (slice != null) {
                // Each framework entry is tagged with the option id and entry type from the
                // androidx entry, with empty extras, so the system can match the entry back to the
                // request option.
                String optionValue = entry.getBeginGetCredentialOption().getId();
                String entryValue = entry.getType();
                // Bundle.EMPTY is a shared immutable bundle, so it is reused here rather than
                // allocated for each entry.
                Bundle emptyExtras = Bundle.EMPTY;
                builder.addCredentialEntry(new android.service.credentials.CredentialEntry(
                        new BeginGetCredentialOption(optionValue, entryValue, emptyExtras), slice));
            }
        }
        Iterator actions = response.getActions().iterator();
        // Authentication actions are added only on this path, where the response has no actions.
        if (!actions.hasNext()) {
            for (AuthenticationAction action : response.getAuthenticationActions()) {
                Intrinsics.checkNotNullParameter(action, "authenticationAction");
                Slice actionSlice = AuthenticationAction.toSlice(action);
                Intrinsics.checkNotNullExpressionValue(actionSlice, "sliceBuilder.build()");
                builder.addAuthenticationAction(new android.service.credentials.Action(actionSlice));
            }
            BeginGetCredentialResponse built = builder.build();
            Intrinsics.checkNotNullExpressionValue(built, "frameworkBuilder.build()");
            return built;
        }
        // Any action entry fails here: a null one fails the parameter check, any other one the cast.
        if (actions.next() == null) {
            Intrinsics.checkNotNullParameter(null, "action");
            throw null;
        }
        throw new ClassCastException();
    }

    /**
     * Builds the androidx request from the framework request, option by option, choosing the
     * option class by its type string. Any Throwable is rethrown unchanged through
     * rethrowUnchecked, including the FrameworkClassParsingException raised for public-key
     * options.
     */
    public static androidx.credentials.provider.BeginGetCredentialRequest toProviderRequest(BeginGetCredentialRequest beginGetCredentialRequest) {
        try {
            ArrayList options = new ArrayList<>();
            Iterable beginGetCredentialOptions = beginGetCredentialRequest.getBeginGetCredentialOptions();
            Intrinsics.checkNotNullExpressionValue(beginGetCredentialOptions, "request.beginGetCredentialOptions");
            for (BeginGetCredentialOption beginGetCredentialOption : (Iterable<BeginGetCredentialOption>) beginGetCredentialOptions) {
                String id = beginGetCredentialOption.getId();
                Intrinsics.checkNotNullExpressionValue(id, "it.id");
                String type = beginGetCredentialOption.getType();
                Intrinsics.checkNotNullExpressionValue(type, "it.type");
                Bundle bundle = beginGetCredentialOption.getCandidateQueryData();
                Intrinsics.checkNotNullExpressionValue(bundle, "it.candidateQueryData");
                androidx.credentials.provider.BeginGetCredentialOption option;
                if (type.equals("android.credentials.TYPE_PASSWORD_CREDENTIAL")) {
                    ArrayList<String> allowedUserIds = bundle.getStringArrayList("androidx.credentials.BUNDLE_KEY_ALLOWED_USER_IDS");
                    // A set built from the list drops duplicate user ids but keeps their first
                    // order. When the key is absent, the result is an empty set rather than null.
                    Set userIds = allowedUserIds != null ? new LinkedHashSet<>(allowedUserIds) : Collections.emptySet();
                    option = new BeginGetPasswordOption(userIds, bundle, id);
                } else if (type.equals("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL")) {
                    // Any failure while reading the public-key fields, such as a missing request
                    // JSON, is reported as FrameworkClassParsingException.
                    try {
                        String requestJson = bundle.getString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON");
                        byte[] clientDataHash = bundle.getByteArray("androidx.credentials.BUNDLE_KEY_CLIENT_DATA_HASH");
                        // A missing request JSON fails this check. The catch below turns that
                        // failure into FrameworkClassParsingException. The client data hash may be
                        // null.
                        Intrinsics.checkNotNull(requestJson);
                        option = new BeginGetPublicKeyCredentialOption(bundle, id, requestJson, clientDataHash);
                    } catch (Exception e) {
                        throw new FrameworkClassParsingException();
                    }
                } else {
                    option = new BeginGetCustomCredentialOption(id, type, bundle);
                    // The id and type are checked only after the option is built, so an empty
                    // value is rejected before the option is added to the list.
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
            androidx.credentials.provider.CallingAppInfo callingApp;
            // A request with no calling app info yields a null calling app in the androidx
            // request, not an error.
            if (callingAppInfo != null) {
                String packageName = callingAppInfo.getPackageName();
                Intrinsics.checkNotNullExpressionValue(packageName, "it.packageName");
                SigningInfo signingInfo = callingAppInfo.getSigningInfo();
                Intrinsics.checkNotNullExpressionValue(signingInfo, "it.signingInfo");
                String origin = callingAppInfo.getOrigin();
                callingApp = new androidx.credentials.provider.CallingAppInfo(packageName, signingInfo, origin);
            } else {
                callingApp = null;
            }
            return new androidx.credentials.provider.BeginGetCredentialRequest(options, callingApp);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * The id and password are required; a missing one fails its null check. That failure, and any
     * exception from the CreatePasswordRequest constructor, is caught and rethrown as
     * FrameworkClassParsingException.
     */
    public static CreatePasswordRequest createPasswordCredential(Bundle bundle, Bundle bundle2) throws FrameworkClassParsingException {
        try {
            String id = bundle.getString("androidx.credentials.BUNDLE_KEY_ID");
            Intrinsics.checkNotNull(id);
            String password = bundle.getString("androidx.credentials.BUNDLE_KEY_PASSWORD");
            Intrinsics.checkNotNull(password);
            // Both flags default to false when the keys are absent. The public constructor builds
            // the display info from the id.
            boolean preferImmediatelyAvailable = bundle.getBoolean("androidx.credentials.BUNDLE_KEY_PREFER_IMMEDIATELY_AVAILABLE_CREDENTIALS", false);
            return new CreatePasswordRequest(id, password, null, preferImmediatelyAvailable, bundle.getBoolean("androidx.credentials.BUNDLE_KEY_IS_AUTO_SELECT_ALLOWED", false));
        }
        catch (Exception e) {
            throw new FrameworkClassParsingException();
        }
    }

    /** The SharedPreferences stored under Firebase Messaging's preferences name. */
    public static SharedPreferences getMessagingPreferences(Context context) {
        // Prefers the application context and falls back to the given context when
        // getApplicationContext returns null. Either way the same private preferences file is
        // opened.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            applicationContext = context;
        }
        return applicationContext.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    /** True if the text contains any of the keywords. */
    public static boolean containsAny(String text, String... keywords) {
        int length = keywords.length;
        for (int i = 0; i < length; i++) {
            if (text.contains(keywords[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an immutable one-element list that may hold null; add and set on it throw
     * UnsupportedOperationException.
     */
    public static List singletonListOf(Object obj) {
        List singletonList = Collections.singletonList(obj);
        Intrinsics.checkNotNullExpressionValue(singletonList, "singletonList(...)");
        return singletonList;
    }
}
