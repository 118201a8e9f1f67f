/*
 * Describes one site, built by SSOProvider.load from the "CODE.*" policy keys, with a TokenConf
 * under "CODE.token." and an AttrConf under "CODE.attr.". Keeps its provider for the agent
 * settings, MFA and URLs. setCurrentRequestInfo fills the caller's Ref holders for a request.
 * setLoginCookies writes the logon cookies to the response and returns the token and attribute
 * values through Refs.
 */
package nets.sso.agent.web.v2020.conf;

import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.web.v2020.common.enums.PortType;
import nets.sso.agent.web.v2020.common.enums.WebApplicationAuthnType;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.util.Ref;
import nets.sso.agent.web.v2020.common.util.StrUtil;
import nets.sso.agent.web.v2020.common.util.WebUtil;

/**
 * A web site joined to the provider, as its policy describes it (keys "CODE.*").
 */
public class SSOSite {

	private final SSOProvider provider;

	private final String code;

	private final String fqdn;

	private final String domainFqdn;

	private final String url;

	private final String loginUrl;

	private final WebApplicationAuthnType authnType;

	private final AppConf appConf;

	private final PortType portType;

	private final PortType domainPortType;

	private final TokenConf tokenConfig;

	private final AttrConf attrConfig;

	SSOSite(SSOProvider provider, Properties policy, String code) {
		String prefix = code + ".";
		this.provider = provider;
		this.code = code;
		// No default. This is the value getCurrentSSOSite compares with the server name.
		this.fqdn = policy.getProperty(prefix + "fqdn");
		// Defaults to "". Used as the cookie domain in setCurrentRequestInfo and for the extra
		// domain cookies.
		this.domainFqdn = policy.getProperty(prefix + "domainFqdn", "");
		this.url = policy.getProperty(prefix + "url");
		this.loginUrl = policy.getProperty(prefix + "loginUrl", "");
		this.authnType = WebApplicationAuthnType.get(policy.getProperty(prefix + "authnType"));
		// Defaults to BASIC. valueOf is case-sensitive, so "medium" throws
		// IllegalArgumentException and the whole policy load fails.
		this.appConf = new AppConf(AppConf.AuthnLevel.valueOf(policy.getProperty(prefix + "authnLevel", "BASIC")));
		// HTTP is passed as the fallback when the key is absent; the same holds for
		// domainPortType.
		this.portType = PortType.get(policy.getProperty(prefix + "portType"), PortType.HTTP);
		this.domainPortType = PortType.get(policy.getProperty(prefix + "domainPortType"), PortType.HTTP);
		this.tokenConfig = new TokenConf(policy, prefix + "token.");
		this.attrConfig = new AttrConf(policy, prefix + "attr.");
	}

	/**
	 * Fills the request's cookie domain (from the policy), client IP and, when it is still empty, this URL.
	 */
	public void setCurrentRequestInfo(HttpServletRequest request, Ref<String> cookieDomain, Ref<String> cookiePath, Ref<String> userIP, Ref<String> thisUrl) {
		// Always overwrites the cookie domain with the policy value. cookiePath is left unchanged.
		cookieDomain.set(this.domainFqdn);
		userIP.set(Utility.getClientIP(request));
		// A URL the caller already set is kept. Otherwise the request URL is used, with "?id=7"
		// appended when the query string is "id=7".
		if (StrUtil.isNullOrEmpty(thisUrl.get())) {
			StringBuffer requestUrl = request.getRequestURL();
			if (request.getQueryString() != null)
				requestUrl.append("?").append(request.getQueryString());
			thisUrl.set(requestUrl.toString());
		}
	}

	/**
	 * Sets the logon cookies from the server's answer: token, attribute, the domain cookies "name=value,..." and MFA.
	 */
	public void setLoginCookies(HttpServletRequest request, HttpServletResponse response, String cookiePath, String cookieDomain,
			String tokenString, String attributeString, String domainAddCookie, String tfaCookie, Ref<String> mainToken, Ref<String> mainAttr) throws AgentException {
		// The scheme comes from the request through AgentConf and is passed with every cookie
		// below.
		String scheme = this.provider.getAgentConf().getScheme(request);
		// Token and attribute cookies use their own names and flags with the caller's path and
		// domain.
		WebUtil.setCookie(scheme, response, this.tokenConfig.getName(), tokenString, cookiePath, cookieDomain, this.tokenConfig.getHttpOnly(), this.tokenConfig.getSecure());
		WebUtil.setCookie(scheme, response, this.attrConfig.getName(), attributeString, cookiePath, cookieDomain, this.attrConfig.getHttpOnly(), this.attrConfig.getSecure());
		// Splits "name=value,..." pairs, e.g. "a=1,b=2" sets cookies a and b. These use domainFqdn
		// instead of cookieDomain, with the token cookie's flags.
		for (Map.Entry<String, String> cookie : StrUtil.toMap(domainAddCookie, ",", "=").entrySet())
			WebUtil.setCookie(scheme, response, cookie.getKey(), cookie.getValue(), cookiePath, this.domainFqdn, this.tokenConfig.getHttpOnly(), this.tokenConfig.getSecure());
		// Written only when the policy enables MFA and a value was given, under the MFA cookie
		// name with the token cookie's flags.
		if (this.provider.getMfa().getEnable() && StrUtil.isNotEmpty(tfaCookie))
			WebUtil.setCookie(scheme, response, this.provider.getMfa().getCookieName(), tfaCookie, cookiePath, cookieDomain, this.tokenConfig.getHttpOnly(), this.tokenConfig.getSecure());
		// The Ref holders receive the token and attribute strings only after all cookies were set.
		mainToken.set(tokenString);
		mainAttr.set(attributeString);
	}

	public String getProviderSsoUrl(HttpServletRequest request) {
		return this.provider.getSsoUrl();
	}

	public String getLogonUrl(HttpServletRequest request) {
		return this.provider.getLogonUrl();
	}

	public String getCode() {
		return this.code;
	}

	public String getFqdn() {
		return this.fqdn;
	}

	public String getDomainFqdn() {
		return this.domainFqdn;
	}

	public String getUrl() {
		return this.url;
	}

	public String getLoginUrl() {
		return this.loginUrl;
	}

	public WebApplicationAuthnType getAuthnType() {
		return this.authnType;
	}

	public AppConf getAppConf() {
		return this.appConf;
	}

	public PortType getPortType() {
		return this.portType;
	}

	public PortType getDomainPortType() {
		return this.domainPortType;
	}

	public TokenConf getTokenConfig() {
		return this.tokenConfig;
	}

	public AttrConf getAttrConfig() {
		return this.attrConfig;
	}
}
