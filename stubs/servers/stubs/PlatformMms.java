// Stands in for the platform's SMS/MMS service, which carries out what an app asks SmsManager for (Robolectric's SmsManager only records it): MMS downloads from the carrier's MMSC, and the outcome reported through the app's pending intent.
package stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

import org.robolectric.shadows.ShadowSmsManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import static org.robolectric.Shadows.shadowOf;

public final class PlatformMms {
	private PlatformMms() {}

	/** Fetches the message from its MMSC into the app's content uri, then reports OK (or an I/O error). */
	public static void download(Context context, ShadowSmsManager.DownloadMultimediaMessageParams request) throws IOException {
		int result = Activity.RESULT_OK;
		try (InputStream in = new URL(request.getLocationUrl()).openStream();
			 OutputStream out = context.getContentResolver().openOutputStream(request.getContentUri())) {
			in.transferTo(out);
		} catch (FileNotFoundException e) {
			result = 5; // SmsManager.MMS_ERROR_IO_ERROR: the MMSC has no such message
		}
		// Only a missing message is reported here; any other I/O failure leaves by exception
		// without sending the pending intent, where the platform reports failures through it.
		report(context, request.getDownloadedIntent(), result);
	}

	/** The PDU an app handed over to send, read through its content uri. */
	public static byte[] read(Context context, Uri contentUri) throws IOException {
		try (InputStream in = context.getContentResolver().openInputStream(contentUri)) {
			return in.readAllBytes();
		}
	}

	/** Sends the app's pending intent with a result code, which its receiver reads as getResultCode(). */
	public static void report(Context context, PendingIntent intent, int result) {
		context.sendOrderedBroadcast(shadowOf(intent).getSavedIntent(), null, null, null, result, null, null);
	}
}
