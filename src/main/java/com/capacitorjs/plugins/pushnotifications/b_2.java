package com.capacitorjs.plugins.pushnotifications;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.webkit.PermissionRequest;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import cloud.ixvoro.mobile.wallet.WalletPlugin;

/** Shared implementation of several callbacks; {@link #b} selects the body that runs. */
public final class b_2 implements Runnable, OnApplyWindowInsetsListener, SupportSQLiteOpenHelper.Factory, InputConnectionCompat.OnCommitContentListener {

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

  /** Kind 13: tells the wallet plugin that imports were queued (ImportQueue's listener). */
  @Override
  public void run() {
    WalletPlugin.dispatchImports((WalletPlugin) c);
  }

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
  public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
    View p = (View) c;
    WindowInsetsCompat windowInsets2 = ViewCompat.getRootWindowInsets(p);

    if (windowInsets2 != null) {
      windowInsets2.isVisible(8);
      v.onApplyWindowInsets(windowInsets.toWindowInsets());
    }
    return windowInsets;
  }

  @Override
  public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
    Context v = (Context) c;
    String name = configuration.name;
    SupportSQLiteOpenHelper.Callback callback = configuration.callback;
    // Null and empty names are both rejected before any helper is built.
    if (name == null || name.length() == 0)
      throw new IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.");
    return new FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder(v).name(name).callback(callback)
        .noBackupDirectory(true).allowDataLossOnRecovery(true).build());
  }

  // Hands content committed by the IME to the view's receive-content path.
  @Override
  public boolean onCommitContent(InputContentInfoCompat inputConnection, int flags, Bundle opts) {
    View p = (View) this.c;
    // With bit 1 of flags set on API 25 and above, permission is requested first; if that throws,
    // the content is refused by returning false.
    if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
      try {
        inputConnection.requestPermission();
      } catch (Exception permissionError) {
        Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", permissionError);
        return false;
      }

      Parcelable inputContentInfo = (Parcelable) inputConnection.unwrap();
      // The caller's bundle is copied rather than changed before the extra is added.
      if (opts == null) {
        opts = new Bundle();
      } else {
        opts = new Bundle(opts);
      }

      opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo);
    }

    InputContentInfoCompat payload = inputConnection;
    ClipData clip = new ClipData(payload.getDescription(), new ClipData.Item(payload.getContentUri()));
    // The compat builder picks the API 31 or the older path itself; both use the same clip and source 2.
    ContentInfoCompat.Builder builder = new ContentInfoCompat.Builder(clip, 2);

    builder.setLinkUri(payload.getLinkUri());
    builder.setExtras(opts);
    // Success is reported only when nothing is left unhandled.
    return ViewCompat.performReceiveContent(p, builder.build()) == null;
  }

  /**
   * This form always sets kind 18; flag is not used.
   */
  public b_2(View wrapped, boolean flag) {
    this.b = 18;
    this.c = wrapped;
  }
}
