package com.capacitorjs.plugins.pushnotifications;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.webkit.PermissionRequest;

import backend.BackendResponse;
import backend.CctTransportBackend;

import browsing.BrowserSession;

import callbacks.DatabaseCallback;

import com.capacitorjs.plugins.browser.BrowserControllerActivity;
import com.capacitorjs.plugins.browser.BrowserPlugin;
import com.capacitorjs.plugins.keyboard.KeyboardPlugin;
import com.getcapacitor.plugin.SystemBars;
import com.getcapacitor.q_2;

import content.ContentInfoCompatApi31;

import app.database2.DatabaseConfiguration;
import database.DatabaseOpener;
import app.database2.SupportDatabase;

import encoders.EncoderHolder;

import encoding.EncodeFailure;

import events.EventBatch;
import events.UploadResponse;

import flags.Flags;

import input.ContentPayload;

import intents.IntentHandler;
import intents.ReceiverHolder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import json.EncoderConfig;
import json.JsonEncoder;

import metrics.DropReason;
import metrics.MetricsSnapshot;

import ops.DatabaseOp;

import org.apache.cordova.SplashScreenPlugin;

import prefs.PrefsJoinState;

import probe.StateProbe;

import query.QueryFilter;

import request.CallerInfo;
import request.RequestState;

import result.BrowserCallback;

import runner.Runner;

import sqlite.OpenHelper;

import store.EventStore;
import store.StoreHolder;
import store.StoreProvider;

import support.PluginTrust;

import tasks.TargetProvider;
import tasks.TaskResult;

import transport.Session;

import upload.Wrapper;

import view.ContentBuilder;
import view.ContentBuilderImpl;
import view.InsetsHelper;
import view.InsetsListener;
import view.ViewCompat;
import view.WindowInsetsCompat;

import widget.ViewRef;

import wrapper.ViewWrapper;

/** Shared implementation of several callbacks; {@link #b} selects the body that runs. */
public final class b_2 implements TargetProvider, q_2, InsetsListener, StateProbe, DatabaseOp, Runner, BrowserCallback, DatabaseOpener {

  /** Selects which of the consolidated dispatch bodies this instance executes. */
  public final int b;

  /** The single captured reference; each body casts it back to its concrete type. */
  public final Object c;

  /**
   * kindHint picks the body that runs; hint must be the type that body casts to, or the callback
   * fails with ClassCastException when invoked.
   */
  public b_2(int kindHint, Object hint) {
    this.b = kindHint;
    this.c = hint;
  }

  /** Returns the captured reference. */
  @Override
  public Object a(PrefsJoinState joiner) {
    return this.c;
  }

  @Override
  public void b(TaskResult result) {
    switch (b) {
      case 0:
        PushNotificationsPlugin.b((PushNotificationsPlugin) c, result);
        return;
      case 5:
        IntentHandler.handle((Intent) c);
        return;
      case 6:
        ((ReceiverHolder) c).pending.complete(null);
        return;
      // Every kind other than 0, 5 and 6 lands here, so c must then be a ScheduledFuture; false
      // lets a task that is already running finish.
      default:
        ( (ScheduledFuture) this.c ).cancel(false);
        return;
    }
  }

  @Override
  public void c(Object argument) {
    BrowserControllerActivity p = (BrowserControllerActivity) c;
    BrowserSession browser = p.w;
    // compareAndSet makes the close event fire at most once even if this runs again; the activity
    // still finishes every time.
    if (browser != null && browser.closed.compareAndSet(false, true)) {
      final b_2 cb = browser.listener;
      if (cb != null) {
        ((BrowserPlugin) cb.c).onBrowserEvent(2);
      }
    }
    p.finish();
  }

