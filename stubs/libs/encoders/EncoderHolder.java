// Stand-in for firebase-encoders' DataEncoder holder of the CCT backend: its JSON encoder configuration.
package encoders;

public final class EncoderHolder {
	public Object config;
}
