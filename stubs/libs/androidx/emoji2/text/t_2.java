// Stands in for emoji2's FontRequestEmojiCompatConfig.FontRequestMetadataLoader (restricted: context, font-provider helper, lock, load callback, retrieveFontInfo, cleanUp), which DispatchRunnable kind 2 runs.
package androidx.emoji2.text;

import android.content.Context;

import app.support.NotificationUtils;

import emoji.FontRequestConfig;

import fonts.FontInfo;

public final class t_2 {
    public Context a;
    public FontRequestConfig c;
    public final Object d = new Object();
    public NotificationUtils h;

    public FontInfo c() {
        return null;
    }

    public void b() {
    }
}
