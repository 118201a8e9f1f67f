package nets.sso.agent.web.v2020.common.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class StrUtil {

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNotEmpty(String value) {
		return !isNullOrEmpty(value);
	}

	public static boolean isParseInt(String value) {
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Splits "k=v,k2=v2" into a map in order; an item without the separator is kept with an empty value.
	 */
	public static Map<String, String> toMap(String text, String itemSeparator, String keyValueSeparator) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (isNullOrEmpty(text))
			return map;
		for (String item : text.split(Pattern.quote(itemSeparator))) {
			if (item.length() == 0)
				continue;
			int index = item.indexOf(keyValueSeparator);
			if (index < 0)
				map.put(item, "");
			else
				map.put(item.substring(0, index), item.substring(index + keyValueSeparator.length()));
		}
		return map;
	}

	/**
	 * Replaces every occurrence of the plain text target; null gives an empty string.
	 */
	public static String replaceAll(String value, String target, String replacement) {
		if (value == null)
			return "";
		return value.replace(target, replacement);
	}
}
