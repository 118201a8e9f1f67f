package nets.sso.agent.web.v2020.authcheck;

import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.util.DateUtil;
import nets.sso.agent.web.v2020.common.util.WebUtil;
import nets.sso.agent.web.v2020.conf.TokenConf;

/**
 * Class that ensures compatibility with version 8 of the token
 */
class CompatibleToken {

    private static String token8 = "8";

    /**
     * Ensures that the current token can be used in previous versions of the web agent
     * @param authToken The authtoken of the user that has already logged in
     * @param scheme The scheme of the request (HTTP or HTTPS)
     * @param response The HTTP servlet response
     * @param tokenConf The token configuration
     * @param cookiePath The cookie path
     * @param cookieDomain The cookie domain
     * @param sessionPrev The previous session in the user's session
     * @param sessionPost The current session in the user's session
     * @throws AgentException Occurs when an error occurred during processing
     */
    protected static void update(AuthToken authToken, String scheme, HttpServletResponse response, TokenConf tokenConf, String cookiePath, String cookieDomain, String sessionPrev, String sessionPost) throws AgentException {
        String cookieValue = getToken08(authToken, tokenConf, sessionPrev, sessionPost);
        WebUtil.setCookie(scheme, response, tokenConf.getName(), cookieValue, cookiePath, cookieDomain, tokenConf.getHttpOnly(), tokenConf.getSecure());
    }

    /**
     * Encrypts the user's token in version 8 of the web agent
     * @param authToken The authtoken of the user that has already logged in
     * @param tokenConf The token configuration
     * @param sessionPrev The previous session in the user's session
     * @param sessionPost The current session in the user's session
     * @return The encrypted string that will be used as a cookie value
     * @throws AgentException Occurs when an error occurred during processing
     */
    private static String getToken08(AuthToken authToken, TokenConf tokenConf, String sessionPrev, String sessionPost) throws AgentException {
        Date whenPrev = DateUtil.getUtcNow();

        Date whenIdle   = authToken.getWhenIdl();
        Date whenDup    = authToken.getWhenDup();
        Date whenSSO    = authToken.getWhenSSO();

        if (!tokenConf.getTime().equalsIgnoreCase("UTC")) {
            whenPrev	= DateUtil.getLocalDateFromUtcDate( whenPrev );
            whenIdle	= DateUtil.getLocalDateFromUtcDate( whenIdle );
            whenDup		= DateUtil.getLocalDateFromUtcDate( whenDup );
            whenSSO		= DateUtil.getLocalDateFromUtcDate( whenSSO );
        }

        //Make compatible with 08
        String cookieValue = String.format("ver=%s,prv=%s,idl=%s,dup=%s,sso=%s,id=%s,ip=%s,session=%s,acl=%s",
                token8,
                DateUtil.format("yyyyMMddHHmmss", whenPrev),
                DateUtil.format("yyyyMMddHHmmss", whenIdle),
                DateUtil.format("yyyyMMddHHmmss", whenDup),
                DateUtil.format("yyyyMMddHHmmss", whenSSO),
                authToken.getUserID(),
                authToken.getUserIP(),
                sessionPrev,
                authToken.getAclRole()
        );

        if (null != authToken.getPersonalPolicy()) {
            cookieValue += ",pp=" + authToken.getPersonalPolicy().toString();
        }

        return tokenConf.encrypt(cookieValue) + sessionPost + token8 + token8.length();
    }
}
