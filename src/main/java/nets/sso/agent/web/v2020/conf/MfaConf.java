/*
 * Reads the MFA switch ("mfa.enable", false unless "true") and the MFA cookie name (empty by
 * default) used by SSOSite.setLoginCookies.
 */
package nets.sso.agent.web.v2020.conf;

import java.util.Properties;

public class MfaConf {

	private final boolean enable;

	private final String cookieName;

	MfaConf(Properties policy) {
		this.enable = Boolean.parseBoolean(policy.getProperty("mfa.enable"));
		this.cookieName = policy.getProperty("mfa.cookieName", "");
	}

	public boolean getEnable() {
		return this.enable;
	}

	public String getCookieName() {
		return this.cookieName;
	}
}
