package nets.sso.agent.web.v2020.authcheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.v2020.common.crypto.CryptEncType;
import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.enums.PortType;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.util.StrUtil;
import nets.sso.agent.web.v2020.common.util.WebUtil;
import nets.sso.agent.web.v2020.conf.SSOSite;
import nets.sso.agent.web.v2020.conf.TokenConf;

/**
 * Checks fingerprinting of the request
 */
class DeviceDna {

    private static List<String> webHeaders = new ArrayList<>(Arrays.asList("Host", "Connection", "User-Agent", "Accept-Language"));
    private static List<String> secHeaders = new ArrayList<>(Arrays.asList("Sec-CH-UA-Arch", "Sec-CH-UA-Model", "Sec-CH-UA-Platform", "Sec-CH-UA-Platform-Version", "Sec-CH-UA", "Sec-CH-UA-Full-Version", "Sec-CH-UA-Mobile"));

    /**
     * Creates a cookie with a hashed value from session id and the headers of the request
     * @param request HTTP servlet request
     * @param response HTTP servlet response
     * @param ssoSite The site that is used
     * @param scheme The scheme of the request (HTTP or HTTPS)
     * @param sessionId The session id of the user
     * @throws AgentException Occurs when an error occurred during processing
     */
    static void issueDna(HttpServletRequest request, HttpServletResponse response, SSOSite ssoSite, String scheme, String sessionId) throws AgentException {
        TokenConf tokenConf = ssoSite.getTokenConfig();
        String cookieName = tokenConf.getName() + "DNA";
        String digestValue = digest(request, ssoSite.getPortType(), sessionId);

        WebUtil.setCookie(scheme, response, cookieName, digestValue, "/", ssoSite.getFqdn(), tokenConf.getHttpOnly(), tokenConf.getSecure());
    }

    /**
     * Deletes the existing DeviceDna cookie
     * @param response HTTP servlet response
     * @param ssoSite The site that is used
     * @throws AgentException Occurs when an error occurred during processing
     */
    static void disuseDna(HttpServletResponse response, SSOSite ssoSite) throws AgentException {
        TokenConf tokenConf = ssoSite.getTokenConfig();
        String cookieName = tokenConf.getName() + "DNA";

        WebUtil.deleteCookie(response, cookieName, "/", ssoSite.getFqdn());
    }

    /**
     * Verifies that the user data in the request has not been corrupted or stolen
     * @param request HTTP servlet request
     * @param tokenConf The token configuration
     * @param portType HTTP or HTTPS
     * @param sessionId The session id of the user
     * @throws AgentException Occurs when an error occurred during processing
     */
    static void verifyDna(HttpServletRequest request, TokenConf tokenConf, PortType portType, String sessionId) throws AgentException {
        String cookieName = tokenConf.getName() + "DNA";
        String cookieValue = WebUtil.getCookieValue(request.getCookies(), cookieName, "");

        if (StrUtil.isNullOrEmpty(cookieValue))
            throw new AgentException(AgentExceptionCode.CorruptedCookies);

        String digestValue = digest(request, portType, sessionId);
        if (!cookieValue.equals(digestValue))
            throw new AgentException(AgentExceptionCode.CorruptedCookies);
    }

    /**
     * Encrypts the session id and the request header values
     * @param request HTTP servlet request
     * @param portType HTTP or HTTPS
     * @param sessionId The session id of the user
     * @return The encrypted value that will be used as a cookie value
     * @throws AgentException Occurs when an error occurred during processing
     */
    private static String digest(HttpServletRequest request, PortType portType, String sessionId) throws AgentException {
        String headerValue = getSerializedHeader(request, portType);
        return SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, sessionId, headerValue, "UTF-8");
    }

    /**
     * Gets the value of headers in the request
     * @param request HTTP servlet request
     * @param portType HTTP or HTTPS
     * @return The concatenated values of the headers in the request
     */
    private static String getSerializedHeader(HttpServletRequest request, PortType portType) {
        StringBuilder headerValue = new StringBuilder("");

        for (String name : webHeaders) {
            headerValue.append(getHeaderValue(request, name)).append("::");
        }

        if (portType.equals(PortType.HTTPS)) {
            for (String name : secHeaders) {
                headerValue.append(getHeaderValue(request, name)).append("::");
            }
        }

        return headerValue.toString();
    }

    /**
     * Gets the defined header value in the request. It returns an empty string if it is not found
     * @param request HTTP servlet request
     * @param name The name of the header value
     * @return The value of the header, if not found, returns an empty string
     */
    private static String getHeaderValue(HttpServletRequest request, String name) {
        String value = request.getHeader(name);

        if (StrUtil.isNullOrEmpty(value))
            return "";

        return value.trim();
    }
}
