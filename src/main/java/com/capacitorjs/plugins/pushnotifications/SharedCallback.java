/*
 * One class serves as several unrelated callbacks: an import listener, a WebView permission
 * answer, an insets listener, an SQLite helper factory, a batch uploader and an IME content
 * listener. The constructor stores a kind and one captured object. Each entry point casts captured
 * to the type it needs: WalletPlugin, PermissionRequest, View, Context or CctTransportBackend. A
 * caller must therefore pass an object of the right type for the method the framework will invoke.
 */
package com.capacitorjs.plugins.pushnotifications;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.webkit.PermissionRequest;

import backend.BackendRequest;
import backend.BackendResponse;
import backend.CctTransportBackend;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import cloud.ixvoro.mobile.wallet.WalletPlugin;

import datatransport.Logging;

import encoders.EncoderHolder;

import encoding.EncodeFailure;

import events.EventBatch;
import events.UploadResponse;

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
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import json.EncoderConfig;
import json.JsonEncoder;

/** Shared implementation of several callbacks; {@link #kind} selects the body that runs. */
public final class SharedCallback implements Runnable, OnApplyWindowInsetsListener, SupportSQLiteOpenHelper.Factory, InputConnectionCompat.OnCommitContentListener {

  /** Selects which of the consolidated dispatch bodies this instance executes. */
  public final int kind;

  /** The single captured reference; each body casts it back to its concrete type. */
  public final Object captured;

  /**
   * kindHint picks the body that runs; hint must be the type that body casts to, or the callback
   * fails with ClassCastException when invoked.
   */
  public SharedCallback(int kindHint, Object hint) {
    this.kind = kindHint;
    this.captured = hint;
  }

  /** Returns the captured reference. */
  public Object getCaptured(Object joiner) {
    return this.captured;
  }

  /** Kind 13: tells the wallet plugin that imports were queued (ImportQueue's listener). */
  @Override
  public void run() {
    // The captured object must be the WalletPlugin whose imports are dispatched.
    WalletPlugin.dispatchImports((WalletPlugin) captured);
  }

  public void answerPermission(Boolean granted) {
    PermissionRequest request = (PermissionRequest) captured;
    // A null granted fails on unboxing with NullPointerException.
    if (granted) {
      // Grants every resource the page asked for; there is no partial grant.
      request.grant(request.getResources());
    } else {
      request.deny();
    }
  }

  @Override
  public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
    // The captured view is only used to read root insets, while v is the view that receives them.
    View view = (View) captured;
    WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(view);

