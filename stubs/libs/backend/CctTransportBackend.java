// Stand-in for datatransport-cct's CctTransportBackend: the members the upload body reads (encoder, read timeout).
package backend;

import encoders.EncoderHolder;

public class CctTransportBackend {
	public EncoderHolder dataEncoder;
	public int readTimeout;
}
