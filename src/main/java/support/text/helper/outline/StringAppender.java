package support.text.helper.outline;

public class StringAppender {

	public static String concat(String first, String second) {
		return first + second;
	}

	public static StringBuilder startBuilder(String text) {
		return new StringBuilder(text);
	}
}
