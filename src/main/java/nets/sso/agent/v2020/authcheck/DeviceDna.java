/*
 * Ties a session to a fingerprint of browser request headers. issue builds a digest from the
 * session value and selected headers and stores it in a cookie on the SSO site domain; verify
 * rebuilds the digest for a later request and compares it with that cookie. Both paths share
 * digest and name the cookie from the domain FQDN, so they match only when given the same domain,
 * port type and session identifier. A change in any listed header between the two requests makes
 * verify fail.
 */
package nets.sso.agent.v2020.authcheck;

import nets.sso.agent.web.v2020.authcheck.AuthCheck;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.v2020.common.crypto.CryptEncType;
import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.enums.PortType;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.util.StrUtil;
import nets.sso.agent.web.v2020.common.util.WebUtil;
import nets.sso.agent.web.v2020.conf.SSOProvider;
import nets.sso.agent.web.v2020.conf.SSOSite;

class DeviceDna {

    /**
     * Headers always put into the fingerprint, in this order; the order matters because the joined
     * string is hashed.
     */
    private static List<String> domainHeaders = new ArrayList<String>(Arrays.asList("Connection", "User-Agent", "Accept-Language"));
    /**
     * Client-hint headers, appended after the domain headers only when the domain port type is
     * HTTPS.
     */
    private static List<String> secHeaders = new ArrayList<String>(Arrays.asList(
            "Sec-CH-UA-Arch",
            "Sec-CH-UA-Model",
            "Sec-CH-UA-Platform",
            "Sec-CH-UA-Platform-Version",
            "Sec-CH-UA",
            "Sec-CH-UA-Full-Version",
            "Sec-CH-UA-Mobile")
    );

    static void issue(AuthCheck authCheck) throws AgentException {
        SSOSite ssoSite = authCheck.getSsoSite();
        SSOProvider ssoProvider = authCheck.getSsoProvider();

        // The cookie name is the FQDN with its dots removed plus "DNA", so "a.b.c" gives "abcDNA";
        // verify builds the name the same way.
        String cookieName = StrUtil.replaceAll(ssoSite.getDomainFqdn(), ".", "") + "DNA";
        String digestValue = digest(authCheck.getRequest(), ssoSite.getDomainPortType(), authCheck.getSessionValue());

        // Path "/" and the site domain let verify find the cookie on any path of that domain.
        WebUtil.setCookie(
                ssoProvider.getAgentConf().getScheme(authCheck.getRequest()),
                authCheck.getResponse(),
                cookieName,
                digestValue,
                "/",
                ssoSite.getDomainFqdn(),
                true,
                false);
    }

    /**
     * Throws CorruptedCookies both when the cookie is missing or empty and when its value differs
     * from the rebuilt digest, so callers cannot tell the two cases apart.
     */
    static void verify(HttpServletRequest request, String domainFqdn, PortType portType, String sessionId) throws AgentException {
        String cookieName = StrUtil.replaceAll(domainFqdn, ".", "") + "DNA";
        String cookieValue = WebUtil.getCookieValue(request.getCookies(), cookieName, "");
        if (StrUtil.isNullOrEmpty(cookieValue))
            throw new AgentException(AgentExceptionCode.CorruptedCookies);

        String digestValue = digest(request, portType, sessionId);
        if (!cookieValue.equals(digestValue))
            throw new AgentException(AgentExceptionCode.CorruptedCookies);
    }

    private static String digest(HttpServletRequest request, PortType portType, String sessionId) throws AgentException {
        String headerValue = getSerializedHeader(request, portType);
        // The session identifier and the joined headers both feed the SHA256 call, so the same
        // headers under a different session give a different value.
        return SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, sessionId, headerValue, "UTF-8");
    }

    /**
     * Each header value is followed by "::". For example, Connection "keep-alive", User-Agent "UA"
     * and no Accept-Language give "keep-alive::UA::::". A missing header still adds its separator,
     * so every position stays fixed.
     */
    private static String getSerializedHeader(HttpServletRequest request, PortType portType) {
        StringBuilder headerValue = new StringBuilder("");
        for (String name : domainHeaders) {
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
     * A null or empty header becomes "" and any other value is trimmed, so surrounding whitespace
     * does not change the fingerprint.
     */
    private static String getHeaderValue(HttpServletRequest request, String name) {
        String value = request.getHeader(name);
        if (StrUtil.isNullOrEmpty(value))
            return "";
        else
            return value.trim();
    }
}
