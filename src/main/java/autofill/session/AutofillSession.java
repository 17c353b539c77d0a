/*
 * Holds autofill form state collected from an AssistStructure and turns it into vault matches and
 * Dataset objects. It also hosts drawable-tint tables, a transport event builder and messaging
 * request filling, and each of these reads the same six Object fields under different casts. In
 * the form role, fromStructure runs traverse over every window, traverse calls classifyNode on
 * each eligible node, and classifyNode calls addField to append to three parallel lists.
 * getMatchingEntries then picks vault entries from the collected hints, and buildDataset or
 * buildAuthDataset turns an entry into a Dataset. Calling a method whose role does not match the
 * field contents fails on a cast or a null dereference.
 */
package autofill.session;

import android.app.assist.AssistStructure;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.service.autofill.Dataset;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import cloud.ixvoro.mobile.pass.PassAutofillService;

import com.ixvoro.pass.R;

import app.auth.LocalVault;
import firebase.FirebaseApp;
import app.support.NotificationUtils;

import text.Strings;
import installations.ChainCallback;
import installations.InstallationToken;
import installations.InstallationsImpl;
import inject.ComponentProvider;
import cloudmessaging.IntentFallbackContinuation;
import datatransport.EncodedPayload;
import datatransport.EventInternal;
import executors.DirectExecutor;
import storage.StorageTask;
import appinfo.AppInfoHolder;
import platform.UserAgentPublisher;
import tasks.Task;
import tasks.Tasks;
import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.appcompat.widget.ThemeUtils;
import androidx.appcompat.content.res.AppCompatResources;
import metadata.VersionInfo;
import cloudmessaging.MessageRequest;
import cloudmessaging.MessageRequestQueue;
import cloudmessaging.MessagingClient;
import cloudmessaging.MessagingExecutor;
import cloudmessaging.ResultSuccessCallback;
import util.TotpCodes;
import logging.ClientLogType;
import androidx.core.graphics.ColorUtils;
import heartbeat.HeartbeatController;
import heartbeat.HeartbeatProvider;
import heartbeat.HeartbeatStorage;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Autofill form state built from an {@link AssistStructure}.
 *
 * <p>The six fields are shared with other roles of this class (tint resource sets, transport
 * event builder, messaging request metadata), hence their {@code Object} type.
 */
public final class AutofillSession {

    /**
     * Each array is one row key for a ColorStateList. The minus sign on state_enabled makes the
     * row match views that are not enabled. EMPTY_STATE_SET matches every state, and
     * ColorStateList takes the first matching row, so it must always be the last row.
     */
    private static final int[] DISABLED_STATE_SET = {-android.R.attr.state_enabled};
    private static final int[] PRESSED_STATE_SET = {android.R.attr.state_pressed};
    private static final int[] FOCUSED_STATE_SET = {android.R.attr.state_focused};
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private static final int[] EMPTY_STATE_SET = new int[0];

    /**
     * In the form role, ids, hints and values are ArrayLists kept in step: index i in all three
     * describes the same field. In the tint role ids is an int array of drawable ids. build()
     * reads ids as an Integer, and fillBundle reads it as an AppInfoHolder.
     */
    public Object ids;
    public Object hints;
    public Object values;
    /**
     * In the form role this is the latest ViewNode that got no hint and was not ignored, waiting
     * to be added as a username. build() and addMetadata read it as a metadata HashMap,
     * getTintList as an int array, and fillBundle as an InstallationsImpl.
     */
    public Object pendingNode;
    /**
     * In the form role this is the first web domain that traverse sees, and it stays null for
     * native apps. build() reads it as the transport name and fillBundle as a FirebaseApp.
     */
    public Object domain;
    /**
     * In the form role this is the package of the activity component, or null when there is none.
     * getTintList reads it as an int array and fillBundle as a ComponentProvider.
     */
    public Object packageName;

    /**
     * Linear scan that returns on the first match, so an empty array gives false. A null array
     * throws NullPointerException, which means getTintList only works on an instance built with
     * kind 3.
     */
    public static boolean containsResId(int[] ids, int resId) {
        for (int id : ids) if (id == resId) return true;
        return false;
    }

    /** Filtre les entrées par kind (login/card/identity). */
    public static ArrayList<JSONObject> filterByKind(
            String kind,
            JSONObject decryptedVault
    ) {
        // Copies only the entries whose "kind" equals the argument, in vault order. optString
        // gives "" for a missing kind, so such entries never match a non-empty kind, and a null
        // kind throws NullPointerException.
        ArrayList<JSONObject> out = new ArrayList<>();
        ArrayList<JSONObject> all = LocalVault.getItems(decryptedVault);
        for (JSONObject e : all) {
            if (kind.equals(e.optString("kind"))) {
                out.add(e);
            }
        }

        return out;
    }

    /**
     * Kind 3 fills all six fields with int arrays of drawable ids for getTintList. Any other value
     * creates the three empty form lists and leaves domain, packageName and pendingNode null.
     */
    public AutofillSession(int kind) {
        switch (kind) {
            case 3:
                // Tint resource sets
                domain =
                        new int[] {
                                R.drawable.abc_textfield_search_default_mtrl_alpha,
                                R.drawable.abc_textfield_default_mtrl_alpha,
                                R.drawable.abc_ab_share_pack_mtrl_alpha
                        };
                // getTintList tints this set with the colorControlNormal theme attribute.
                ids =
                        new int[] {
                                R.drawable.abc_ic_commit_search_api_mtrl_alpha,
                                R.drawable.abc_seekbar_tick_mark_material,
                                R.drawable.abc_ic_menu_share_mtrl_alpha,
                                R.drawable.abc_ic_menu_copy_mtrl_am_alpha,
                                R.drawable.abc_ic_menu_cut_mtrl_alpha,
                                R.drawable.abc_ic_menu_selectall_mtrl_alpha,
                                R.drawable.abc_ic_menu_paste_mtrl_am_alpha
                        };
                hints =
                        new int[] {
                                R.drawable.abc_textfield_activated_mtrl_alpha,
                                R.drawable.abc_textfield_search_activated_mtrl_alpha,
                                R.drawable.abc_cab_background_top_mtrl_alpha,
                                R.drawable.abc_text_cursor_material,
                                R.drawable.abc_text_select_handle_left_mtrl,
                                R.drawable.abc_text_select_handle_middle_mtrl,
                                R.drawable.abc_text_select_handle_right_mtrl
                        };
                values =
                        new int[] {
                                R.drawable.abc_popup_background_mtrl_mult,
                                R.drawable.abc_cab_background_internal_bg,
                                R.drawable.abc_menu_hardkey_panel_mtrl_mult
                        };
                // getTintList tints this set with abc_tint_default.
                packageName =
                        new int[] {
                                R.drawable.abc_tab_indicator_material, R.drawable.abc_textfield_search_material,
                        };
                // getTintList tints these checkbox and radio drawables with
                // abc_tint_btn_checkable.
                pendingNode =
                        new int[] {
                                R.drawable.abc_btn_check_material,
                                R.drawable.abc_btn_radio_material,
                                R.drawable.abc_btn_check_material_anim,
                                R.drawable.abc_btn_radio_material_anim
                        };
                // Without this return, case 3 would fall through into default and replace three of
                // the arrays with empty lists.
                return;
            default:
                // The form lists start empty and only grow. addField appends to all three at once,
                // which keeps them aligned.
                ids = new ArrayList<>();
                hints = new ArrayList<>();
                values = new ArrayList<>();
                return;
        }
    }

