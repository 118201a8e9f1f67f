package nets.sso.agent.web.v2020.authcheck;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.v2020.common.bindings.HttpForm;
import nets.sso.agent.web.v2020.common.bindings.MoveUrl;
import nets.sso.agent.web.v2020.common.bindings.Url;
import nets.sso.agent.web.v2020.common.enums.AuthStatus;
import nets.sso.agent.web.v2020.common.enums.WebApplicationAuthnType;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.util.StrUtil;
import nets.sso.agent.web.v2020.common.util.WebUtil;
import nets.sso.agent.web.v2020.common.webservice.AgentServiceProxy;
import nets.sso.agent.web.v2020.common.webservice.ReceiveResponse;
import nets.sso.agent.web.v2020.conf.AttrConf;
import nets.sso.agent.web.v2020.conf.SSOConfig;
import nets.sso.agent.web.v2020.conf.TokenConf;

/**
 * Handles the logon and logoff processes
 */
class AuthnProcessor {

    /**
     * Processes the logon of the user
     * @param authCheck Authenticator
     * @param redirect Whether to redirect the request
     * @return Whether the logon was successfully processed
     * @throws AgentException Occurs when an error occurred during processing
     */
    static boolean logon(AuthCheck authCheck, boolean redirect) throws AgentException {

        String returnUrl = WebUtil.getRequestValue(authCheck.getRequest(), "returnURL", "");
        String webAppID = WebUtil.getRequestValue(authCheck.getRequest(), "ssosite", "");
        String artifactID = WebUtil.getRequestValue(authCheck.getRequest(), "artifactID", "");
        String ssoResponse = WebUtil.getRequestValue(authCheck.getRequest(), "ssoResponse", "");
        String errorCode = WebUtil.getRequestValue(authCheck.getRequest(), "errorCode", "");
        String errorMessage = WebUtil.getRequestValue(authCheck.getRequest(), "errorMessage", "");
        String policyVersion = WebUtil.getRequestValue(authCheck.getRequest(), "policyVersion", "");
        String naMode = WebUtil.getRequestValue(authCheck.getRequest(), "mode", "");

        if (StrUtil.isNotEmpty(policyVersion)) {
            if (Integer.parseInt(policyVersion) > authCheck.getSsoProvider().getPolicyVer()) {
                SSOConfig.getInstance().reLoad();
                authCheck.setSsoProvider(SSOConfig.getInstance().getCurrentSSOProvider(authCheck.getRequest().getServerName()));
                authCheck.setSsoSite(authCheck.getSsoProvider().getCurrentSSOSite(authCheck.getRequest().getServerName()));
            }
        }

        if (!isSiteUrl(authCheck, returnUrl)) {
            returnUrl = authCheck.getSsoSite().getUrl();
        }

        if (StrUtil.isNotEmpty(errorCode)) {
            doNaSet(authCheck, errorCode, errorMessage, returnUrl);
            return false;
        }

        if (StrUtil.isNotEmpty(naMode) && naMode.equalsIgnoreCase("clear")) {
            doNaClear(authCheck);
            return false;
        }

        if (StrUtil.isNullOrEmpty(webAppID)) {
            throw new AgentException(AgentExceptionCode.LogonMissingWebAppID);
        }

        if (StrUtil.isNullOrEmpty(returnUrl)) {
            returnUrl = authCheck.getSsoSite().getUrl();
        }

        ReceiveResponse receiveResponse = null;

        if (authCheck.getSsoSite().getAuthnType() == WebApplicationAuthnType.ArtifactResolve && StrUtil.isNotEmpty(artifactID)) {
            AgentServiceProxy agentServiceProxy = new AgentServiceProxy(authCheck.getSsoProvider(), authCheck.getSsoProvider().isValidateSecureChannel());
            receiveResponse = agentServiceProxy.logonWebApplication(artifactID, authCheck.getSsoSite().getCode());
        }

        if (authCheck.getSsoSite().getAuthnType() == WebApplicationAuthnType.DirectPostData && StrUtil.isNotEmpty(ssoResponse)) {
            receiveResponse = new ReceiveResponse(authCheck.getSsoProvider(), ssoResponse, "");
        }

        if (receiveResponse != null && !receiveResponse.getData("status").equalsIgnoreCase("false")) {

            doLogonSuccess(authCheck, receiveResponse);

            String agentType = authCheck.getRequest().getHeader("SSOAgent-Type");
            if (StrUtil.isNotEmpty(agentType) && agentType.equalsIgnoreCase("SPA")) return true;


            if (redirect) {

                try {
                    authCheck.getResponse().sendRedirect(returnUrl);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new AgentException(AgentExceptionCode.FailedBindingHttp, e);
                }

            } else {

                HttpForm httpForm = new HttpForm();
                httpForm.setActionURL(returnUrl);
                httpForm.addOnLoadScript("document.forms.form.submit();");
                httpForm.write(authCheck.getRequest(), authCheck.getResponse());

            }

            return true;

        } else if (receiveResponse == null) {
            throw new AgentException(authCheck.getSsoSite().getAuthnType() == WebApplicationAuthnType.ArtifactResolve ? AgentExceptionCode.LogonMissingArtifactID : AgentExceptionCode.LogonMissingSSOResponse);
        } else {
            doNaSet(authCheck, receiveResponse.getData("errorCode"), receiveResponse.getData("errorMessage"), returnUrl);
            return false;
        }
    }

