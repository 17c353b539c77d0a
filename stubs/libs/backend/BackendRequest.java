// Stand-in for datatransport-cct's CctTransportBackend.HttpRequest: the URL, API key and batch of one upload.
package backend;

public final class BackendRequest {
	public Object url;
	public Object apiKey;
	public Object payload;
}
