// Stands in for the R8/Kotlin string-concatenation helper the library roles call (a + b).
package text;

public final class Strings {
	public static String concat(String a, String b) {
		return a + b;
	}
}
