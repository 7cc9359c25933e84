package common.util.text.strings;

public class StringAppender {

	/** first + separator + last. */
	public static String join(String first, String separator, String last) {
		return first + separator + last;
	}
}
