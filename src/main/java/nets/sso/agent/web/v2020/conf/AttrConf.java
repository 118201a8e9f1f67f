/*
 * Reads the attribute cookie's name and flags from the policy keys under a prefix; SSOSite passes
 * "CODE.attr.". SSOSite.setLoginCookies writes the cookie with these settings. setUserAttr reads
 * the cookie back, decrypts it with the session value as the key and merges the decoded pairs into
 * the caller's map.
 */
package nets.sso.agent.web.v2020.conf;

import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.v2020.common.crypto.CryptEncType;
import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.util.StrUtil;
import nets.sso.agent.web.v2020.common.util.WebUtil;

/**
 * The attribute cookie: "k=v,..." with URL-encoded values, TDES-encrypted under the session value.
 */
public class AttrConf {

	private final String name;

	private final boolean httpOnly;

	private final boolean secure;

	AttrConf(Properties policy, String prefix) {
		this.name = policy.getProperty(prefix + "name");
		// httpOnly defaults to true. secure defaults to false unless set to "true".
		this.httpOnly = Boolean.parseBoolean(policy.getProperty(prefix + "httpOnly", "true"));
		this.secure = Boolean.parseBoolean(policy.getProperty(prefix + "secure"));
	}

	public String getName() {
		return this.name;
	}

	public boolean getHttpOnly() {
		return this.httpOnly;
	}

	public boolean getSecure() {
		return this.secure;
	}

	public void setUserAttr(HttpServletRequest request, Map<String, String> userAttr, String sessionValue) throws AgentException {
		// Passes "" as the default cookie value, and an empty value leaves userAttr unchanged.
		setUserAttr(WebUtil.getCookieValue(request.getCookies(), this.name, ""), userAttr, sessionValue);
	}

	public void setUserAttr(String attribute, Map<String, String> userAttr, String sessionValue) throws AgentException {
		// An empty or null value adds nothing and raises no error.
		if (StrUtil.isNullOrEmpty(attribute))
			return;
		String text;
		try {
			text = SSOCrypt.getInstance().decrypt(CryptEncType.TDES, sessionValue, attribute);
		} catch (AgentException e) {
			throw new AgentException(AgentExceptionCode.CorruptedCookies, "The attribute cookie can't be read.");
		}
		// Splits at "," and "=" and URL-decodes only the values, so "uid=a%20b,dept=x" gives uid →
		// "a b" and dept → "x". Keys already in userAttr are overwritten.
		for (Map.Entry<String, String> entry : StrUtil.toMap(text, ",", "=").entrySet())
			userAttr.put(entry.getKey(), Utility.decodeUrl(entry.getValue(), "UTF-8"));
	}
}
