/*
 * Parses and checks the SSO token taken from a cookie. initialize splits the token from its end,
 * decrypts the front part with the site's token configuration, and fills the fields. validate
 * calls initialize, then checks expiry, idle time, IP, optional device DNA, and the periodic
 * duplication check against the provider, moving the idle and duplication times to now when all
 * pass. update gives the fields to CompatibleToken, which writes the cookie back. Call validate
 * before update so that the moved times are the ones written.
 */
package nets.sso.agent.web.v2020.authcheck;

import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.util.DateUtil;
import nets.sso.agent.web.v2020.common.util.StrUtil;
import nets.sso.agent.web.v2020.common.webservice.AgentServiceProxy;
import nets.sso.agent.web.v2020.common.webservice.ReceiveResponse;
import nets.sso.agent.web.v2020.conf.SSOProvider;
import nets.sso.agent.web.v2020.conf.SSOSite;
import nets.sso.agent.web.v2020.conf.TokenConf;

/**
 * The user's token cookie: encrypted "ver=..,prv=..,idl=..,dup=..,sso=..,id=..,ip=..,session=..,acl=..[,pp=..]",
 * then the last 16 characters of the session value, the version and the length of the version.
 * Its times are held as UTC dates (see DateUtil).
 */
class AuthToken {

	/**
	 * The number of session characters kept in clear just before the version.
	 */
	private static final int SESSION_POST_LENGTH = 16;

	private final SSOProvider ssoProvider;

	private final SSOSite ssoSite;

	private final String cookiePath;

	private final String cookieDomain;

	private String userID;

	private String userIP;

	private String sessionPre;

	private String sessionPost;

	private String aclRole;

	private String personalPolicy;

	private Date whenIdl;

	private Date whenDup;

	private Date whenSSO;

	/**
	 * Set only when the provider reports a duplicate; empty otherwise.
	 */
	private String duplicationIP = "";

	private String duplicationTime = "";

	AuthToken(SSOProvider ssoProvider, SSOSite ssoSite, String cookiePath, String cookieDomain) {
		this.ssoProvider = ssoProvider;
		this.ssoSite = ssoSite;
		this.cookiePath = cookiePath;
		this.cookieDomain = cookieDomain;
	}

	/**
	 * Reads the token from its end: the last character is the length of the version.
	 */
	void initialize(String token) throws AgentException {
		if (StrUtil.isNullOrEmpty(token) || !Character.isDigit(token.charAt(token.length() - 1)))
			throw new AgentException(AgentExceptionCode.InvalidTokenFormat, "The token has no version.");
		int versionEnd = token.length() - 1;
		// Example: a token ending in 16 session characters, then "1.0", then "3" gives
		// versionStart = versionEnd - 3, and postStart 16 characters before that.
		int versionStart = versionEnd - Character.digit(token.charAt(versionEnd), 10);
		int postStart = versionStart - SESSION_POST_LENGTH;
		// postStart must leave at least one encrypted character, and a version-length digit of 0
		// is rejected.
		if (postStart <= 0 || versionStart == versionEnd)
			throw new AgentException(AgentExceptionCode.InvalidTokenFormat, "The token is too short.");

		TokenConf tokenConf = this.ssoSite.getTokenConfig();
		Map<String, String> values;
		try {
			// Only the part before the session tail is decrypted, and any decrypt failure is
			// reported as a format error without its cause.
			values = StrUtil.toMap(tokenConf.decrypt(token.substring(0, postStart)), ",", "=");
		} catch (AgentException e) {
			throw new AgentException(AgentExceptionCode.InvalidTokenFormat, "The token can't be decrypted.");
		}
		// The clear version must equal the ver value inside the encrypted part; a missing ver
		// gives null, which never matches.
		if (!token.substring(versionStart, versionEnd).equals(values.get("ver")))
			throw new AgentException(AgentExceptionCode.InvalidTokenFormat, "The token's version doesn't match.");

		this.userID = values.get("id");
		this.sessionPre = values.get("session");
		// The clear tail is stored apart from the decrypted session prefix, and getSessionValue
		// joins the two.
		this.sessionPost = token.substring(postStart, versionStart);
		if (StrUtil.isNullOrEmpty(this.userID) || StrUtil.isNullOrEmpty(this.sessionPre))
			throw new AgentException(AgentExceptionCode.NoExistUserIDSessionValue);
		this.userIP = values.get("ip");
		this.aclRole = values.get("acl");
		this.personalPolicy = values.get("pp");
		// Token times are read as UTC when the site's time setting is "UTC" (case ignored);
		// otherwise they are local and converted.
		boolean utc = tokenConf.getTime().equalsIgnoreCase("UTC");
		this.whenIdl = toUtcDate(values.get("idl"), utc);
		this.whenDup = toUtcDate(values.get("dup"), utc);
		this.whenSSO = toUtcDate(values.get("sso"), utc);
	}

