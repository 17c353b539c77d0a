// Stands in for emoji2's FontRequestEmojiCompatConfig.FontRequestMetadataLoader (restricted: context, font-provider helper, lock, load callback, retrieveFontInfo, cleanUp), which DispatchRunnable kind 2 runs.
package androidx.emoji2.text;

import android.content.Context;

import androidx.core.provider.FontsContractCompat.FontInfo;
import androidx.emoji2.text.FontRequestEmojiCompatConfig.FontProviderHelper;

import app.support.NotificationUtils;

public final class FontRequestMetadataLoaderStandIn {
    public Context context;
    public FontProviderHelper fontProviderHelper;
    public final Object lock = new Object();
    public NotificationUtils callback;

    public FontInfo retrieveFontInfo() {
        return null;
    }

    public void cleanUp() {
    }
}