    /**
     * Leaves all six fields null. Callers fill the public fields for the transport or messaging
     * role; build() names any that are still missing.
     */
    public AutofillSession() {}

    /** Build an AutofillSession from a parsed assist structure. */
    public static AutofillSession fromStructure( AssistStructure structure ) {
        // Any kind other than 3 takes the default branch, so the session starts with the three
        // empty form lists.
        var session = new AutofillSession(2);

        // Record package name from activity component
        session.packageName = (structure.getActivityComponent() != null)
                ? structure.getActivityComponent().getPackageName()
                : null;

        // Traverse each window
        for (int i = 0; i < structure.getWindowNodeCount(); i++) {
            // Windows are walked in order into one session. Fields from several windows share the
            // lists, domain keeps the first web domain found in any window, and a pending node can
            // carry over from one window to the next.
            var windowNode = structure.getWindowNodeAt(i);
            session.traverse(windowNode.getRootViewNode());
        }

        return session;
    }

    /**
     * Builds four rows: disabled, pressed, focused, and a catch-all enabled row. Because the
     * disabled row comes first, a disabled view that is also pressed gets the disabled color.
     * Pressed and focused lay the highlight over the given color. For example, getTintList passes
     * 0 (fully transparent) for borderless buttons; compositing over a transparent background
     * gives back the highlight unchanged, so only pressed and focused show any color.
     */
    public static ColorStateList createColorStateList(Context context, int color) {
        final int[][] states = new int[4][];
        final int[] colors = new int[4];
        final int colorPressed = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlHighlight);
        final int colorActivated = color;
        final int colorDisabled = ThemeUtils.getDisabledThemeAttrColor(context, R.attr.colorButtonNormal);

        // Disabled state
        states[0] = DISABLED_STATE_SET;
        colors[0] = colorDisabled;

        states[1] = PRESSED_STATE_SET;
        colors[1] = ColorUtils.compositeColors(colorPressed, colorActivated);

        states[2] = FOCUSED_STATE_SET;
        colors[2] = ColorUtils.compositeColors(colorPressed, colorActivated);

        // Default enabled state
        states[3] = EMPTY_STATE_SET;
        colors[3] = colorActivated;

