// Stand-in for datatransport-cct's CctTransportBackend.HttpResponse (status, redirect URL, next wait), which no public API has here.
package backend;

import java.net.URL;

public final class BackendResponse {
	public final int code;
	public final URL redirectUrl;
	public final long nextRequestMillis;

	public BackendResponse(int code, URL redirectUrl, long nextRequestMillis) {
		this.code = code;
		this.redirectUrl = redirectUrl;
		this.nextRequestMillis = nextRequestMillis;
	}
}
