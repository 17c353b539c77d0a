// Stand-in for firebase-encoders-json's JsonValueObjectEncoderContext: writes a value to the writer (here as its string form).
package json;

import encoding.EncodeFailure;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public final class JsonEncoder {
	public final Writer writer;

	public JsonEncoder(Writer writer, Map<Class<?>, Object> objectEncoders, Map<Class<?>, Object> valueEncoders,
			Object fallbackEncoder, boolean ignoreNullValues) {
		this.writer = writer;
	}

	public JsonEncoder write(Object value) throws EncodeFailure, IOException {
		if (value == null)
			throw new EncodeFailure("nothing to encode");
		writer.write(String.valueOf(value));
		return this;
	}

	public void finish() throws IOException {
		writer.flush();
	}
}