  @Override
  public Object d() {
    final int k = this.b;
    final Object t0 = this.c;
    switch (k) {
      case 9: {
        EventStore store = (EventStore) (StoreHolder) t0;
        RequestState state = new RequestState();
        state.value = null;
        state.token = new ArrayList<>();
        state.caller = null;
        state.label = "";
        HashMap map = new HashMap<>();
        SQLiteDatabase database = store.getDatabase();
        database.beginTransaction();
        MetricsSnapshot snapshot;
        try {
          snapshot = (MetricsSnapshot) EventStore.tryWithCursor(database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
              new String[0]), new com.getcapacitor.h_2(store, map, state, 6));
          database.setTransactionSuccessful();
        } finally {
          database.endTransaction();
        }
        return snapshot;
      }
      case 10: {
        EventStore store = (EventStore) (StoreProvider) t0;
        // Rows older than now minus maxAgeMillis expire: with now at 1,000,000 and a max age of
        // 600,000, the cutoff is 400,000 and only timestamps below it go.
        long cutoff = store.clock.now() - store.config.maxAgeMillis;
        SQLiteDatabase database = store.getDatabase();
        database.beginTransaction();
        int deleted;
        try {
          // The count and the delete share one argument array and one transaction, so the drops
          // recorded per transport match the rows removed.
          String[] args = {String.valueOf(cutoff)};
          Cursor cursor = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
              args);
          try {
            while (cursor.moveToNext()) {
              int count = cursor.getInt(0);
              String transportName = cursor.getString(1);
              store.recordDropped(count, DropReason.MESSAGE_TOO_OLD, transportName);
            }
          } finally {
            cursor.close();
          }
          deleted = database.delete("events", "timestamp_ms < ?", args);
          database.setTransactionSuccessful();
        } finally {
          database.endTransaction();
        }
        return deleted;
      }
      case 11: {
        EventStore store = (EventStore) ((Wrapper) t0).store;
        SQLiteDatabase database = store.getDatabase();
        database.beginTransaction();
        try {
          // Clearing the drop counters and stamping the upload time commit together or not at all.
          database.compileStatement("DELETE FROM log_event_dropped").execute();
          database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.now())
              .execute();
          database.setTransactionSuccessful();
        } finally {
          database.endTransaction();
        }
        return null;
      }
      default: {
        RequestState state = (RequestState) t0;
        for (Session session : (Iterable<Session>) ((EventStore) (StoreProvider) state.token).loadContexts(new QueryFilter(11))) {
          ((CallerInfo) state.caller).schedule(session, 1, false);
        }
        return null;
      }
    }
  }

  @Override
  public boolean e() {
    switch (b) {
      case 15:
        return ((SplashScreenPlugin) c).g;
      default:
        Flags l = (Flags) c;
        // True while either flag is set.
        return l.active || l.pending;
    }
  }

  @Override
  public void f(Boolean granted) {
    PermissionRequest r = (PermissionRequest) c;
    // A null granted fails on unboxing with NullPointerException.
    if (granted) {
      r.grant(r.getResources());
    } else {
      r.deny();
    }
  }

  @Override
  public WindowInsetsCompat g(View v, WindowInsetsCompat windowInsets) {
    switch (b) {
      case 3:
        return SystemBars.b((SystemBars) c, v, windowInsets);
      default:
        ViewWrapper p = (ViewWrapper) c;
        WindowInsetsCompat windowInsets2 = InsetsHelper.getRootInsets(p.view);

        if (windowInsets2 != null) {
          windowInsets2.a.o(8);
          v.onApplyWindowInsets(windowInsets.f());
        }
        return windowInsets;
    }
  }

  @Override
  public SupportDatabase h(DatabaseConfiguration configuration) {
    Context v = (Context) c;
    String name = configuration.name;
    DatabaseCallback callback = configuration.callback;
    // Null and empty names are both rejected before any helper is built.
    if (name == null || name.length() == 0)
      throw new IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.");
    return new OpenHelper(v, name, callback, true, true);
  }

  /** Posts the gzipped JSON batch and maps the reply, or a failure, to a response. */
  public BackendResponse i(CallerInfo request) throws IOException {
    CctTransportBackend p = (CctTransportBackend) c;
    URL url = (URL) request.url;
    String tag = PluginTrust.tagOf("CctTransportBackend");
    if (android.util.Log.isLoggable(tag, 4)) android.util.Log.i(tag, String.format("Making request to: %s", new Object[] { url }));
    final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    // Connecting may take up to 30 seconds; the read timeout comes from the backend's g.
    conn.setConnectTimeout(30000);

    conn.setReadTimeout(p.g);
    conn.setDoOutput(true);
    // Redirects are not followed, so 301, 302 and 307 come back to the caller together with their
    // Location.
    conn.setInstanceFollowRedirects(false);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("User-Agent", "datatransport/3.1.9 android/");
    conn.setRequestProperty("Content-Encoding", "gzip");
    conn.setRequestProperty("Content-Type", "application/json");
    conn.setRequestProperty("Accept-Encoding", "gzip");
    String apiKey = (String) request.apiKey;
    // The key header is sent only when a key is set.
    if (apiKey != null) conn.setRequestProperty("X-Goog-Api-Key", apiKey);

    try {
      final OutputStream out = conn.getOutputStream();

      try {
        final GZIPOutputStream gzipOutputStream = new GZIPOutputStream(out);

        try {
          EncoderHolder holder = p.a;
          final EventBatch requestInfo = (EventBatch) request.payload;
          BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(gzipOutputStream));
          EncoderConfig config = (EncoderConfig) holder.config;
          JsonEncoder encoder = new JsonEncoder(writer, config.objectEncoders, config.valueEncoders, config.fallbackEncoder, config.ignoreNullValues);
          encoder.write(requestInfo);

          // The encoder is finished and the writer flushed before the gzip stream closes, so all
          // the JSON is compressed ahead of the gzip trailer.
          encoder.finish();
          encoder.writer.flush();
        } catch (Throwable encodeError) {
          try {
            gzipOutputStream.close();
          } catch (Throwable closeError) {
            encodeError.addSuppressed(closeError);
          }

          throw encodeError;
        }

        gzipOutputStream.close();
      } catch (Throwable streamError) {
        if (out != null) {
          try {
            out.close();
          } catch (Throwable closeError) {
            streamError.addSuppressed(closeError);
          }
        }

        throw streamError;
      }

      if (out != null) {
        out.close();
      }
    } catch (ConnectException | UnknownHostException openError) {
      // These are IOException subclasses, so this catch has to precede the IOException one for
      // them to map to 500 rather than 400.
      PluginTrust.logError("CctTransportBackend", "Couldn't open connection, returning with 500", openError);
      return new BackendResponse(500, null, 0L);
    } catch (EncodeFailure | IOException encodeError) {
      PluginTrust.logError("CctTransportBackend", "Couldn't encode request, returning with 400", encodeError);
      return new BackendResponse(400, null, 0L);
    }

    // Failures from here on are not mapped to a status; an IOException propagates to the caller.
    int responseCode = conn.getResponseCode();
    Integer rescode = responseCode;
    tag = PluginTrust.tagOf("CctTransportBackend");
    if (Log.isLoggable(tag, 4)) {
      Log.i(tag, String.format("Status Code: %d", new Object[] { rescode }));
    }
    PluginTrust.logDebug("CctTransportBackend", "Content-Type: %s", conn.getHeaderField("Content-Type"));
    PluginTrust.logDebug("CctTransportBackend", "Content-Encoding: %s", conn.getHeaderField("Content-Encoding"));
    BackendResponse response;
    if (rescode != 302 && rescode != 301 && rescode != 307) {
      // Any other status, including other 3xx codes and all errors, carries no URL and a zero
      // wait.
      if (rescode != 200) {
        response = new BackendResponse(rescode, null, 0L);
      } else {
        final InputStream inputStream = conn.getInputStream();

        try {
          // The body is decompressed only when the reply declares gzip.
          final InputStream reader = "gzip".equals(conn.getHeaderField("Content-Encoding")) ? new GZIPInputStream(inputStream) : inputStream;

          try {
            long waitMillis = UploadResponse.parse(new BufferedReader(new InputStreamReader(reader))).waitMillis;
            response = new BackendResponse(rescode, null, waitMillis);
          } catch (Throwable readError) {
            if (reader != null) {
              try {
                reader.close();
              } catch (Throwable closeError) {
                readError.addSuppressed(closeError);
              }
            }

            throw readError;
          }

          if (reader != null) {
            reader.close();
          }
        } catch (Throwable streamError) {
          if (inputStream != null) {
            try {
              inputStream.close();
            } catch (Throwable closeError) {
              streamError.addSuppressed(closeError);
            }
          }

          throw streamError;
        }

        if (inputStream != null) {
          inputStream.close();
        }
      }
    } else {
      String location = conn.getHeaderField("Location");
      // A missing Location header makes new URL throw MalformedURLException.
      response = new BackendResponse(rescode, new URL(location), 0L);
    }

    return response;

  }

  // Hands content committed by the IME to the view's receive-content path.
  public boolean j(ContentInfoCompatApi31 inputConnection, int flags, Bundle opts) {
    ViewRef p = (ViewRef) this.c;
    // With bit 1 of flags set on API 25 and above, permission is requested first; if that throws,
    // the content is refused by returning false.
    if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
      try {
        ((ContentPayload) inputConnection.info).requestPermission();
      } catch (Exception permissionError) {
        Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", permissionError);
        return false;
      }

      Parcelable inputContentInfo = (Parcelable) ((ContentPayload) inputConnection.info).unwrap();
      // The caller's bundle is copied rather than changed before the extra is added.
      if (opts == null) {
        opts = new Bundle();
      } else {
        opts = new Bundle(opts);
      }

      opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo);
    }

    ContentPayload payload = (ContentPayload) inputConnection.info;
    ClipData clip = new ClipData(payload.getDescription(), new ClipData.Item(payload.getContentUri()));
    ContentBuilder builder;
    // Both builder paths use the same clip and source 2.
    if (Build.VERSION.SDK_INT >= 31) {
      builder = new ContentInfoCompatApi31(clip, 2);
    } else {
      ContentBuilderImpl impl = new ContentBuilderImpl();
      builder = impl;
      impl.clip = clip;

      impl.source = 2;
    }

    builder.setLinkUri(payload.getLinkUri());
    builder.setExtras(opts);
    // Success is reported only when g returns null.
    return ViewCompat.g(p, builder.build()) == null;
  }

  public void k(String eventName, int resultCode) {
    ((KeyboardPlugin) this.c).onKeyboardEvent(eventName, resultCode);
  }

  /**
   * This form always sets kind 18; flag is not used.
   */
  public b_2(ViewWrapper wrapped, boolean flag) {
    this.b = 18;
    this.c = wrapped;
  }
}
