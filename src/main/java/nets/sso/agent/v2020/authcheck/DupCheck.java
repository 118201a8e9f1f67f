/*
 * Carries out the user's choice after the SSO server reports a duplicate logon. The constructor
 * decodes the "ssoRequest" parameter into the request id, both session ids, the site and the
 * return URL. processLogon marks the duplication "Used", builds an encrypted DuplicationLogon
 * request and either returns it to an SPA client or posts it to the site's logon URL.
 * processCancel marks it "Canceled" and posts the browser back to the return URL. Both methods
 * read the fields the constructor fills and call updateDuplication before writing anything.
 */
package nets.sso.agent.v2020.authcheck;

import nets.sso.agent.web.v2020.authcheck.AuthCheck;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.v2020.common.bindings.HttpForm;
import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.web.v2020.common.webservice.AgentServiceProxy;
import nets.sso.agent.v2020.webservice.ReceiveRequest;
import nets.sso.agent.web.v2020.common.webservice.ReceiveResponse;
import nets.sso.agent.v2020.webservice.SendRequest;

public class DupCheck {

    private HttpServletRequest request;
    private HttpServletResponse response;
    private AuthCheck authCheck;
    /**
     * Identifies the duplication record: sent to updateDuplication and also as dupId in the logon
     * request.
     */
    private String reqID;
    private String dupTime;
    private String dupIP;
    private String dupUserID;
    private String timeoutMinutes;
    private String prevSessionID;
    private String currSessionID;
    private String ssoSite;
    private String returnUrl;

    public DupCheck(AuthCheck authCheck, HttpServletRequest request, HttpServletResponse response) throws AgentException {
        this.authCheck = authCheck;
        this.request = request;
        this.response = response;

        // The whole payload arrives in this one parameter; every field below is read by name from
        // the ReceiveRequest built from it.
        String encString = request.getParameter("ssoRequest");
        ReceiveRequest receiveRequest = new ReceiveRequest(authCheck.getSsoProvider(), encString);

        this.reqID = receiveRequest.getData("reqid");
        this.dupIP = receiveRequest.getData("dupIP");
        this.dupTime = receiveRequest.getData("dupTime");
        this.dupUserID = receiveRequest.getData("dupUserID");
        this.prevSessionID = receiveRequest.getData("prevSessionID");
        this.currSessionID = receiveRequest.getData("currSessionID");
        this.ssoSite = receiveRequest.getData("ssoSite");
        this.returnUrl = receiveRequest.getData("returnUrl");
        this.timeoutMinutes = receiveRequest.getData("timeoutMinutes");
    }

    public String getDupTime() {
        return dupTime;
    }

    public String getDupIP() {
        return dupIP;
    }

    public String getDupUserID() {
        return dupUserID;
    }

    public String getTimeoutMinutes() {
        return timeoutMinutes;
    }

    /**
     * The status is updated before the logon request is built, so a failed update throws and no
     * credential is produced.
     */
    public String processLogon() throws AgentException {
        // Update duplication status
        updateDuplication("Used");

        // Request of 'logon with previous session'
        SendRequest sendRequest = new SendRequest(authCheck.getSsoProvider());
        sendRequest.setMethod("DuplicationLogon");
        sendRequest.setVersion("3");
        sendRequest.addData("dupId", this.reqID);
        sendRequest.addData("prevId", this.prevSessionID);
        sendRequest.addData("currId", this.currSessionID);
        // The DuplicationLogon XML (version 3 with dupId, prevId and currId) is encrypted with the
        // provider's configured crypto type and key.
        String logonCredential = SSOCrypt.getInstance().encrypt(
                authCheck.getSsoProvider().getCryptoType(),
                authCheck.getSsoProvider().getCryptoKey(),
                sendRequest.toXml());

        // An "SSOAgent-Type" header equal to "SPA" in any case makes the method return the
        // credential to the client script. Otherwise it writes the form and returns an empty
        // string.
        String agentType = this.request.getHeader("SSOAgent-Type");
        if (!Utility.isNullOrEmpty(agentType) && agentType.equalsIgnoreCase("SPA")) {
            return logonCredential;
        }

        // Html Form
        HttpForm httpForm = new HttpForm();
        httpForm.setActionURL(authCheck.getSsoSite().getLogonUrl(this.request));
        // The form posts four hidden fields to the site's logon URL: the original return URL, the
        // encrypted credential, the DUPCHOICE type marker and the site name.
        httpForm.addHiddenControl("returnURL", this.returnUrl);
        httpForm.addHiddenControl("credential", logonCredential);
        httpForm.addHiddenControl("credType", "DUPCHOICE");
        httpForm.addHiddenControl("ssosite", this.ssoSite);
        // The on-load script submits the form at once, so the browser moves on without any user
        // action.
        httpForm.addOnLoadScript("document.forms.form.submit();");
        httpForm.write(this.request, this.response);

        return Utility.EMPTY_STRING;
    }

    /**
     * Sends the status together with the client IP. Any errorCode other than the string form of
     * NoException becomes FailedToCallSSOService, carrying the server's code in the message.
     */
    private void updateDuplication(String status) throws AgentException {
        AgentServiceProxy agentServiceProxy = new AgentServiceProxy(authCheck.getSsoProvider(), authCheck.getSsoProvider().isValidateSecureChannel());
        ReceiveResponse receiveResponse = agentServiceProxy.updateDuplication(reqID, status, dupUserID, Utility.getClientIP(this.request));

        // Check error
        if (!receiveResponse.getData("errorCode").equals(AgentExceptionCode.NoException.toString())) {
            throw new AgentException(
                    AgentExceptionCode.FailedToCallSSOService,
                    "Failed call 'updateDuplication'. Server returns error code '" + receiveResponse.getData("errorCode") + "'.");
        }
    }

    /**
     * On cancel, SPA clients get no output at all. Other clients are posted back to returnUrl with
     * no credential.
     */
    public void processCancel() throws AgentException {
        // Update duplication status
        updateDuplication("Canceled");

        // check sso agent type
        String agentType = this.request.getHeader("SSOAgent-Type");
        if (!Utility.isNullOrEmpty(agentType) && agentType.equalsIgnoreCase("SPA")) {
            return;
        }

        // Html Form
        HttpForm httpForm = new HttpForm();
        httpForm.setActionURL(this.returnUrl);
        httpForm.addOnLoadScript("document.forms.form.submit();");
        httpForm.write(this.request, this.response);
    }
}
