// Stand-in for datatransport-cct's LogResponse: the server's next-request wait read from the reply's JSON.
package events;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Reader;

public final class UploadResponse {
	public final long waitMillis;

	private UploadResponse(long waitMillis) {
		this.waitMillis = waitMillis;
	}

	public static UploadResponse parse(Reader reader) throws IOException {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		for (int n; (n = reader.read(buffer)) > 0; )
			text.append(buffer, 0, n);
		try {
			return new UploadResponse(new JSONObject(text.toString()).optLong("nextRequestWaitMillis", 0));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