        return new ColorStateList(states, colors);
    }

    /**
     * Only the number, code and expiry hints count. A form with just cardMonth, cardYear or
     * cardHolder does not report card fields. Needs the form-role lists in hints.
     */
    public boolean hasCardFields() {
        final ArrayList hintList = (ArrayList) hints;
        return hintList.contains("cardNumber")
                || hintList.contains("cardCode")
                || hintList.contains("cardExpiry");
    }

    /**
     * Turns the empty-star and half-star drawables into bitmaps of exactly the requested
     * dimension, then stacks them in a three-layer LayerDrawable. A BitmapDrawable whose intrinsic
     * size already matches is reused. Anything else, including vector or state drawables, is drawn
     * onto a fresh ARGB_8888 bitmap of that size.
     */
    public static LayerDrawable createRatingDrawable(
            ResourceManagerInternal tintManager, Context c, int size) {
        int drawableSize = c.getResources().getDimensionPixelSize(size);
        Drawable starEmpty = tintManager.getDrawable(c, R.drawable.abc_star_black_48dp);
        Drawable starHalf = tintManager.getDrawable(c, R.drawable.abc_star_half_black_48dp);
        final BitmapDrawable starBmpEmpty;
        final BitmapDrawable starBmpTiledEmpty;
        if (starEmpty instanceof BitmapDrawable) {
            BitmapDrawable d = (BitmapDrawable) starEmpty;
            // Both width and height must equal the pixel size. A 48-pixel star asked for at 48 is
            // reused, while a 48-pixel star asked for at 36 takes the else branch and is redrawn
            // at 36.
            if (d.getIntrinsicWidth() == drawableSize && d.getIntrinsicHeight() == drawableSize) {
                starBmpEmpty = d;
                // The tiled layer needs its own BitmapDrawable around the same bitmap. Setting the
                // tile mode on the reused drawable would also change the background layer.
                starBmpTiledEmpty = new BitmapDrawable(d.getBitmap());
            } else {
                // Bounds are set to the target size before drawing so that the drawable scales to
                // fill the new bitmap.
                Bitmap out =
                        Bitmap.createBitmap(drawableSize, drawableSize, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(out);
                starEmpty.setBounds(0, 0, drawableSize, drawableSize);
                starEmpty.draw(canvas);
                starBmpEmpty = new BitmapDrawable(out);
                // Both wrappers share the bitmap but are separate drawables, so the tile mode set
                // below only affects the second one.
                starBmpTiledEmpty = new BitmapDrawable(out);
            }
        } else {
            Bitmap out = Bitmap.createBitmap(drawableSize, drawableSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            starEmpty.setBounds(0, 0, drawableSize, drawableSize);
            starEmpty.draw(canvas);
            starBmpEmpty = new BitmapDrawable(out);
            starBmpTiledEmpty = new BitmapDrawable(out);
        }
        // Repeating along X makes the progress layer repeat the star across its width instead of
        // stretching one star.
        starBmpTiledEmpty.setTileModeX(Shader.TileMode.REPEAT);
        final BitmapDrawable starBmpHalf;
        if (starHalf instanceof BitmapDrawable) {
            BitmapDrawable d = (BitmapDrawable) starHalf;
            if (d.getIntrinsicWidth() == drawableSize && d.getIntrinsicHeight() == drawableSize) {
                starBmpHalf = d;
            } else {
                Bitmap out =
                        Bitmap.createBitmap(drawableSize, drawableSize, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(out);
                starHalf.setBounds(0, 0, drawableSize, drawableSize);
                starHalf.draw(canvas);
                starBmpHalf = new BitmapDrawable(out);
            }
        } else {
            Bitmap out = Bitmap.createBitmap(drawableSize, drawableSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            starHalf.setBounds(0, 0, drawableSize, drawableSize);
            starHalf.draw(canvas);
            starBmpHalf = new BitmapDrawable(out);
        }
        // Layer order: index 0 is the empty star, 1 the half star, and 2 the tiled empty star. The
        // ids set below name them by role instead of by index.
        LayerDrawable bottomDrawable =
                new LayerDrawable(
                        new Drawable[] {starBmpEmpty, starBmpHalf, starBmpTiledEmpty});
        // Set the layer ids
        bottomDrawable.setId(0, android.R.id.background);
        // Secondary progress and progress are the layer ids that a progress-style widget looks up
        // when it clips the drawable by level.
        bottomDrawable.setId(1, android.R.id.secondaryProgress);
        bottomDrawable.setId(2, android.R.id.progress);
        return bottomDrawable;
    }

    /** Crée un RemoteViews pour l'affichage dans le popup de suggestion. */
    public static RemoteViews createRemoteViews( Context ctx, String title, String subtitle ) {
        // A null subtitle is shown as empty text and hidden. An empty one is hidden too, so a card
        // whose number has fewer than four digits, which getSubtitle turns into "", shows only its
        // title.
        var views = new RemoteViews(ctx.getPackageName(), R.layout.pass_entry);
        views.setTextViewText(R.id.pass_entry_title, title);
        views.setTextViewText(R.id.pass_entry_subtitle, subtitle != null ? subtitle : "");
        views.setViewVisibility(R.id.pass_entry_subtitle,
                subtitle != null && !subtitle.isEmpty() ? View.VISIBLE : View.GONE);
        return views;
    }

    /**
     * mutate() gives the drawable its own state, so the color filter does not spread to other
     * drawables loaded from the same resource. A null mode becomes SRC_IN. The int parameter is
     * handed to getPorterDuffColorFilter as a color, and that lookup runs while holding the
     * ResourceManagerInternal class lock.
     */
    public static void tintDrawable(Drawable drawable, int colorStateList, PorterDuff.Mode mode) {
        drawable = drawable.mutate();
        if (mode == null) {
            mode = PorterDuff.Mode.SRC_IN;
        }
        PorterDuffColorFilter tintFilter;
        synchronized (ResourceManagerInternal.class) {
            tintFilter = ResourceManagerInternal.getPorterDuffColorFilter(colorStateList, mode);
        }
        drawable.setColorFilter(tintFilter);
    }

    /**
     * Adds the given field to the form.
     *
     * @param node The parsed data that was recorded for this field.
     * @param hint The reverse-engineered hint that is describing this field.
     */
    public void addField( AssistStructure.ViewNode node, String hint ) {
        // Needs the form role. A node whose AutofillId is already listed is ignored completely, so
        // a second call for the same node keeps its first hint and value. This is why classifyNode
        // can safely add a pending node that was already added.
        final ArrayList idList = (ArrayList) ids;

        // Avoid filling the same field twice
        if (idList.contains(node.getAutofillId())) return;
        // The id, hint and value are appended together so that index i keeps pointing at one field
        // in all three lists.
        idList.add(node.getAutofillId());
        ((ArrayList) hints).add(hint);

        // Only text values are captured. A null value or a non-text one, such as a toggle, list or
        // date value, is stored as "" so that values keeps the same length as ids.
        var value = node.getAutofillValue();
        ((ArrayList) values).add((value != null && value.isText()) ? String.valueOf(value.getTextValue()) : "");

    }

    /**
     * Needs the transport role, with pendingNode holding a HashMap. A null map throws
     * IllegalStateException using the same property name that build() reports. A repeated key
     * replaces the earlier value.
     */
    public void addMetadata(String key, String value) {
        HashMap metadata = (HashMap) pendingNode;
        if (metadata == null) {
            throw new IllegalStateException("Property \"autoMetadata\" has not been set");
        }
        metadata.put(key, value);
    }

    /**
     * Needs the transport role: domain a String, hints an EncodedPayload, values and packageName
     * Longs, pendingNode a HashMap. All missing names are collected before throwing. For example,
     * null domain and values give "Missing required properties: transportName eventMillis". ids is
     * passed through without a check.
     */
    public EventInternal build() {
        // Casting null to any type succeeds, so these checks only detect missing values. A
        // non-null value of the wrong type fails with ClassCastException before any message is
        // built. Each name starts with a space, which gives messages such as "Missing required
        // properties: encodedPayload autoMetadata".
        String missing;
        if ((String) domain == null) {
            missing = " transportName";
        } else {
            missing = "";
        }
        if ((EncodedPayload) hints == null) {
            missing = missing.concat(" encodedPayload");
        }
        if ((Long) values == null) {
            missing = Strings.concat(missing, " eventMillis");
        }
        if ((Long) packageName == null) {
            missing = Strings.concat(missing, " uptimeMillis");
        }
        if ((HashMap) pendingNode == null) {
            missing = Strings.concat(missing, " autoMetadata");
        }
        // Every missing property is collected first, so one exception lists them all instead of
        // stopping at the first.
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Missing required properties:".concat(missing));
        }
        // ids is cast to Integer and passed on without a null check, so a null ids still produces
        // an event.
        return new EventInternal(
                (String) domain,
                (Integer) ids,
                (EncodedPayload) hints,
                (Long) values,
                (Long) packageName,
                (HashMap) pendingNode);
    }

    /**
     * Entries matching the detected fields. With {@code ignoreTarget}, every login is a candidate;
     * otherwise only the logins matching the domain or package.
     */
    public ArrayList<JSONObject> getMatchingEntries(JSONObject vault, boolean ignoreTarget) {
        // Results come in this order: logins, or TOTP-capable logins for one-time-code forms, then
        // cards, then identities. The two login branches exclude each other, so a login is never
        // added twice. Example: hints [email, cardNumber] count as card fields, so email does not
        // make a login, and with no "name" hint the method returns only cards.
        ArrayList list = new ArrayList<>();
        final ArrayList hintList = (ArrayList) hints;
        final boolean hasLogin = hintList.contains("username")
                || hintList.contains("password")
                || (hintList.contains("email") && !hasCardFields());
        final boolean hasCard = hasCardFields();
        // True when the form has no login, card or one-time-code hints. Examples are a form with
        // only phone or address fields, or a session with no detected fields at all, where only
        // identities are returned.
        final boolean identityOnly = !hasLogin && !hasCard && !hintList.contains("oneTimeCode");
        if (hasLogin) {
            list.addAll(ignoreTarget
                    ? filterByKind("login", vault)
                    : LocalVault.matchItems((String) domain, (String) packageName, vault));
        }
        // Runs only when one-time-code fields are present and login fields are not. Candidates are
        // chosen the same way as in the login branch, then kept only if a code can be generated
        // for them now.
        if (hintList.contains("oneTimeCode") && !hasLogin) {
            ArrayList candidates;
            if (ignoreTarget) {
                candidates = filterByKind("login", vault);
            } else {
                candidates = LocalVault.matchItems((String) domain, (String) packageName, vault);
            }
            // Only logins that can produce a one-time code
            for (Object candidate : candidates) {
                JSONObject entry = (JSONObject) candidate;
                // totpCode is evaluated at the current time. An entry whose "totp" value gives
                // null, for example a missing key read as "", is left out.
                if (TotpCodes.totpCode(entry.optString("totp"), System.currentTimeMillis()) != null) {
                    list.add(entry);
                }
            }
        }
        if (hasCard) {
            list.addAll(filterByKind("card", vault));
        }
        // Identities are added only for identity-only forms or card forms that also have a name
        // field. Example: hints [cardNumber, name] return the cards and then every identity, while
        // [username, password] return the logins alone.
        if (!identityOnly && (!hasCard || !hintList.contains("name"))) {
            return list;
        }
        list.addAll(filterByKind("identity", vault));
        return list;
    }

    /** Heuristically classify a node and register it in the session. */
    public void classifyNode( AssistStructure.ViewNode node ) {
        // Alias for the form-role hint list, used at the end to check whether a username or email
        // is already in the form.
        final var hnts = (ArrayList) hints; // effectively final alias

        // A node without an AutofillId cannot be given a value, so it is neither classified nor
        // kept as pending.
        if (null == node.getAutofillId()) return;

        // We need a view to autofill
        if (node.getAutofillType() != View.AUTOFILL_TYPE_TEXT) return;

        // If the node is invisible, we don't need to parse it
        if (node.getVisibility() != View.VISIBLE) return;

        String hint = null;
        boolean ignored = false;
        String inputType = null;
        // HtmlInfo is present for nodes that come from web content. Native views go through the
        // class-name check in the else branch instead.
        final var web = node.getHtmlInfo();

        // Every label source is joined with a leading space, so the keyword checks later search
        // one string that holds all of them.
        StringBuilder labels = new StringBuilder();
        String autoCompleteWebHint = null;
        if (web != null) {
            // Only input and textarea elements go on. Any other web tag returns at once and does
            // not become the pending node.
            if ("input".equalsIgnoreCase(web.getTag())
                    || "textarea".equalsIgnoreCase(web.getTag())) {
                var attributes = web.getAttributes();
                if (attributes != null) {
                    // Browsers - Parse WebView attributes
                    for (Pair<String, String> attr : attributes) {
                        // Attributes with a null name or value are skipped so the lowercasing and
                        // appends below never see null.
                        if (attr.first == null || attr.second == null) continue;
                        // Lowercasing with Locale.ROOT keeps attribute names stable in locales
                        // with special case rules. A later "type" or "autocomplete" attribute
                        // overwrites an earlier one.
                        switch (attr.first.toLowerCase(Locale.ROOT)) {
                            // Name of the field (if present)
                            case "id", "name", "placeholder", "label", "aria-label" ->
                                labels.append(' ').append(attr.second);

                            // Type of field (if present)
                            case "type" -> inputType = attr.second;

                            // Auto-completion hints (if present)
                            case "autocomplete" -> autoCompleteWebHint = attr.second;
                            default -> {
                            }
                        }
                    }
                }
            } else {
                // Ignore unknown web elements
                return;
            }
        } else {
            // Native views need a class name, and must be an EditText or carry autofill hints or
            // an input type
            if (null == node.getClassName()
                    || (!node.getClassName().contains("EditText")
                            && null == node.getAutofillHints()
                            && node.getInputType() == 0)) {
                // Example: a plain TextView with no autofill hints and an input type of 0 is
                // dropped. Any class name containing "EditText" passes even with neither.
                return;
            }
        }

        // Add all known labels and hints to the combined variable
        if (null != node.getIdEntry()) labels.append(' ').append(node.getIdEntry());
        // The resource id entry and the hint text join the web labels, so the keyword fallback
        // also works for native fields.
        if (null != node.getHint()) labels.append(' ').append(node.getHint());

        // First pass: Android autofill hints. Each is lowercased and stripped of underscores and
        // hyphens before it is matched, and the first hint that maps to a known value wins.
        // Example: "creditCardExpirationMonth" becomes "creditcardexpirationmonth", which gives
        // cardMonth. "newPassword" contains "password" and gives password. Any hint containing
        // "otp" is checked first and gives oneTimeCode.
        String[] autofillHints = node.getAutofillHints();
        String webAutofillHint = null;
        if (autofillHints != null) {
            for (var currentText : autofillHints) {
                if (currentText != null) {
                    currentText =
                            currentText
                                    .toLowerCase(Locale.ROOT)
                                    .replace("_", "")
                                    .replace("-", "");
                    if (currentText.contains("otp")) {
                        webAutofillHint = "oneTimeCode";
                    } else if (currentText.contains("password")) {
                        webAutofillHint = "password";
                    } else if (currentText.equals("username")
                            || currentText.equals("newusername")) {
                        webAutofillHint = "username";
                    } else if (currentText.equals("emailaddress")
                            || currentText.equals("email")) {
                        webAutofillHint = "email";
                    } else if (currentText.equals("creditcardnumber")) {
                        webAutofillHint = "cardNumber";
                    } else if (currentText.equals("creditcardexpirationdate")) {
                        webAutofillHint = "cardExpiry";
                    } else if (currentText.equals("creditcardexpirationmonth")) {
                        webAutofillHint = "cardMonth";
                    } else if (currentText.equals("creditcardexpirationyear")) {
                        webAutofillHint = "cardYear";
                    } else if (currentText.equals("creditcardsecuritycode")) {
                        webAutofillHint = "cardCode";
                    } else if (currentText.equals("personname")
                            || currentText.equals("name")) {
                        webAutofillHint = "name";
                    } else if (currentText.equals("phone")
                            || currentText.equals("phonenumber")) {
                        webAutofillHint = "phone";
                    } else if (currentText.equals("postaladdress")
                            || currentText.equals("streetaddress")) {
                        webAutofillHint = "address";
                    } else {
                        // Clearing the value for an unknown hint means only a recognized hint can
                        // stop the loop.
                        webAutofillHint = null;
                    }
                }

                if (webAutofillHint != null) {
                    hint = webAutofillHint;
                    break;
                }
            }
        }

        // Second pass, used only when no autofill hint matched. The HTML autocomplete attribute is
        // split on whitespace and the first recognized token wins. Example: "section-login
        // username" skips "section-login" and gives username. This is the only pass that produces
        // cardHolder, through "cc-name".
        if (hint == null && autoCompleteWebHint != null) {
            // The variable is reused from the first pass, so it is reset to keep a stale value
            // from being taken.
            webAutofillHint = null;
            for (var s :
                    autoCompleteWebHint
                            .toLowerCase(Locale.ROOT)
                            .trim()
                            .split("\\s+")) { // Split by spaces or tabs
                switch (s) {
                    case "username" -> {
                        webAutofillHint = "username";
                    }
                    case "new-password", "current-password" -> {
                        webAutofillHint = "password";
                    }
                    case "one-time-code" -> {
                        webAutofillHint = "oneTimeCode";
                    }
                    case "email" -> {
                        webAutofillHint = "email";
                    }
                    case "cc-number" -> {
                        webAutofillHint = "cardNumber";
                    }
                    case "cc-exp" -> {
                        webAutofillHint = "cardExpiry";
                    }
                    case "cc-exp-month" -> {
                        webAutofillHint = "cardMonth";
                    }
                    case "cc-exp-year" -> {
                        webAutofillHint = "cardYear";
                    }
                    case "cc-csc" -> {
                        webAutofillHint = "cardCode";
                    }
                    case "cc-name" -> {
                        webAutofillHint = "cardHolder";
                    }
                    case "name" -> {
                        webAutofillHint = "name";
                    }
                    case "tel" -> {
                        webAutofillHint = "phone";
                    }
                    case "street-address" -> {
                        webAutofillHint = "address";
                    }
                    default -> {
                    }
                }

                if (webAutofillHint != null) {
                    hint = webAutofillHint;
                    break;
                }
            }
        }

        // Last resort, in order: the HTML type attribute, the Android input type bits, then the
        // label keywords.
        if (hint == null) {
            // Fall back on the HTML input type (empty when absent)
            final String htmlType = inputType != null ? inputType.toLowerCase(Locale.ROOT) : "";
            switch (htmlType) {
                case "password" -> hint = "password";
                case "email" -> hint = "email";
                case "tel" -> hint = "phone";
                // Ignore non-text entries
                case "hidden", "submit", "button", "checkbox", "radio", "search" -> ignored = true;
                default -> {
                    // Guess type from the Android input type
                    final var typeVariation = node.getInputType() & InputType.TYPE_MASK_VARIATION;
                    final var inputClass = node.getInputType() & InputType.TYPE_MASK_CLASS;
                    if ((inputClass == InputType.TYPE_CLASS_TEXT
                                    && (typeVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                                            || typeVariation
                                                    == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                            || typeVariation
                                                    == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD))
                            || (inputClass == InputType.TYPE_CLASS_NUMBER
                                    && typeVariation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)) {
                        hint = "password";
                    } else if (inputClass == InputType.TYPE_CLASS_TEXT
                            && (typeVariation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                                    || typeVariation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)) {
                        hint = "email";
                    } else if (inputClass == InputType.TYPE_CLASS_PHONE) {
                        hint = "phone";
                    } else {
                        // Finally, test field labels and names from the front-end developer
                        final String combined = labels.toString();
                        // Blank labels skip the keyword checks, which leaves hint null so the
                        // field can still become pending.
                        if (!combined.trim().isEmpty()) {
                            final String lower = combined.toLowerCase(Locale.ROOT);
                            // Avoid filling ambiguous fields with "random" labels
                            if (lower.contains("search")
                                    || lower.contains("recherche")
                                    || lower.contains("captcha")
                                    || lower.contains("coupon")
                                    || lower.contains("promo")) {
                                // An excluded field also clears the chance to become pending, so a
                                // search box is never filled as a username.
                                ignored = true;
                            } else if (NotificationUtils.containsAny(lower, "otp", "one-time", "onetime", "one time", "2fa", "totp", "mfa", "authcode", "auth code", "auth_code", "verification code", "verificationcode", "verification_code", "code de vérification", "code de verification", "code de sécurité", "bestätigungscode", "sicherheitscode", "código de verificación", "codice di verifica", "verificatiecode", "kod weryfikacyjny", "ověřovací kód", "verifieringskod", "bekræftelseskode", "vahvistuskoodi")) {
                                hint = "oneTimeCode";
                            } else if (NotificationUtils.containsAny(lower, "password", "passwd", "pwd", "passwort", "kennwort", "mot de passe", "motdepasse", "mdp", "contraseña", "senha", "wachtwoord", "hasło", "haslo", "lösenord", "salasana", "parola", "heslo", "jelszó")) {
                                hint = "password";
                            } else if (NotificationUtils.containsAny(lower, "cvc", "cvv", "csc", "security code", "cryptogram")) {
                                hint = "cardCode";
                            } else if (NotificationUtils.containsAny(lower, "cardnumber", "card number", "card_number", "cc-number", "ccnumber", "numéro de carte", "kartennummer", "número de tarjeta")) {
                                hint = "cardNumber";
                            } else if (NotificationUtils.containsAny(lower, "expir", "exp-date", "expdate", "ablauf", "caducidad", "scadenza")) {
                                hint = "cardExpiry";
                            } else if (NotificationUtils.containsAny(lower, "e-mail", "email", "courriel")) {
                                hint = "email";
                            } else if (NotificationUtils.containsAny(lower, "user", "login", "identifiant", "benutzer", "usuario", "utente", "gebruiker", "account", "compte")) {
                                hint = "username";
                            } else {
                                // No keyword matched and ignored stays false, so this field
                                // becomes the pending node.
                                hint = null;
                            }
                        }
                    }
                }
            }
        }

        // We could not identify this field, let's see if the next one will be more clear
        if (hint == null) {
            // Any field left without a hint becomes the pending node, except the HTML types and
            // labels ignored above, and it replaces the previous one. The pending node is not reset
            // between windows, because fromStructure traverses every window into the same session.
            if (!ignored) pendingNode = node;
            return;
        }

        // If we're looking for a password and we have a pending field (most probably the username),
        // make sure we add the pending field. But don't add the pendingNode if login or email is
        // already in form
        if ("password".equals(hint) && (AssistStructure.ViewNode) pendingNode != null
                && !hnts.contains("username")
                && !hnts.contains("email")) {
            // Example: a field labelled "Handle" matches nothing and becomes pending. When a
            // password field follows, "Handle" is added as username first, so the lists hold
            // username and then password.
            addField((AssistStructure.ViewNode) pendingNode, "username");
        }
        // Any classified field clears the pending node, so an older unmatched field is never
        // attached to a later password with other fields in between.
        pendingNode = null;
        addField(node, hint);
    }

    /**
     * Construit un Dataset en remplissant les champs détectés à partir d'une entrée déchiffrée
     * (login, carte ou identité).
     *
     * @param target Entrée déchiffrée.
     * @return Le dataset complété, ou {@code null} si aucun champ n'a été rempli.
     */
    public Dataset buildDataset(
            Context ctx,
            JSONObject target
    ) {
        // For each detected field, the method picks a value from the entry according to its kind
        // and the field's hint. Fields with no value are skipped. The same index i is read from
        // ids and hints, which addField keeps in step.
        final var ps = (ArrayList) ids; // effectively final alias
        Dataset.Builder dataset =
                new Dataset.Builder(
                        createRemoteViews(ctx, target.optString("name"), getSubtitle(target)));
        boolean filled = false;
        for (int i = 0; i < ps.size(); i++) {
            String v = null;
            String hint = (String) ((ArrayList) hints).get(i);
            // optString and optJSONObject return "" and null for missing keys, so an entry without
            // a kind, card or identity fills nothing and the method returns null.
            String kind = target.optString("kind");
            JSONObject card = target.optJSONObject("card");
            JSONObject identity = target.optJSONObject("identity");
            if ("login".equals(kind)) {
                // The code is generated at the current time. A null result is skipped below, so
                // the field stays empty.
                if ("oneTimeCode".equals(hint)) {
                    v =
                            TotpCodes.totpCode(
                                    target.optString("totp"), System.currentTimeMillis());
                } else if ("password".equals(hint)) {
                    v = target.optString("password");
                } else if ("username".equals(hint) || "email".equals(hint)) {
                    // Both username and email fields get the login's username, because a login
                    // stores only one identifier.
                    v = target.optString("username");
                }
            } else if ("card".equals(kind) && card != null) {
                switch (hint) {
                    case "cardNumber" -> v = card.optString("number");
                    case "cardHolder", "name" -> v = card.optString("holder");
                    // As used here, parts[0] is read as the month and parts[1] as the year. A
                    // two-digit year gets "20" in front, so "29" becomes "2029", while a
                    // four-digit year is kept as it is.
                    case "cardYear" -> {
                        String[] parts =
                                NotificationUtils.parseExpiryDate(card.optString("expiry"));
                        // In a switch-rule block, break leaves the switch with v still null, and
                        // the field is then skipped.
                        if (parts == null) break;
                        v = parts[1].length() == 2 ? "20" + parts[1] : parts[1];
                    }
                    case "cardMonth" -> {
                        String[] parts =
                                NotificationUtils.parseExpiryDate(card.optString("expiry"));
                        if (parts == null) break;
                        v = parts[0];
                    }
                    // Fills a combined expiry as month/two-digit year. Example: month "07" with
                    // year "2029" or "29" gives "07/29". If the raw text cannot be parsed, it is
                    // used as stored, and an empty raw value is skipped.
                    case "cardExpiry" -> {
                        String raw = card.optString("expiry");
                        // Keep the raw value when it cannot be parsed
                        v = raw;
                        String[] parts = NotificationUtils.parseExpiryDate(raw);
                        if (parts == null) break;
                        String yy = parts[1];
                        v = parts[0] + "/" + yy.substring(yy.length() - 2);
                    }
                    case "cardCode" -> v = card.optString("code");
                }
            } else if ("identity".equals(kind) && identity != null) {
                switch (hint) {
                    // On an identity, a card-holder field gets the full name and a username field
                    // gets the email.
                    case "name", "cardHolder" -> v = identity.optString("fullName");
                    case "email", "username" -> v = identity.optString("email");
                    case "phone" -> v = identity.optString("phone");
                    case "address" -> v = identity.optString("address");
                }
            }
            // A missing key read through optString gives "", so missing data never turns into an
            // empty autofill value.
            if (v == null || v.isEmpty()) continue;
            dataset.setValue((AutofillId) ps.get(i), AutofillValue.forText(v));
            filled = true;
        }
        // Returns null when nothing was set, so the caller can leave this entry out instead of
        // building a Dataset that carries no values.
        return filled ? dataset.build() : null;
    }

    /**
     * Construit un sous-titre court pour le popup de suggestion.
     *
     * <p>Pour une identité, préfère l'e-mail, avec repli sur le nom complet. Pour une carte,
     * affiche un placeholder masqué avec les 4 derniers chiffres si disponibles. Sinon, le nom
     * d'utilisateur.
     */
    public static String getSubtitle(JSONObject e) {
        // Example: a card number "12345678" gives "•••• 5678", and a number shorter than four
        // characters gives "". For identities, the full name is used only when the email key is
        // absent. Logins and any other kind show the username, or "" when it is missing.
        final String kind = e.optString("kind");
        return switch (kind) {
            case "card" -> {
                JSONObject card = e.optJSONObject("card");
                String last4 = (card == null ? "" : card.optString("number"));
                yield last4.length() >= 4 ? "•••• " + last4.substring(last4.length() - 4) : "";
            }
            case "identity" -> {
                JSONObject id = e.optJSONObject("identity");
                yield id == null ? "" : id.optString("email", id.optString("fullName"));
            }
            default -> e.optString("username");
        };
    }

    /**
     * Construit un dataset "authentication" qui ne contient pas de vraies valeurs, mais déclenche
     * l'authentification via IntentSender.
     */
    public Dataset buildAuthDataset(
            PassAutofillService svc,
            String presentation,
            IntentSender authIntent
    ) {
        // Every detected field gets a null value, so the dataset covers the form but carries no
        // data. Choosing it launches authIntent, and real values must come from a later response.
        // No subtitle is passed, so the popup shows only the presentation text.
        Dataset.Builder b = new Dataset.Builder(createRemoteViews(svc, presentation, null));
        for (Object id : (ArrayList) ids) b.setValue((AutofillId) id, null);
        b.setAuthentication(authIntent);
        return b.build();
    }

    /** Chains the given task with a continuation bound to this instance. */
    public Task chainTask(Task task) {
        // The continuation runs on a DirectExecutor and holds a ChainCallback built around this
        // instance. The new task is returned and the argument is left unchanged.
        return task.continueWith(new DirectExecutor(0), new ChainCallback(this));
    }

    /**
     * The first matching branch decides the result. A resource id that matches nothing returns
     * null. The int-array branches need an instance built with kind 3.
     */
    public ColorStateList getTintList(Context context, int resId) {
        ColorStateList tint = null;
        if (resId == R.drawable.abc_edit_text_material) {
            tint = AppCompatResources.getColorStateList(context, R.color.abc_tint_edittext);
        } else if (resId == R.drawable.abc_switch_track_mtrl_alpha) {
            tint = AppCompatResources.getColorStateList(context, R.color.abc_tint_switch_track);
        } else if (resId == R.drawable.abc_switch_thumb_material) {
            final int[][] states = new int[3][];
            final int[] colors = new int[3];
            // Need to get a color for the 'on' state (which should be colorControlActivated)
            // and a 'enabled but off' color (colorSwitchThumbNormal). This is slightly
            // complicated as we provide a tint and colorControlActivated can point to
            // a ColorStateList.
            // We can use ThemeUtils.getThemeAttrColorStateList() to fetch the ColorStateList. If
            // it is stateful, we'll use it's colors, otherwise we'll fetch colorSwitchThumbNormal
            // and treat as a color int.
            final ColorStateList thumbColor2 =
                    ThemeUtils.getThemeAttrColorStateList(context, R.attr.colorSwitchThumbNormal);
            // A stateful thumb list supplies the disabled and default colors. The checked color
            // always comes from colorControlActivated. Rows run disabled, checked, then the
            // catch-all.
            if (thumbColor2 != null && thumbColor2.isStateful()) {
                // If colorSwitchThumbNormal is a valid ColorStateList we'll extract the
                // default and disabled colors from it
                // Disabled
                states[0] = DISABLED_STATE_SET;
                colors[0] = thumbColor2.getColorForState(states[0], 0);
                // Enabled and on
                states[1] = CHECKED_STATE_SET;
                colors[1] = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated);
                // Enabled but off
                states[2] = EMPTY_STATE_SET;
                colors[2] = thumbColor2.getDefaultColor();
            } else {
                // Else we'll use an approximation using the default disabled alpha
                // Disabled
                states[0] = DISABLED_STATE_SET;
                // Without a stateful list, the disabled color is derived from the plain theme
                // color of colorSwitchThumbNormal.
                colors[0] = ThemeUtils.getDisabledThemeAttrColor(context, R.attr.colorSwitchThumbNormal);
                // Enabled and on
                states[1] = CHECKED_STATE_SET;
                colors[1] = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated);
                // Enabled but off
                states[2] = EMPTY_STATE_SET;
                colors[2] = ThemeUtils.getThemeAttrColor(context, R.attr.colorSwitchThumbNormal);
            }
            tint = new ColorStateList(states, colors);
        } else if (resId == R.drawable.abc_btn_default_mtrl_shape) {
            // Base colors differ by button style. The borderless style passes 0, so its enabled
            // row is transparent and only pressed or focused states show the highlight.
            tint = createColorStateList(context, ThemeUtils.getThemeAttrColor(context, R.attr.colorButtonNormal));
        } else if (resId == R.drawable.abc_btn_borderless_material) {
            tint = createColorStateList(context, 0);
        } else if (resId == R.drawable.abc_btn_colored_material) {
            tint = createColorStateList(context, ThemeUtils.getThemeAttrColor(context, R.attr.colorAccent));
        } else if (resId == R.drawable.abc_spinner_mtrl_am_alpha
                || resId == R.drawable.abc_spinner_textfield_background_material) {
            tint = AppCompatResources.getColorStateList(context, R.color.abc_tint_spinner);
        } else if (containsResId((int[]) ids, resId)) {
            tint = ThemeUtils.getThemeAttrColorStateList(context, R.attr.colorControlNormal);
        } else if (containsResId((int[]) packageName, resId)) {
            tint = AppCompatResources.getColorStateList(context, R.color.abc_tint_default);
        } else if (containsResId((int[]) pendingNode, resId)) {
            tint = AppCompatResources.getColorStateList(context, R.color.abc_tint_btn_checkable);
        } else if (resId == R.drawable.abc_seekbar_thumb_material) {
            // The seekbar thumb is checked last, after all the array lookups.
            tint = AppCompatResources.getColorStateList(context, R.color.abc_tint_seek_thumb);
        }
        return tint;
    }

    /** Fills the request bundle, then sends it through the messaging client. */
    public Task fillBundleAsync(String senderId, String scope, Bundle bundle) {
        // Interruption or execution failures while filling the bundle come back as a failed task
        // instead of being thrown. Other exceptions, such as a failed cast, still reach the
        // caller.
        try {
            fillBundle(senderId, scope, bundle);
        } catch (InterruptedException | ExecutionException e) {
            var t = new Task();
            t.setException(e);
            return t;
        }
        // hints must hold a MessagingClient here.
        MessagingClient client = (MessagingClient) hints;
        MessagingExecutor executor = MessagingExecutor.INSTANCE;
        VersionInfo versionInfo = client.versionInfo;
        // Below version code 12000000, a nonzero implementation type sends the request over RPC
        // with an intent fallback continuation. A zero type gives a failed task carrying the
        // IOException "MISSING_INSTANCEID_SERVICE". At 12000000 and above, the message queue is
        // used instead.
        if (versionInfo.getVersionCode() < 12000000) {
            if (versionInfo.getImplementationType() != 0) {
                return client.startRpc(bundle).continueWithTask(executor, new IntentFallbackContinuation(client, bundle));
            }
            IOException e = new IOException("MISSING_INSTANCEID_SERVICE");
            var t = new Task();
            t.setException(e);
            return t;
        }
        MessageRequestQueue queue = MessageRequestQueue.getInstance(client.context);
        int requestId;
        synchronized (queue) {
            // The counter is read and incremented under the queue's lock, so concurrent callers
            // never share a request id.
            requestId = queue.nextRequestId++;
        }
        // The queued request's result is mapped by ResultSuccessCallback on the messaging
        // executor.
        return queue.send(new MessageRequest(requestId, 1, bundle, 1))
                .continueWith(executor, ResultSuccessCallback.INSTANCE);
    }

    /**
     * This needs the messaging role: domain is a FirebaseApp, ids an AppInfoHolder, pendingNode
     * an InstallationsImpl, and packageName and values are ComponentProviders. Any other content
     * fails the casts.
     */
    public void fillBundle(String senderId, String scope, Bundle bundle)
            throws InterruptedException, ExecutionException {
        // The sender id is written under both "sender" and "subtype".
        bundle.putString("scope", scope);
        bundle.putString("sender", senderId);
        bundle.putString("subtype", senderId);

        FirebaseApp app = (FirebaseApp) domain;
        // checkNotDeleted runs before each read of the app, first for its options here and later
        // for its name.
        app.checkNotDeleted();
        bundle.putString("gmp_app_id", app.options.applicationId);

        // Cached Google Play services version
        AppInfoHolder appInfo = (AppInfoHolder) ids;
        int gmsVersion;
        // A cached value of 0 means the package has not been looked up. If the package info is
        // null, the cache stays 0, "0" is sent, and the next call tries again.
        synchronized (appInfo) {
            if (appInfo.gmsVersionCode == 0) {
                PackageInfo info = appInfo.getPackageInfo("com.google.android.gms");
                if (info != null) {
                    appInfo.gmsVersionCode = info.versionCode;
                }
            }
            gmsVersion = appInfo.gmsVersionCode;
        }
        bundle.putString("gmsv", Integer.toString(gmsVersion));
        bundle.putString("osv", Integer.toString(Build.VERSION.SDK_INT));
        bundle.putString("app_ver", ((AppInfoHolder) ids).getAppVersionCode());

        AppInfoHolder versionHolder = (AppInfoHolder) ids;
        String versionName;
        // The version name is filled in on first use under the holder's lock, so concurrent
        // callers see one populated value.
        synchronized (versionHolder) {
            if ((String) versionHolder.appVersionName == null) {
                versionHolder.populateAppVersionInfo();
            }
            versionName = (String) versionHolder.appVersionName;
        }
        bundle.putString("app_ver_name", versionName);

        FirebaseApp namedApp = (FirebaseApp) domain;
        namedApp.checkNotDeleted();
        var firebaseAppIdentifier = namedApp.name;
        String appIdentifierHash;
        try {
            byte[] bytes = firebaseAppIdentifier.getBytes();
            // A SHA-1 digest of the app name's bytes is 20 bytes. URL-safe Base64 without padding
            // or line wraps turns it into 27 characters. If SHA-1 is unavailable, a fixed error
            // marker is sent instead.
            byte[] digestBytes = MessageDigest.getInstance("SHA-1").digest(bytes);
            appIdentifierHash = Base64.encodeToString(digestBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            appIdentifierHash = "[HASH-ERROR]";
        }

        bundle.putString("firebase-app-name-hash", appIdentifierHash);

        String token;
        try {
            // A failed or empty installation token is only logged, and the bundle simply goes out
            // without the auth entry.
            var installationTokenResult =
                    (InstallationToken) Tasks.await(((InstallationsImpl) pendingNode).getToken());
            token = installationTokenResult.token;
            if (!TextUtils.isEmpty(token)) {
                bundle.putString("Goog-Firebase-Installations-Auth", token);
            } else {
                Log.w("FirebaseMessaging", "FIS auth token is empty");
            }
        } catch (ExecutionException | InterruptedException e) {
            Log.e("FirebaseMessaging", "Failed to get FIS auth token", e);
        }
        // The id is awaited without a catch, so a failure here leaves fillBundle, and
        // fillBundleAsync turns it into a failed task.
        bundle.putString("appid", (String) Tasks.await(((InstallationsImpl) pendingNode).getId()));
        bundle.putString("cliv", "fcm-25.0.1");

        // Heartbeat entries are added only when both providers return non-null.
        var heartbeatInfo = (HeartbeatProvider) ((ComponentProvider) packageName).get();
        var userAgentPublisher = (UserAgentPublisher) ((ComponentProvider) values).get();
        if (heartbeatInfo != null && userAgentPublisher != null) {
            HeartbeatController controller = (HeartbeatController) heartbeatInfo;
            int heartbeat;
            synchronized (controller) {
                long now = System.currentTimeMillis();
                HeartbeatStorage storage = (HeartbeatStorage) controller.storageProvider.get();
                boolean shouldSend;
                synchronized (storage) {
                    // The check and the queued StorageTask each run under the storage lock, nested
                    // inside the controller lock, so two callers cannot both decide to send for
                    // the same moment.
                    shouldSend = storage.shouldSendHeartbeat(HeartbeatStorage.DEFAULT_KEY, now);
                }
                if (shouldSend) {
                    synchronized (storage) {
                        String date = storage.formatDate(System.currentTimeMillis());
                        storage.queue.post(new StorageTask(1, storage, date));
                    }
                    heartbeat = 3;
                } else {
                    heartbeat = 1;
                }
            }
            // Only the value set when shouldSendHeartbeat returned true adds the log type and user
            // agent entries. The value 1 adds nothing.
            if (heartbeat != 1) {
                bundle.putString("Firebase-Client-Log-Type", Integer.toString(ClientLogType.getCode(heartbeat)));
                bundle.putString("Firebase-Client", userAgentPublisher.getUserAgent());
            }
        }
    }

    /**
     * Valeur saisie par l'utilisateur dans le champ identifié par {@code hint}. Retourne une chaîne
     * vide si le champ n'a pas été rempli ou si l'identifiant n'est pas connu.
     */
    public String getValueFor( String hint ) {
        // The first field with this hint is used. Example: hints [username, password] with values
        // ["user1", ""] give "user1" for username, "" for password, and "" for email, which is not
        // in the list. The values are the text captured when addField ran.
        final ArrayList valueList = (ArrayList) values;
        int i = ((ArrayList) hints).indexOf(hint);
        return i < 0 || i >= valueList.size() ? "" : (String) valueList.get(i);
    }

    /**
     * Traverses the parsed data recorded in this session, recursively looking for autofillable
     * fields.
     */
    public void traverse( AssistStructure.ViewNode node ) {
        // Only the first non-null web domain is kept, so nested frames from other domains do not
        // change it.
        if (node.getWebDomain() != null && null == domain)
            // Record the first domain
            domain = node.getWebDomain();

        // getImportantForAutofill exists from API 28. Older versions use 0, which equals
        // IMPORTANT_FOR_AUTOFILL_AUTO, so every node is classified and every child visited.
        final int importance =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? node.getImportantForAutofill()
                        : 0;
        // The two EXCLUDE_DESCENDANTS values stop the walk at this node. Only the YES variant
        // still classifies the node itself.
        if (importance == View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
                || importance == View.IMPORTANT_FOR_AUTOFILL_YES_EXCLUDE_DESCENDANTS) {
            if (importance == View.IMPORTANT_FOR_AUTOFILL_YES_EXCLUDE_DESCENDANTS)
                // The node itself is autofillable, only its descendants are excluded
                classifyNode(node);
            // Else skip this entire branch
            return;
        }

        // Nodes marked as not important are skipped, but their children are still visited
        if (importance != View.IMPORTANT_FOR_AUTOFILL_NO) {
            // IMPORTANT_FOR_AUTOFILL_NO skips only this node's classification. Its children are
            // still walked by the loop below.
            classifyNode(node);
        }

        // Visit the children
        for (int i = 0; i < node.getChildCount(); i++) traverse(node.getChildAt(i));
    }
}
