/*
 * Runs the single-sign-on check for one servlet request. The constructor finds the SSO provider
 * and site for the request's host name and reloads policy when a cookie reports a newer version.
 * Setup failures are stored as an error code instead of being thrown. checkLogon reads the token
 * from a cookie or the NSSO-TOKEN header and checks it at the configured level. It maps the result
 * to an AuthStatus and stores that on the request so later calls in the same request reuse it.
 * userID, sessionValue, userInfoCollection and errCode are shared state filled by the checks and
 * read by the getters, the JSON builder, requestArtifact and the redirect helpers.
 */
package nets.sso.agent.web.v2020.authcheck;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.v2020.authcheck.SPA;
import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.enums.AuthStatus;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.logging.SsoLogger;
import nets.sso.agent.web.v2020.common.util.DateUtil;
import nets.sso.agent.web.v2020.common.util.Encode;
import nets.sso.agent.web.v2020.common.util.Ref;
import nets.sso.agent.web.v2020.common.util.StrUtil;
import java.util.UUID;
import nets.sso.agent.web.v2020.common.util.WebUtil;
import nets.sso.agent.web.v2020.common.webservice.AgentServiceProxy;
import nets.sso.agent.web.v2020.common.webservice.ReceiveResponse;
import nets.sso.agent.web.v2020.conf.AgentConf;
import nets.sso.agent.web.v2020.conf.AppConf;
import nets.sso.agent.web.v2020.conf.SSOConfig;
import nets.sso.agent.web.v2020.conf.SSOProvider;
import nets.sso.agent.web.v2020.conf.SSOSite;

