/*
 * Collects static helpers in one class. Most of them forward to StrUtil, DateUtil and WebUtil;
 * this class adds URL decoding and reading of the client address.
 */
package nets.sso.agent.v2020.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.util.DateUtil;
import nets.sso.agent.web.v2020.common.util.StrUtil;
import nets.sso.agent.web.v2020.common.util.WebUtil;

/**
 * @class이름: Utility
 * @설명: 공용 유틸리티
 */
public class Utility {

	public static final String EMPTY_STRING = "";

	public static boolean isNullOrEmpty(String value) {
		return StrUtil.isNullOrEmpty(value);
	}

	public static String replaceAll(String value, String target, String replacement) {
		return StrUtil.replaceAll(value, target, replacement);
	}

	public static String dateFormat(String pattern, Date date) {
		return DateUtil.format(pattern, date);
	}

	/**
	 * An empty name throws, and a request with no cookies gives defaultValue.
	 */
	public static String getCookieValue(Cookie[] cookies, String name, String defaultValue) throws AgentException {
		return WebUtil.getCookieValue(cookies, name, defaultValue);
	}

	/**
	 * Item order is kept, and an item without the key-value separator maps to an empty value.
	 */
	public static Map<String, String> toMap(String text, String itemSeparator, String keyValueSeparator) {
		return StrUtil.toMap(text, itemSeparator, keyValueSeparator);
	}

	/**
	 * URL-decodes the value; null gives an empty string.
	 */
	public static String decodeUrl(String value, String charset) throws AgentException {
		if (value == null)
			return EMPTY_STRING;
		try {
			return URLDecoder.decode(value, charset);
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			// An unknown charset or a malformed percent escape such as "%zz" becomes an
			// AgentException with code NotDefinedException.
			throw new AgentException(AgentExceptionCode.NotDefinedException, e);
		}
	}

	/**
	 * Returns the address the connection came from. Forwarding headers are not read, so behind a
	 * proxy this is the proxy's address.
	 */
	public static String getClientIP(HttpServletRequest request) {
		return request.getRemoteAddr();
	}
}
