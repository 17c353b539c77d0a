/*
 * Exposes save() to the web page. After the trust check and a check that name and data are
 * present, the work moves to the bridge's executor. There invokeSave decodes the Base64 payload
 * and writes it into cache/shared under the name's last segment. It then opens a share chooser
 * with a read grant on the fileprovider URI.
 */
package cloud.ixvoro.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.ActionRunnable;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;

import trust.PluginTrust;

/**
 * Hands a file from the page to the system: written to the cache and shared through this app's
 * fileprovider, so the user saves it or sends it on with the app of their choice.
 */
@CapacitorPlugin(name = "IxvoroFiles")
public class FilesPlugin extends Plugin {

    @PluginMethod
    public void save(PluginCall call) {
        // Nothing below runs unless PluginTrust.allows returns true.
        if (!PluginTrust.allows(this, call)) return;
        String name = call.getString("name");
        String data = call.getString("data");
        // Only absent values are refused here; empty strings pass on to invokeSave.
        if (name == null || data == null) {
            call.reject("name and data are required", "INVALID");
            return;
        }
        // Written and shared on the plugin thread, not the UI thread (ActionRunnable kind 2 runs invokeSave).
        getBridge().execute(new ActionRunnable(this, name, data, call, 2));
    }

    /** Writes the Base64 data under its name in cache/shared and offers it through the share sheet. */
    public static void invokeSave(FilesPlugin plugin, String name, String data, PluginCall call) {
        Context context = plugin.getContext();
        try {
            File dir = new File(context.getCacheDir(), "shared");
            // The return value is ignored, since the folder usually exists already; a failure to
            // create it surfaces when the file is opened.
            dir.mkdirs();
            // Only the last path segment is used, so a name cannot leave the shared folder.
            File file = new File(dir, new File(name).getName());
            // Decoded first: data refused as bad leaves an earlier file of this name as it was.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            // The authority must match the provider declared for this package, and the
            // cache/shared path must be one the provider exposes, or getUriForFile throws and the
            // call is rejected below.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            // The type comes from the extension, so "a.png" gives "image/png"; names the table
            // does not know fall back to application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            Intent send = new Intent(Intent.ACTION_SEND)
                .setType(type == null ? "application/octet-stream" : type)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            plugin.getActivity().startActivity(Intent.createChooser(send, file.getName()));
            // Resolves once the chooser has started, not when the user finishes sharing.
            call.resolve();
        } catch (Exception exception) {
            // Bad Base64, write errors and FileProvider errors all land here with the same
            // UNAVAILABLE code.
            call.reject("Cannot save the file", "UNAVAILABLE", exception);
        }
    }
}
