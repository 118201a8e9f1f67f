/*
 * Reads the result of a second-factor step from the request when MFA is enabled. The constructor
 * decrypts the "ntfa" parameter with the site's token config and checks the "signature" parameter
 * against a SHA256 digest of the decrypted text, with its tfaID as the other input. Only after
 * that match does it unpack the comma-separated key=value fields into URL-decoded properties. When
 * MFA is disabled it returns at once and the defaults stay: empty strings, targetYN true and a
 * null miscellaneous map.
 */
package nets.sso.agent.v2020.authcheck;

import nets.sso.agent.web.v2020.authcheck.AuthCheck;
import java.util.Map;

import nets.sso.agent.v2020.common.crypto.CryptEncType;
import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.v2020.common.util.Utility;

public class TFAReceiver {

    private boolean enable;
    private String userID = "";
    private String tfaID = "";
    private boolean targetYN = true;
    private String device = "";
    private String code = "";
    private String returnUrl = "";
    private String method = "";
    private Map<String, String> miscellaneous;

    public TFAReceiver(AuthCheck auth) throws AgentException {

        // The checks run in this order, each with its own error: missing ntfa, failed decryption,
        // missing signature, failed digest, then a signature mismatch.
        enable = auth.getSsoProvider().getMfa().getEnable();
        if (!enable)
            return;

        String paramValue = auth.getRequest().getParameter("ntfa");
        if (Utility.isNullOrEmpty(paramValue)) {
            throw new AgentException(AgentExceptionCode.tfaMissingTFA);
        }

        String decValue;
        try {
            decValue = auth.getSsoSite().getTokenConfig().decrypt(paramValue);
        } catch (Exception e) {
            throw new AgentException(AgentExceptionCode.FailedToDecrypt);
        }

        String signValue = auth.getRequest().getParameter("signature");
        if (Utility.isNullOrEmpty(signValue)) {
            throw new AgentException(AgentExceptionCode.tfaMissingSignature);
        }

        // The decrypted text is split on "," and then "=", so "userID=u1,tfaID=t9" yields two
        // entries. The signature covers the whole decrypted text, not the parsed map.
        Map<String, String> mapParam = Utility.toMap(decValue, ",", "=");
        String computed;
        try {
            computed = SSOCrypt.getInstance().encrypt(
                    CryptEncType.SHA256,
                    mapParam.get("tfaID"),
                    decValue);
        } catch (Exception e) {
            throw new AgentException(AgentExceptionCode.FailedToEncrypt);
        }

        if (!signValue.equals(computed)) {
            throw new AgentException(AgentExceptionCode.tfaFailedValidateSignature);
        }

        userID = Utility.decodeUrl(mapParam.get("userID"), "UTF-8");
        tfaID = Utility.decodeUrl(mapParam.get("tfaID"), "UTF-8");
        // True only when the decoded value is exactly "1"; "0" or "Y" give false.
        targetYN = Utility.decodeUrl(mapParam.get("targetYN"), "UTF-8").equals("1");
        device = Utility.decodeUrl(mapParam.get("device"), "UTF-8");
        code = Utility.decodeUrl(mapParam.get("code"), "UTF-8");
        returnUrl = Utility.decodeUrl(mapParam.get("returnURL"), "UTF-8");
        method = Utility.decodeUrl(mapParam.get("method"), "UTF-8");
        // misc is URL-decoded before it is split, so its inner separators travel encoded inside
        // the outer string. getMiscellaneous(key) then decodes each value once more.
        miscellaneous = Utility.toMap(Utility.decodeUrl(mapParam.get("misc"), "UTF-8"), ",", "=");
    }

    public boolean getEnable() {
        return this.enable;
    }

    public String getUserID() {
        return this.userID;
    }

    public String getTfaID() {
        return this.tfaID;
    }

    public boolean getTargetYN() {
        return this.targetYN;
    }

    public String getDevice() {
        return this.device;
    }

    public String getCode() {
        return this.code;
    }

    public String getReturnUrl() {
        return this.returnUrl;
    }

    public String getMethod() {
        return this.method;
    }

    public Map<String, String> getMiscellaneous() {
        return this.miscellaneous;
    }

    /**
     * Returns "" when there is no misc map or it is empty; otherwise it URL-decodes the value
     * stored under key.
     */
    public String getMiscellaneous(String key) throws AgentException {

        if (null == this.miscellaneous || this.miscellaneous.isEmpty()) {
            return "";
        }

        return Utility.decodeUrl(this.miscellaneous.get(key), "UTF-8");
    }
}
