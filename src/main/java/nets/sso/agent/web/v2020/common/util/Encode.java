/*
 * URL-encodes text in a given charset and turns an unknown charset into an AgentException.
 */
package nets.sso.agent.web.v2020.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;

public class Encode {

	/**
	 * URL-encodes the value in the charset; null gives an empty string.
	 */
	public static String url(String value, String charset) throws AgentException {
		if (value == null)
			return "";
		try {
			// This is form encoding, so a space becomes '+', not %20.
			return URLEncoder.encode(value, charset);
		} catch (UnsupportedEncodingException e) {
			throw new AgentException(AgentExceptionCode.NotDefinedException, e);
		}
	}
}