	private static Date toUtcDate(String value, boolean utc) throws AgentException {
		Date date = DateUtil.parse(value);
		if (date == null)
			throw new AgentException(AgentExceptionCode.InvalidTokenFormat, "'" + value + "' is not a token time.");
		return utc ? date : DateUtil.getUtcDateFromLocalDate(date);
	}

	/**
	 * Applies the site's token rules; a valid token moves its idle time (and its duplication time when checked) to now.
	 */
	void validate(HttpServletRequest request, HttpServletResponse response, String token, String userIP) throws AgentException {
		initialize(token);
		TokenConf tokenConf = this.ssoSite.getTokenConfig();
		// now is a UTC date as well, so its comparisons with the token times use the same shift.
		long now = DateUtil.getUtcNow().getTime();

		// Example: with expireSeconds 3600, a token whose sso time is 61 minutes before now fails
		// here. The 1000L keeps the product in long.
		if (now > this.whenSSO.getTime() + tokenConf.getExpireSeconds() * 1000L)
			throw new AgentException(AgentExceptionCode.TokenExpired, "The token of '" + this.userID + "' has expired.");
		if (now > this.whenIdl.getTime() + tokenConf.getIdleSeconds() * 1000L)
			throw new AgentException(AgentExceptionCode.TokenIdleTimeout, "The token of '" + this.userID + "' was idle too long.");
		// The IP is compared only when the site asks for it, and a token with no ip then fails.
		if (tokenConf.getCheckIP() && !userIP.equals(this.userIP))
			throw new AgentException(AgentExceptionCode.MismatchIP, "'" + userIP + "' is not the token's IP '" + this.userIP + "'.");
		// Device DNA is verified only when both the provider and its agent configuration enable
		// it.
		if (this.ssoProvider.getDeviceDnaYn() && this.ssoProvider.getAgentConf().getDeviceDnaYn())
			DeviceDna.verifyDna(request, tokenConf, this.ssoSite.getPortType(), getSessionValue());

		// The provider is asked about duplicates only once dupCheckSeconds have passed since
		// whenDup; with 0 it is asked on every validation because the test is >=.
		if (now >= this.whenDup.getTime() + tokenConf.getDupCheckSeconds() * 1000L) {
			ReceiveResponse answer = new AgentServiceProxy(this.ssoProvider, this.ssoProvider.isValidateSecureChannel())
					.checkDuplication(this.userID, getSessionValue(), this.ssoSite.getCode());
			if ("true".equalsIgnoreCase(answer.getData("duplicated"))) {
				this.duplicationIP = answer.getData("dupIP");
				this.duplicationTime = answer.getData("dupTime");
				// On a duplicate, the IP and time are stored for the caller before the throw, and
				// neither time is moved.
				throw new AgentException(AgentExceptionCode.SessionDuplicationCheckedLastPriority,
						"'" + this.userID + "' logged on again from " + this.duplicationIP + ".");
			}
			this.whenDup = new Date(now);
		}
		// The idle time moves to now only after every check has passed, and update writes it back.
		this.whenIdl = new Date(now);
	}

	/**
	 * Rewrites the token cookie with the times moved by validate.
	 */
	void update(String scheme, HttpServletResponse response) throws AgentException {
		// The session goes over split as held, prefix and clear tail, so the token's layout can be
		// rebuilt.
		CompatibleToken.update(this, scheme, response, this.ssoSite.getTokenConfig(), this.cookiePath, this.cookieDomain, this.sessionPre, this.sessionPost);
	}

	String getUserID() {
		return this.userID;
	}

	String getUserIP() {
		return this.userIP;
	}

	String getSessionValue() {
		// Joins the decrypted prefix and the clear 16-character tail into the full session value.
		return this.sessionPre + this.sessionPost;
	}

	String getAclRole() {
		return this.aclRole;
	}

	String getPersonalPolicy() {
		return this.personalPolicy;
	}

	Date getWhenIdl() {
		return this.whenIdl;
	}

	Date getWhenDup() {
		return this.whenDup;
	}

	Date getWhenSSO() {
		return this.whenSSO;
	}

	String getDuplicationIP() {
		return this.duplicationIP;
	}

	String getDuplicationTime() {
		return this.duplicationTime;
	}
}
