// Stand-in for datatransport-cct's CctTransportBackend.HttpRequest: the URL, API key and batch of one upload.
package request;

public final class CallerInfo {
	public Object url;
	public Object apiKey;
	public Object payload;
}