public class AuthCheck {
	/**
	 * Every AgentException raised during setup is caught here, so the constructor itself does not
	 * throw one; callers learn of the failure through getErrCode, or through checkLogon, which
	 * checks again for a null provider or site.
	 */
	public AuthCheck(HttpServletRequest request, HttpServletResponse response) {
		try {
			this.request = request;
			this.response = response;

			// Only set when absent, so a second AuthCheck built for the same request keeps the
			// UUID of the first.
			if (this.request.getAttribute("NSSO-HASH-CODE") == null) {
				this.request.setAttribute("NSSO-HASH-CODE", UUID.randomUUID().toString());
			}

			SsoLogger.setLoggingEnv(request);

			WebUtil.logHttpServletRequest(request);

			this.serverName = this.request.getServerName();

			// cookieDomain, userIP and thisUrl are Ref holders handed to setCurrentRequestInfo
			// below, so any value that call stores in them is what the getters and cookie calls
			// later read.
			this.cookiePath.set("/");
			try {
				// A NullPointerException during lookup is reported as FailedToCallSSOService; with
				// ssoProvider left null, checkLogon then returns SSOUnAvailable instead of
				// throwing.
				this.ssoProvider = SSOConfig.getInstance().getCurrentSSOProvider(this.serverName);
			} catch (NullPointerException ignore) {
				throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "No policy was received from the sso server. Please check the settings.");
			}
			if (this.ssoProvider == null)
				throw new AgentException(AgentExceptionCode.MissingSSOSite, "Can't find configuration of SSO-PROVIDER. Check FQDN '" + this.serverName + "'.");

			this.ssoSite = this.ssoProvider.getCurrentSSOSite(this.serverName);
			if (this.ssoSite == null)
				throw new AgentException(AgentExceptionCode.MissingSSOSite, "Can't find configuration of SSO-SITE. Check FQDN '" + this.serverName + "'.");

			// Runs before setCurrentRequestInfo, so the request info goes to the site object as it
			// stands after a possible reload.
			reloadPolicy();

			this.ssoSite.setCurrentRequestInfo(this.request, this.cookieDomain, this.cookiePath, this.userIP, this.thisUrl);

		} catch (AgentException e) {
			// If reloadPolicy threw, provider and site are already set, so checkLogon proceeds;
			// but because errCode is no longer NoException, doSsoFail returns SSOFail at once.
			this.errCode = e.getExceptionCode().getValue();
			SsoLogger.log(AgentConf.LogLevel.WARNING, getErrMsg(), request);
		}
	}

	private String serverName;

	private String userID = "";

	private String duplicationIP = "";

	private String duplicationTime = "";

	private String sessionValue = "";

	/**
	 * Sentinel for "not known"; only checkMedium assigns a real value, so it stays at this date
	 * for BASIC-level checks.
	 */
	private Date whenSso = new Date(Long.MIN_VALUE);

	private Ref<String> cookieDomain = new Ref<String>("");

	private Ref<String> cookiePath = new Ref<String>("");

	private Ref<String> userIP = new Ref<String>("");

	private Ref<String> thisUrl = new Ref<String>("");

	private Map<String, String> userInfoCollection = new HashMap<String, String>();

	private HttpServletRequest request;

	private HttpServletResponse response;

	/**
	 * Any value other than NoException makes doSsoFail return SSOFail without reading the AUTHERR
	 * cookie.
	 */
	private int errCode = AgentExceptionCode.NoException.getValue();

	private SSOSite ssoSite;

	private SSOProvider ssoProvider;

	public String getUserID() {
		return this.userID;
	}

	void setUserID(String userID) {
		this.userID = userID;
	}

	public String getDuplicationIP() {
		return this.duplicationIP;
	}

	public String getDuplicationTime() {
		return this.duplicationTime;
	}

	public String getSessionValue() {
		return this.sessionValue;
	}

	void setSessionValue(String sessionValue) {
		this.sessionValue = sessionValue;
	}

	public String getCookieDomain() {
		return this.cookieDomain.get();
	}

	public String getCookiePath() {
		return this.cookiePath.get();
	}

	public Date getWhenSso() {
		return this.whenSso;
	}

	public String getThisUrl() { return this.thisUrl.get(); }

	public Map<String, String> getUserInfoCollection() {
		return this.userInfoCollection;
	}

	public HttpServletRequest getRequest() {
		return this.request;
	}

	public HttpServletResponse getResponse() {
		return this.response;
	}

	public int getErrCode() {
		return this.errCode;
	}

	void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public String getErrMsg() { return getErrMsg(""); }

	/**
	 * Looks the text for errCode up in SSOConfig's resources, by the request's language when no
	 * code is given; falls back to the bare number when the config or a value is null, or to
	 * "code:message" when the lookup throws.
	 */
	public String getErrMsg(String languageCode) {
        String message = "";

        try {
            if (SSOConfig.getInstance() == null) {
                return String.valueOf(this.errCode);
            }

            if (StrUtil.isNullOrEmpty(languageCode))
                message = SSOConfig.getInstance().getResource(this.request, this.errCode);
            else
                message = SSOConfig.getInstance().getResource(languageCode, this.errCode);

        } catch (AgentException e) {
            message = this.errCode + ":" + e.getMessage();
        } catch (NullPointerException e) {
            message = String.valueOf(this.errCode);
        }

        return message;
    }

	public SSOSite getSsoSite() {
		return this.ssoSite;
	}

	void setSsoSite(SSOSite ssoSite) {
		this.ssoSite = ssoSite;
	}

	public SSOProvider getSsoProvider() {
		return this.ssoProvider;
	}

	void setSsoProvider(SSOProvider currentSSOProvider) {
		this.ssoProvider = currentSSOProvider;
	}

	/**
	 * Stores the URL that trySSO and getTrySSOUrl later send as returnURL, then runs the full
	 * check.
	 */
	public AuthStatus checkLogon(String thisUrl) throws AgentException {
		this.thisUrl.set(thisUrl);
		return checkLogon();
	}

	/**
	 * Wraps checkLogon as a JSON string, e.g. {"result": true,"authStatus":
	 * "SSOSuccess","errorCode": <errCode>,"userId": "u1","userAttribute": [{"key":"a",
	 * "value":"b"}]}; if checkLogon throws, status is still null, so the failure object carries
	 * only result false, errorCode and the escaped message.
	 */
	public String checkLogonJson() {
		StringBuilder sb = new StringBuilder();
		AuthStatus status = null;

		try {
			status = checkLogon();

			int i;
			sb.append("{");
			sb.append("\"result\": true,")
					.append("\"authStatus\": \"").append(status.name()).append("\",")
					.append("\"errorCode\": ").append(this.errCode).append(",");
			// User data is written only on success; other statuses write an empty errorMessage
			// even though errCode may hold a value.
			if (status == AuthStatus.SSOSuccess) {
				sb.append("\"userId\": \"").append(SPA.escapeJson(this.userID)).append("\",")
						.append("\"userAttribute\": [");
				// i counts written entries so a comma goes before every entry except the first.
				i = 0;
				Iterator<String> keys = this.userInfoCollection.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					if (i > 0)
						sb.append(",");
					sb.append("{\"key\":\"").append(SPA.escapeJson(key)).append("\", \"value\":\"").append(SPA.escapeJson(this.userInfoCollection.get(key))).append("\"}");
					i++;
				}
				sb.append("]");
			} else {
				sb.append("\"errorMessage\": \"\"");
			}
			sb.append("}");

		} catch (AgentException e) {
			this.errCode = e.getExceptionCode().getValue();
			sb.append("{").append("\"result\": false,");
			if (status != null)
				sb.append("\"authStatus\": \"").append(status.name()).append("\",");
			sb.append("\"errorCode\": ").append(this.errCode).append(",")
					.append("\"errorMessage\": \"").append(SPA.escapeJson(getErrMsg())).append("\"")
					.append("}");
		}

		return sb.toString();
	}

	public AuthStatus checkLogon() throws AgentException {
		long start = System.currentTimeMillis();
		AuthStatus status = AuthStatus.SSOFail;

		try {
			// A status already stored on the request means checkLogon ran earlier in this request
			Object checkLogonStatus = this.request.getAttribute("NSSO-AUTH-STATUS");
			// A cached SSOSuccess re-reads the token cookie through checkBasic, which also fills
			// this instance's user fields and attributes; a cached SSOFail re-runs doSsoFail; any
			// other cached status is returned as it is.
			if (checkLogonStatus != null) {
				status = (AuthStatus) checkLogonStatus;

				if (status == AuthStatus.SSOSuccess) {
					return checkBasic();
				}
				if (status == AuthStatus.SSOFail) {
					return doSsoFail();
				}
				return status;
			}

			// Asks caches not to store the Set-Cookie header of this response, since the checks
			// below may set per-user cookies.
			this.response.addHeader("Cache-Control", "no-cache=\"Set-Cookie\"");
			// Reached when the constructor failed; only a failed call to the SSO service becomes
			// SSOUnAvailable, and every other cause is thrown as MissingSSOSite.
			if (this.ssoProvider == null) {
				if (this.errCode == AgentExceptionCode.FailedToCallSSOService.getValue()) {
					status = AuthStatus.SSOUnAvailable;
					return status;
				}
				throw new AgentException(AgentExceptionCode.MissingSSOSite, "Can't find configuration of SSO-PROVIDER. Check FQDN '" + this.serverName + "'.");
			}
			if (this.ssoSite == null)
				throw new AgentException(AgentExceptionCode.MissingSSOSite, "Can't find configuration of SSO-SITE. Check FQDN '" + this.serverName + "'.");

			// An empty provider FQDN ends the check as SSOFail with NotSupportAccessDNSType set,
			// without throwing.
			if (StrUtil.isNullOrEmpty(this.ssoProvider.getFqdn())) {
				this.errCode = AgentExceptionCode.NotSupportAccessDNSType.getValue();
				status = AuthStatus.SSOFail;
				return status;
			}

			// BASIC only decodes the token cookie; any other level goes through checkMedium, which
			// validates the token, accepts a header token and runs the two-factor check.
			if (this.ssoSite.getAppConf().getAuthnLevel() == AppConf.AuthnLevel.BASIC) {
				status = checkBasic();
			} else
				status = checkMedium();

			// Post-processing per outcome: first access checks that the server is alive and looks
			// for the AUTHCHK cookie, failure reads the AUTHERR cookie, and success loads
			// attributes and writes the access log once per session.
			if (status == AuthStatus.SSOFirstAccess) {
				status = doSsoFirstAccess();
			} else if (status == AuthStatus.SSOFail) {
				status = doSsoFail();
			} else if (status == AuthStatus.SSOSuccess) {
				doSsoSuccess();
				doAccessLog();
            }
			return status;
		} finally {
			// Runs even when an exception escapes; status is then whatever was last assigned
			// (SSOFail by default), so a later call in the same request takes the cached-failure
			// branch.
			this.request.setAttribute("NSSO-AUTH-STATUS", status);
			long time = System.currentTimeMillis() - start;
			SsoLogger.log(AgentConf.LogLevel.DEBUG, String.format("[nsso-agent:checkLogon] took %d ms.", time), this.request);
		}
	}

	public void trySSO(String thisUrl) throws AgentException {
		this.thisUrl.set(thisUrl);
		trySSO();
	}

	/**
	 * Redirects the browser to "<provider SSO URL>?returnURL=<thisUrl encoded as
	 * UTF-8>&ssosite=<site code>", using the agent's redirect and frame-top settings; thisUrl is
	 * whatever was last set, or empty.
	 */
	public void trySSO() throws AgentException {
		String authCheckUrl = this.ssoSite.getProviderSsoUrl(this.request);
		authCheckUrl = String.format("%s?%s=%s&%s=%s", authCheckUrl, "returnURL", Encode.url(this.thisUrl.get(), "UTF-8"), "ssosite", this.ssoSite.getCode());
		WebUtil.submitNextUrl(this.request, this.response, authCheckUrl, this.ssoProvider.getAgentConf().getNavRedirectYn(), this.ssoProvider.getAgentConf().getFrameTopYn());
	}

	public String getTrySSOUrl(String thisUrl) throws AgentException {
		this.thisUrl.set(thisUrl);
		return getTrySSOUrl();
	}

	public String getTrySSOUrl() throws AgentException {
		String authCheckUrl = this.ssoSite.getProviderSsoUrl(this.request);
		authCheckUrl = String.format("%s?%s=%s&%s=%s", authCheckUrl, "returnURL", Encode.url(this.thisUrl.get(), "UTF-8"), "ssosite", this.ssoSite.getCode());
		return authCheckUrl;
	}

	public String getTrySSOScript(String thisUrl) throws AgentException {
		this.thisUrl.set(thisUrl);
		return getTrySSOScript();
	}

	/**
	 * Returns the redirect script only when no status is recorded yet or the recorded status is
	 * SSOFirstAccess; any other recorded status gives an empty string.
	 */
	public String getTrySSOScript() throws AgentException {
		Object checkLogonStatus = this.request.getAttribute("NSSO-AUTH-STATUS");
		if (checkLogonStatus != null) {
			AuthStatus status = (AuthStatus) checkLogonStatus;
			if (status != AuthStatus.SSOFirstAccess)
				return "";
		}
		return "<script type=\"text/javascript\">location.href=\"" + getTrySSOUrl() + "\";</script>";
	}

	/**
	 * An empty map gives "", while a name missing from a filled map gives null from the HashMap.
	 */
	public String getUserInfo(String infoName) throws AgentException {
		if (this.userInfoCollection == null || this.userInfoCollection.size() <= 0)
			return "";
		try {
			return this.userInfoCollection.get(infoName);
		} catch (Exception e) {
			e.printStackTrace();
			throw new AgentException(AgentExceptionCode.NoSupplyUserInfoName, "There is no user-info named'" + infoName + "' at this site.");
		}
	}

	/**
	 * Returns SSOUnAvailable when the server is down; a non-empty AUTHCHK cookie turns the result
	 * into the doSsoFail outcome; otherwise the caller still sees SSOFirstAccess and can redirect
	 * with trySSO.
	 */
	private AuthStatus doSsoFirstAccess() throws AgentException {
		AuthStatus status = checkSsoAlive();
		if (status.equals(AuthStatus.SSOUnAvailable))
			return status;
		String naCookie = WebUtil.getCookieValue(this.request.getCookies(), "AUTHCHK", "");
		if (StrUtil.isNotEmpty(naCookie))
			return doSsoFail();
		return AuthStatus.SSOFirstAccess;
	}

	/**
	 * The AUTHERR cookie is deleted before it is parsed, so its code is acted on once; e.g. a
	 * value equal to UserAccessDenied yields SSOAccessDenied, while a non-numeric value leaves
	 * errCode unchanged and yields SSOFail.
	 */
	private AuthStatus doSsoFail() throws AgentException {
		if (this.errCode != AgentExceptionCode.NoException.getValue())
			return AuthStatus.SSOFail;
		String errCookie = WebUtil.getCookieValue(this.request.getCookies(), "AUTHERR", "");
		if (StrUtil.isNullOrEmpty(errCookie)) {
			this.errCode = AgentExceptionCode.NoException.getValue();
			return AuthStatus.SSOFail;
		}
		try {
			WebUtil.deleteCookie(this.response, "AUTHERR", this.cookiePath.get(), this.cookieDomain.get());
			this.errCode = Integer.parseInt(errCookie);
			if (this.errCode == AgentExceptionCode.UserAccessDenied.getValue())
				return AuthStatus.SSOAccessDenied;
		} catch (NumberFormatException ignore) {}
		return AuthStatus.SSOFail;
	}

	private void doSsoSuccess() throws AgentException {
		this.ssoSite.getAttrConfig().setUserAttr(this.request, this.userInfoCollection, this.sessionValue);
	}

	/**
	 * An ACSLOG cookie equal to the current session value means this session was already logged; a
	 * failed logConnect is only logged, and the cookie is set anyway, scoped to the site FQDN
	 * rather than cookieDomain.
	 */
	private void doAccessLog() throws AgentException {
		String logStatus = WebUtil.getCookieValue(this.request.getCookies(), "ACSLOG", "");
		if (logStatus.equalsIgnoreCase(this.sessionValue))
			return;
		String token = WebUtil.getCookieValue(this.request.getCookies(), this.ssoSite.getTokenConfig().getName(), "");
		try {
			new AgentServiceProxy(this.ssoProvider).logConnect(token, this.ssoSite.getCode());
		} catch (AgentException e) {
			SsoLogger.log(AgentConf.LogLevel.ERROR, "Fail to call log-ssoSiteConnect. [Caused]" + e.getMessage(), this.request);
		}
		WebUtil.setCookie(this.ssoProvider.getAgentConf().getScheme(this.request), this.response, "ACSLOG", this.sessionValue, this.cookiePath.get(), this.ssoSite.getFqdn(), this.ssoSite.getTokenConfig().getHttpOnly(), this.ssoSite.getTokenConfig().getSecure());
	}

	/**
	 * Any exception counts as "not alive"; SSOFirstAccess is returned simply as the "alive" marker
	 * that doSsoFirstAccess tests against.
	 */
	private AuthStatus checkSsoAlive() {
		boolean bLive = false;
		try {
			bLive = new AgentServiceProxy(this.ssoProvider, this.ssoProvider.getAgentConf().getValidateCertYn()).checkLive();
		} catch (Exception ignore) {}
		if (!bLive)
			return AuthStatus.SSOUnAvailable;
		return AuthStatus.SSOFirstAccess;
	}

	/**
	 * Decodes the token with initialize only, without server-side validation or a whenSso value,
	 * and reports success as soon as a token cookie is present and decodes.
	 */
	private AuthStatus checkBasic() throws AgentException {
		String tokenString = WebUtil.getCookieValue(this.request.getCookies(), this.ssoSite.getTokenConfig().getName(), "");
		if (StrUtil.isNullOrEmpty(tokenString))
			return AuthStatus.SSOFirstAccess;
		AuthToken token = new AuthToken(this.ssoProvider, this.ssoSite, this.cookiePath.toString(), this.cookieDomain.toString());
		token.initialize(tokenString);
		this.sessionValue = token.getSessionValue();
		this.userID = token.getUserID();
		doSsoSuccess();
		return AuthStatus.SSOSuccess;
	}

	/**
	 * The cookie takes precedence: the NSSO-TOKEN header is used only when the cookie is empty,
	 * and then goes through the server exchange in logonTokenHeader.
	 */
	private AuthStatus checkMedium() throws AgentException {
		String tokenCookie = WebUtil.getCookieValue(this.request.getCookies(), this.ssoSite.getTokenConfig().getName(), "");
		String tokenHeader = this.request.getHeader("NSSO-TOKEN");
		if (StrUtil.isNullOrEmpty(tokenCookie) && StrUtil.isNullOrEmpty(tokenHeader))
			return AuthStatus.SSOFirstAccess;
		if (StrUtil.isNullOrEmpty(tokenCookie) && StrUtil.isNotEmpty(tokenHeader))
			return logonTokenHeader(tokenHeader);
		AuthToken token = new AuthToken(this.ssoProvider, this.ssoSite, this.cookiePath.toString(), this.cookieDomain.toString());
		AuthStatus status = AuthStatus.SSOSuccess;
		try {
			token.validate(this.request, this.response, tokenCookie, this.userIP.toString());
			this.userID = token.getUserID();
			this.sessionValue = token.getSessionValue();
			this.whenSso = token.getWhenSSO();
			// Rewrites the token cookie only after validation succeeded; it happens before the
			// two-factor check, so the cookie is refreshed even if that check then fails.
			token.update(this.ssoProvider.getAgentConf().getScheme(this.request), this.response);
		} catch (AgentException aex) {
			this.errCode = aex.getExceptionCode().getValue();
			if (this.errCode == AgentExceptionCode.UserAccessDenied.getValue()) {
				status = AuthStatus.SSOAccessDenied;
			} else if (this.errCode == AgentExceptionCode.FailedToCallSSOService.getValue()) {
				status = AuthStatus.SSOUnAvailable;
			} else {
				status = AuthStatus.SSOFail;
			}
			// For a duplicate session, the other session's IP and its UTC time are exposed, the
			// time converted to local time as a 14-digit yyyyMMddHHmmss string.
			if (this.errCode == AgentExceptionCode.SessionDuplicationCheckedLastPriority.getValue()) {
				this.duplicationIP = token.getDuplicationIP();
				Date localTime = DateUtil.getLocalDateFromUtcString(token.getDuplicationTime());
				this.duplicationTime = DateUtil.format("yyyyMMddHHmmss", localTime);
			}
			SsoLogger.log(AgentConf.LogLevel.ERROR, aex.getMessage(), this.request);
			return status;
		}
		// A two-factor failure turns the result into SSOFail, but userID and sessionValue stay
		// filled from the valid token.
		try {
			TFACheck tfaCheck = new TFACheck(this.ssoProvider, this.ssoSite, token, this.request);
			tfaCheck.validate();
		} catch (AgentException e) {
			this.errCode = e.getExceptionCode().getValue();
			status = AuthStatus.SSOFail;
		}
		return status;
	}

	public boolean logon(boolean redirect) throws AgentException {
		return AuthnProcessor.logon(this, redirect);
	}

	public void logoff() throws AgentException {
		AuthnProcessor.logoff(this);
	}

	/**
	 * Exchanges a device header token for a logon at the server; a non-"true" status sets errCode
	 * from the response's errorCode and returns SSOFail.
	 */
	private AuthStatus logonTokenHeader(String tokenHeader) throws AgentException {
		AgentServiceProxy service = new AgentServiceProxy(this.ssoProvider, this.ssoProvider.isValidateSecureChannel());
		ReceiveResponse receiveResponse = service.logonWebApplicationUsingDeviceHeader(tokenHeader, this.ssoSite.getCode());
		if (!receiveResponse.getData("status").equalsIgnoreCase("true")) {
			this.errCode = Integer.parseInt(receiveResponse.getData("errorCode"));
			return AuthStatus.SSOFail;
		}
		String tokenString = receiveResponse.getData("authToken");
		String attributeString = receiveResponse.getData("attribute");
		String domainAddCookie = receiveResponse.getData("domainAddCookie");
		String tfaCookie = receiveResponse.getData("tfaCookie");
		Ref<String> mainToken = new Ref<String>("");
		Ref<String> mainAttr = new Ref<String>("");
		// After this call, mainToken and mainAttr are read, so the token and attributes used below
		// are the ones setLoginCookies stored in those holders.
		this.ssoSite.setLoginCookies(this.request, this.response, this.cookiePath.get(), this.cookieDomain.get(),
				tokenString, attributeString, domainAddCookie, tfaCookie, mainToken, mainAttr);
		AuthToken authToken = new AuthToken(this.ssoProvider, this.ssoSite, this.cookiePath.toString(), this.cookieDomain.toString());
		authToken.initialize(mainToken.get());
		this.sessionValue = authToken.getSessionValue();
		this.userID = authToken.getUserID();
		this.ssoSite.getAttrConfig().setUserAttr(mainAttr.get(), this.userInfoCollection, this.sessionValue);
		// Device DNA is issued only when both the provider and the agent configuration enable it.
		if (this.ssoProvider.getDeviceDnaYn() && this.ssoProvider.getAgentConf().getDeviceDnaYn())
			DeviceDna.issueDna(this.request, this.response, this.ssoSite,
					this.ssoProvider.getAgentConf().getScheme(this.request), this.sessionValue);
		return AuthStatus.SSOSuccess;
	}

	/**
	 * Sends the current userID and sessionValue, so it needs a successful checkLogon first; before
	 * that, both are empty strings.
	 */
	public ReceiveResponse requestArtifact(String targetID, String artifactParam) throws AgentException {
		return new AgentServiceProxy(this.ssoProvider, this.ssoProvider.isValidateSecureChannel())
				.requestArtifact(this.userID, this.sessionValue, artifactParam, this.ssoSite.getCode(), targetID);
	}

	/**
	 * The policy version comes from the provider's config cookie, read as "0" when absent; e.g.
	 * cookie "5" against a loaded version 4 reloads SSOConfig and resolves provider and site
	 * again, while an equal or lower version changes nothing.
	 */
	private void reloadPolicy() throws AgentException {
		String cookieValue = WebUtil.getCookieValue(this.request.getCookies(), this.ssoProvider.getConfigCookie(), "0");
		if (StrUtil.isNullOrEmpty(cookieValue))
			return;
		// A non-numeric cookie throws InvalidSSOPolicyVerFormat, which the constructor turns into
		// errCode.
		if (!StrUtil.isParseInt(cookieValue))
			throw new AgentException(AgentExceptionCode.InvalidSSOPolicyVerFormat, "'" + cookieValue + "' is invalid policy version format.");
		int iVersion = Integer.parseInt(cookieValue);
		if (iVersion > this.ssoProvider.getPolicyVer()) {
			SSOConfig.getInstance().reLoad();
			this.ssoProvider = SSOConfig.getInstance().getCurrentSSOProvider(this.serverName);
			this.ssoSite = this.ssoProvider.getCurrentSSOSite(this.serverName);
		}
	}

	/**
	 * The liveness result is discarded; encryption always uses the provider's crypto type and key.
	 * decryptREST below follows the same pattern.
	 */
	public String encryptREST(String value) throws AgentException {
		checkSsoAlive();
		return SSOCrypt.getInstance().encrypt(this.ssoProvider.getCryptoType(),
				this.ssoProvider.getCryptoKey(), value);
	}

	public String decryptREST(String value) throws AgentException {
		checkSsoAlive();
		return SSOCrypt.getInstance().decrypt(this.ssoProvider.getCryptoType(),
				this.ssoProvider.getCryptoKey(), value);
	}

}
