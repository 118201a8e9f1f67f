package nets.sso.agent.web.v2020.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A "UTC date" here is a Date whose local fields show the UTC time, so format gives UTC text.
 */
public class DateUtil {

	public static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static Date getUtcNow() {
		return getUtcDateFromLocalDate(new Date());
	}

	public static Date getLocalDateFromUtcDate(Date utcDate) {
		long time = utcDate.getTime();
		return new Date(time + TimeZone.getDefault().getOffset(time));
	}

	public static Date getUtcDateFromLocalDate(Date localDate) {
		long time = localDate.getTime();
		return new Date(time - TimeZone.getDefault().getOffset(time));
	}

	/**
	 * Reads "yyyyMMddHHmmss" text; null when the text is not such a time.
	 */
	public static Date parse(String value) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			format.setLenient(false);
			return format.parse(value);
		} catch (ParseException | NullPointerException e) {
			return null;
		}
	}

	public static Date getLocalDateFromUtcString(String utcValue) {
		Date utcDate = parse(utcValue);
		return utcDate == null ? null : getLocalDateFromUtcDate(utcDate);
	}
}
