// Stand-in for firebase-encoders-json's JsonDataEncoderBuilder configuration (registered encoders, fallback, null handling).
package json;

import java.util.Map;

public final class EncoderConfig {
	public Map<Class<?>, Object> objectEncoders;
	public Map<Class<?>, Object> valueEncoders;
	public Object fallbackEncoder;
	public boolean ignoreNullValues;
}
