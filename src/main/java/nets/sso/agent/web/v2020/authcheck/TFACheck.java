/*
 * Checks that a request holding an auth token has passed the second factor, when MFA is enabled.
 * validate reads the MFA cookie named in the provider config. It compares that cookie with a
 * SHA256 digest computed from the token's user id and a value derived from its session value.
 */
package nets.sso.agent.web.v2020.authcheck;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.v2020.common.crypto.CryptEncType;
import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.web.v2020.conf.SSOProvider;
import nets.sso.agent.web.v2020.conf.SSOSite;

class TFACheck {

    AuthToken authToken;
    HttpServletRequest request;
    SSOProvider ssoProvider;
    SSOSite ssoSite;

    protected TFACheck(SSOProvider ssoProvider, SSOSite site, AuthToken authToken, HttpServletRequest request) {
        this.authToken = authToken;
        this.request = request;
        this.ssoProvider = ssoProvider;
        this.ssoSite = site;
    }

    protected void validate() throws AgentException {

        // With MFA disabled, no check is made and validate returns normally.
        if (!this.ssoProvider.getMfa().getEnable())
            return;

        String cookie = "";
        try {
            // A lookup error becomes tfaNotExistCookie. An absent cookie gives the empty default,
            // which then fails the comparison below with tfaFailedValidate.
            cookie = Utility.getCookieValue(
                    this.request.getCookies(),
                    this.ssoProvider.getMfa().getCookieName(),
                    Utility.EMPTY_STRING);
        } catch (AgentException e) {
            throw new AgentException(AgentExceptionCode.tfaNotExistCookie);
        }

        String computed = "";
        SSOCrypt ssoCrypt = SSOCrypt.getInstance();

        try {
            computed = ssoCrypt.encrypt(
                    CryptEncType.SHA256,
                    authToken.getUserID(),
                    ssoCrypt.getDefaultConfigValue(true, authToken.getSessionValue()));
        } catch (Exception e) {
            throw new AgentException(AgentExceptionCode.FailedToEncrypt);
        }

        // A mismatch means the cookie was not produced for this user and session pair.
        if (!cookie.equals(computed)) {
            throw new AgentException(AgentExceptionCode.tfaFailedValidate);
        }
    }
}