    // When the captured view is not attached, getRootWindowInsets returns null and v gets nothing.
    if (rootInsets != null) {
      rootInsets.isVisible(WindowInsetsCompat.Type.ime());
      v.onApplyWindowInsets(windowInsets.toWindowInsets());
    }
    // The insets are returned as they came in, so they are not consumed and other views still see
    // them.
    return windowInsets;
  }

  @Override
  public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
    // The captured Context is the one the helper is built with.
    Context context = (Context) captured;
    String name = configuration.name;
    SupportSQLiteOpenHelper.Callback callback = configuration.callback;
    // Null and empty names are both rejected before any helper is built.
    if (name == null || name.length() == 0)
      throw new IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.");
    // The database goes to the no-backup directory, and allowDataLossOnRecovery lets the helper
    // delete and recreate a database it cannot open.
    return new FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder(context).name(name).callback(callback)
        .noBackupDirectory(true).allowDataLossOnRecovery(true).build());
  }

  /** Posts the gzipped JSON batch and maps the reply, or a failure, to a response. */
  public BackendResponse postBatch(BackendRequest request) throws IOException {
    // The captured backend supplies the read timeout and the encoder; the request's url, apiKey
    // and payload are cast to their concrete types.
    CctTransportBackend backend = (CctTransportBackend) captured;
    URL url = (URL) request.url;
    String tag = Logging.tagOf("CctTransportBackend");
    if (Log.isLoggable(tag, Log.INFO)) Log.i(tag, String.format("Making request to: %s", new Object[] { url }));
    final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    // Connecting may take up to 30 seconds; the read timeout comes from the backend.
    conn.setConnectTimeout(30000);

    conn.setReadTimeout(backend.readTimeout);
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
      // Streams nest as connection output, then gzip, then writer; on failure each layer closes
      // its own stream and attaches close errors as suppressed, so the first error is the one
      // rethrown.
      final OutputStream out = conn.getOutputStream();

      try {
        final GZIPOutputStream gzipOutputStream = new GZIPOutputStream(out);

        try {
          EncoderHolder holder = backend.dataEncoder;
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

        // Closing the gzip stream writes its trailer; the connection's output is closed after it,
        // in that order.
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
      Logging.logError("CctTransportBackend", "Couldn't open connection, returning with 500", openError);
      // For example, an unknown host gives a response of status 500, no URL and a wait of 0.
      return new BackendResponse(500, null, 0L);
    } catch (EncodeFailure | IOException encodeError) {
      Logging.logError("CctTransportBackend", "Couldn't encode request, returning with 400", encodeError);
      // Encoding errors and any other IOException while writing, such as a reset connection, give
      // status 400.
      return new BackendResponse(400, null, 0L);
    }

    // Failures from here on are not mapped to a status; an IOException propagates to the caller.
    int responseCode = conn.getResponseCode();
    Integer rescode = responseCode;
    tag = Logging.tagOf("CctTransportBackend");
    if (Log.isLoggable(tag, 4)) {
      Log.i(tag, String.format("Status Code: %d", new Object[] { rescode }));
    }
    // These header values are only logged and take no part in choosing the response.
    Logging.logDebug("CctTransportBackend", "Content-Type: %s", conn.getHeaderField("Content-Type"));
    Logging.logDebug("CctTransportBackend", "Content-Encoding: %s", conn.getHeaderField("Content-Encoding"));
    BackendResponse response;
    if (rescode != 302 && rescode != 301 && rescode != 307) {
      // Any other status, including other 3xx codes and all errors, carries no URL and a zero
      // wait.
      if (rescode != 200) {
        response = new BackendResponse(rescode, null, 0L);
      } else {
        // The body is read only for 200, the one status that yields a wait time.
        final InputStream inputStream = conn.getInputStream();

        try {
          // The body is decompressed only when the reply declares gzip.
          final InputStream reader = "gzip".equals(conn.getHeaderField("Content-Encoding")) ? new GZIPInputStream(inputStream) : inputStream;

          try {
            // The parsed reply's waitMillis becomes the response's wait, so a reply parsed to 5000
            // gives status 200, no URL and a wait of 5000.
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
      // A 307 with an absolute Location gives that status, the parsed URL and a wait of 0; a
      // relative Location also throws here, since new URL needs a protocol.
      String location = conn.getHeaderField("Location");
      // A missing Location header makes new URL throw MalformedURLException.
      response = new BackendResponse(rescode, new URL(location), 0L);
    }

    return response;

  }

  // Hands content committed by the IME to the view's receive-content path.
  @Override
  public boolean onCommitContent(InputContentInfoCompat contentInfo, int flags, Bundle opts) {
    // The captured view is the target that receives the committed content.
    View view = (View) this.captured;
    // With bit 1 of flags set on API 25 and above, permission is requested first; if that throws,
    // the content is refused by returning false.
    if (Build.VERSION.SDK_INT >= 25 && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
      try {
        contentInfo.requestPermission();
      } catch (Exception permissionError) {
        Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", permissionError);
        return false;
      }

      // The platform InputContentInfo is put into the extras under the androidx key, so a receiver
      // can reach the object whose permission was requested.
      Parcelable inputContentInfo = (Parcelable) contentInfo.unwrap();
      // The caller's bundle is copied rather than changed before the extra is added.
      if (opts == null) {
        opts = new Bundle();
      } else {
        opts = new Bundle(opts);
      }

      opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo);
    }

    // The clip has one item, the content URI, described by the IME's description.
    ClipData clip = new ClipData(contentInfo.getDescription(), new ClipData.Item(contentInfo.getContentUri()));
    // The compat builder picks the API 31 or the older path itself; both use the same clip and the input-method source.
    ContentInfoCompat.Builder builder = new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD);

    builder.setLinkUri(contentInfo.getLinkUri());
    builder.setExtras(opts);
    // Success is reported only when nothing is left unhandled.
    return ViewCompat.performReceiveContent(view, builder.build()) == null;
  }

  /**
   * This form always sets kind 18; flag is not used.
   */
  public SharedCallback(View wrapped, boolean flag) {
    this.kind = 18;
    // wrapped becomes captured, so this form fits the entry points that cast to View.
    this.captured = wrapped;
  }
}