    /**
     * Whether the url is empty, relative, or an http(s) address on a host of the provider's sites
     * @param authCheck Authenticator
     * @param url The url to check
     * @return Whether the url may be the next url of the request
     */
    private static boolean isSiteUrl(AuthCheck authCheck, String url) {
        if (StrUtil.isNullOrEmpty(url))
            return true;
        try {
            // as a browser reads it: backslashes as slashes, tabs and line breaks dropped
            URL target = new URL(new URL(authCheck.getRequest().getRequestURL().toString()), url.replace('\\', '/').replaceAll("[\\t\\r\\n]", ""));
            return target.getProtocol().matches("https?") && authCheck.getSsoProvider().getCurrentSSOSite(target.getHost()) != null;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    static AuthStatus logonTokenHeader(AuthCheck authCheck, String tokenHeader) throws AgentException {

        AgentServiceProxy agentServiceProxy = new AgentServiceProxy(authCheck.getSsoProvider(), authCheck.getSsoProvider().isValidateSecureChannel());
        ReceiveResponse receiveResponse = agentServiceProxy.logonWebApplicationUsingDeviceHeader(tokenHeader, authCheck.getSsoSite().getCode());

        if (!receiveResponse.getData("status").equalsIgnoreCase("true")) {
            authCheck.setErrCode(Integer.parseInt(receiveResponse.getData("errorCode")));
            return AuthStatus.SSOFail;
        }

        doLogonSuccess(authCheck, receiveResponse);
        return AuthStatus.SSOSuccess;
    }

    /**
     * Processes the logoff of the user
     * @param authCheck Authenticator
     * @throws AgentException Occurs when an error occurred during processing
     */
    static void logoff(AuthCheck authCheck) throws AgentException {
        WebUtil.deleteCookie(authCheck.getResponse(), authCheck.getSsoSite().getTokenConfig().getName(), authCheck.getCookiePath(), authCheck.getCookieDomain());
        WebUtil.deleteCookie(authCheck.getResponse(), authCheck.getSsoSite().getAttrConfig().getName(), authCheck.getCookiePath(), authCheck.getCookieDomain());

        if (authCheck.getSsoProvider().getDeviceDnaYn() && authCheck.getSsoProvider().getAgentConf().getDeviceDnaYn())
            DeviceDna.disuseDna(authCheck.getResponse(), authCheck.getSsoSite());

        if (authCheck.getSsoProvider().getMfa().getEnable())
            WebUtil.deleteCookie(authCheck.getResponse(), authCheck.getSsoProvider().getMfa().getCookieName(), authCheck.getCookiePath(), authCheck.getCookieDomain());

        String returnURL = WebUtil.getRequestValue(authCheck.getRequest(), "returnURL", "");

        HttpForm httpForm = new HttpForm();
        String urlEncoded = WebUtil.getRequestValue(authCheck.getRequest(), "Urls", "");

        if (StrUtil.isNullOrEmpty(urlEncoded)) {
            httpForm.setActionURL(returnURL);
        } else {
            MoveUrl moveUrl = new MoveUrl(urlEncoded);

            Url url = moveUrl.getUrl(Url.UrlType.LOGOUT);
            moveUrl.remove(url);

            httpForm.setActionURL(url.getUrl());
            httpForm.addHiddenControl("ssosite", url.getSsoSite());
            httpForm.addHiddenControl("returnURL", returnURL);
            httpForm.addHiddenControl("Urls", moveUrl.toString());
        }

        httpForm.addOnLoadScript("document.forms.form.submit();");
        httpForm.write(authCheck.getRequest(), authCheck.getResponse());
    }

    /**
     * Processes the successful attempt for a logon of a user
     * @param authCheck Authenticator
     * @param receiveResponse Contains the response of the token server
     * @throws AgentException Occurs when an error occurred during processing
     */
    private static void doLogonSuccess(AuthCheck authCheck, ReceiveResponse receiveResponse) throws AgentException {

        String tokenString = receiveResponse.getData("authToken");
        String attributeString = receiveResponse.getData("attribute");
        String tfaCookie = receiveResponse.getData("tfaCookie");
        String scheme = authCheck.getSsoProvider().getAgentConf().getScheme(authCheck.getRequest());

        TokenConf tokenConfig = authCheck.getSsoSite().getTokenConfig();
        AttrConf attributeConfig = authCheck.getSsoSite().getAttrConfig();

        WebUtil.setCookie(scheme, authCheck.getResponse(), tokenConfig.getName(), tokenString, authCheck.getCookiePath(), authCheck.getCookieDomain(), tokenConfig.getHttpOnly(), tokenConfig.getSecure());
        WebUtil.setCookie(scheme, authCheck.getResponse(), attributeConfig.getName(), attributeString, authCheck.getCookiePath(), authCheck.getCookieDomain(), attributeConfig.getHttpOnly(), attributeConfig.getSecure());

        if (authCheck.getSsoProvider().getMfa().getEnable() && !StrUtil.isNullOrEmpty(tfaCookie))
            WebUtil.setCookie(scheme, authCheck.getResponse(), authCheck.getSsoProvider().getMfa().getCookieName(), tfaCookie, authCheck.getCookiePath(), authCheck.getCookieDomain(), tokenConfig.getHttpOnly(), tokenConfig.getSecure());

        AuthToken authToken = new AuthToken(authCheck.getSsoProvider(), authCheck.getSsoSite(), authCheck.getCookiePath(), authCheck.getCookieDomain());
        authToken.initialize(tokenString);

        authCheck.setSessionValue(authToken.getSessionValue());
        authCheck.setUserID(authToken.getUserID());

        authCheck.getSsoSite().getAttrConfig().setUserAttr(attributeString, authCheck.getUserInfoCollection(), authToken.getSessionValue());

        if (receiveResponse.getData("postIt") != null) {
            String postIt = receiveResponse.getData("postIt");
            authCheck.getUserInfoCollection().putAll(StrUtil.toMap(postIt, ",", "="));
        }

        if (authCheck.getSsoProvider().getDeviceDnaYn() && authCheck.getSsoProvider().getAgentConf().getDeviceDnaYn())
            DeviceDna.issueDna(authCheck.getRequest(), authCheck.getResponse(), authCheck.getSsoSite(), scheme, authToken.getSessionValue());
    }

    /**
     * Processes the unsuccessful attempt for a logon of a user
     * @param authCheck Authenticator
     * @param errorCode The returned errorcode of the token service
     * @param errorMessage The returned errormessage of the token service
     * @param returnURL The returnurl in the life-cycle of the request
     * @throws AgentException Occurs when an error occurred during processing
     */
    private static void doNaSet(AuthCheck authCheck, String errorCode, String errorMessage, String returnURL) throws AgentException {

        String scheme = authCheck.getSsoProvider().getAgentConf().getScheme(authCheck.getRequest());
        WebUtil.setCookie(scheme, authCheck.getResponse(), "AUTHCHK", "F", authCheck.getCookiePath(), authCheck.getCookieDomain(), true, false);
        WebUtil.setCookie(scheme, authCheck.getResponse(), "AUTHERR", errorCode, authCheck.getCookiePath(), authCheck.getCookieDomain(), true, false);

        HttpForm httpForm = new HttpForm();
        if (StrUtil.isNotEmpty(authCheck.getSsoSite().getLoginUrl())){
            httpForm.setActionURL(authCheck.getSsoSite().getLoginUrl());
            httpForm.addHiddenControl("returnURL", returnURL);
        }else{
            httpForm.setActionURL(returnURL);
        }

        httpForm.addHiddenControl("nsso_error_code", errorCode);
        httpForm.addHiddenControl("nsso_error_message", errorMessage);

        httpForm.addOnLoadScript("document.forms.form.submit();");
        httpForm.write(authCheck.getRequest(), authCheck.getResponse());
    }

    /**
     * Clears the not-authenticated flags and forwards the request to the next url of the request life-cycle
     * @param authCheck Authenticator
     * @throws AgentException Occurs when an error occurred during processing
     */
    private static void doNaClear(AuthCheck authCheck) throws AgentException {

        //Clear NA flag if exists
        WebUtil.deleteCookie(authCheck.getResponse(), "AUTHCHK", authCheck.getCookiePath(), authCheck.getCookieDomain());
        WebUtil.deleteCookie(authCheck.getResponse(), "AUTHERR", authCheck.getCookiePath(), authCheck.getCookieDomain());

        HttpForm httpForm = new HttpForm();

        String returnURL = authCheck.getRequest().getParameter("returnURL");
        String urlEncoded = WebUtil.getRequestValue(authCheck.getRequest(), "Urls", "");

        if (StrUtil.isNullOrEmpty(urlEncoded)) {
            httpForm.setActionURL(returnURL);
        } else {
            MoveUrl moveUrl = new MoveUrl(urlEncoded);

            if (moveUrl.isExistUrl(Url.UrlType.NA_CLEAR)) {
                Url url = moveUrl.getUrl(Url.UrlType.NA_CLEAR);
                moveUrl.remove(url);
                setAuthnData(authCheck.getRequest(), moveUrl, url, httpForm);

            } else if (moveUrl.isExistUrl(Url.UrlType.LOGON_WEBAPP)) {
                Url url = moveUrl.getUrl(Url.UrlType.LOGON_WEBAPP);
                moveUrl.remove(url);
                setAuthnData(authCheck.getRequest(), moveUrl, url, httpForm);

            } else if (moveUrl.isExistUrl(Url.UrlType.LOGIN_DOMAIN)) {
                Url url = moveUrl.getUrl(Url.UrlType.LOGIN_DOMAIN);
                moveUrl.remove(url);
                setAuthnData(authCheck.getRequest(), moveUrl, url, httpForm);

            } else if (moveUrl.isExistUrl(Url.UrlType.LOGIN_IP)) {
                Url url = moveUrl.getUrl(Url.UrlType.LOGIN_IP);
                moveUrl.remove(url);
                setAuthnData(authCheck.getRequest(), moveUrl, url, httpForm);

            } else if (moveUrl.isExistUrl(Url.UrlType.LOGOUT)) {
                Url url = moveUrl.getUrl(Url.UrlType.LOGOUT);
                moveUrl.remove(url);
                setAuthnData(authCheck.getRequest(), moveUrl, url, httpForm);

            } else {
                httpForm.setActionURL(returnURL);
            }
        }

        httpForm.addHiddenControl("returnURL", returnURL);
        httpForm.addOnLoadScript("document.forms.form.submit();");
        httpForm.write(authCheck.getRequest(), authCheck.getResponse());
    }

    /**
     * Gets all the properties of the request and adds it to the hidden control of the httpform.
     * It also sets the action url of the form, so that it forwards the requests to the correct url
     * @param request HTTP servlet request
     * @param moveUrl The object that manages navigational urls of the request life-cycle
     * @param url The url for where the request will go
     * @param httpForm The HTTP form that will redirect from the NA handler
     * @throws AgentException Occurs when an error occurred during processing
     */
    private static void setAuthnData(HttpServletRequest request, MoveUrl moveUrl, Url url, HttpForm httpForm) throws AgentException {
        httpForm.setActionURL(url.getUrl());

        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();

            if (!name.equals("Urls") && !name.equals("ssosite"))
                if (!moveUrl.getUrlList().isEmpty() || !name.equalsIgnoreCase("mode")){
                    httpForm.addHiddenControl(name, request.getParameter(name));
                }
        }

        httpForm.addHiddenControl("ssosite", url.getSsoSite());
        httpForm.addHiddenControl("Urls", moveUrl.toString());
    }
}
