/*
 * Builds JSON response bodies for single-page-application clients by joining strings. The first
 * getJson writes a failure object with result false. The second writes result true and, on
 * SSOSuccess, adds the user id, the session value when it is a logon, and the user attributes.
 * escapeJson quotes string values, and getAuthStatusName turns the status enum into its name.
 */
package nets.sso.agent.v2020.authcheck;

import nets.sso.agent.web.v2020.authcheck.AuthCheck;
import java.util.Iterator;

import nets.sso.agent.web.v2020.common.enums.AuthStatus;
import nets.sso.agent.v2020.common.util.Utility;

public class SPA {

    /**
     * errorCode is appended without quotes, so it must already be valid JSON such as a number. For
     * example, ("1001", "bad", SSOFail) gives {"result": false,"authStatus":
     * "SSOFail","errorCode": 1001,"errorMessage": "bad"}. A null status leaves authStatus out.
     */
    public static String getJson(String errorCode, String errorMessage, AuthStatus status) {

        String statusString = getAuthStatusName(status);

        StringBuilder sb = new StringBuilder();
        sb.append("{")
                .append("\"result\": false,");
        if (!Utility.isNullOrEmpty(statusString)) {
            sb.append("\"authStatus\": \"").append(statusString).append("\",");
        }

        sb.append("\"errorCode\": ").append(errorCode).append(",")
                .append("\"errorMessage\": \"").append(escapeJson(errorMessage)).append("\"")
                .append("}");

        return sb.toString();
    }

    /**
     * authStatus is always written here, so a null status yields "authStatus": "". The errorCode
     * comes from authCheck unquoted, and sessionValue appears only when isLogon is true.
     */
    public static String getJson(AuthCheck authCheck, AuthStatus status, boolean isLogon) {

        String statusString = getAuthStatusName(status);

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"result\": true,")
                .append("\"authStatus\": \"").append(statusString).append("\",")
                .append("\"errorCode\": ").append(authCheck.getErrCode()).append(",");

        if (status == AuthStatus.SSOSuccess) {

            if (isLogon) {
                sb.append("\"sessionValue\": \"").append(escapeJson(authCheck.getSessionValue())).append("\",");
            }

            sb.append("\"userId\": \"").append(escapeJson(authCheck.getUserID())).append("\",")
                    .append("\"userAttribute\": [");

            // i counts the attributes written so far, so a comma goes before every object except
            // the first.
            int i = 0;
            Iterator<String> keys = authCheck.getUserInfoCollection().keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();

                if (i > 0)
                    sb.append(",");

                // Each attribute becomes {"key":..., "value":...}. A null value passes through
                // String.valueOf and ends up as the quoted text "null".
                sb.append("{\"key\":\"").append(escapeJson(key)).append("\", \"value\":\"").append(escapeJson(String.valueOf(authCheck.getUserInfoCollection().get(key)))).append("\"}");
                i++;
            }

            sb.append("]");
        } else {
            // Any status other than SSOSuccess gets an empty errorMessage and no user data.
            sb.append("\"errorMessage\": \"").append(Utility.EMPTY_STRING).append("\"");
        }
        sb.append("}");

        return sb.toString();
    }

    public static String escapeJson(String value) {
        if (null == value) {
            return "null";
        }
        StringBuilder out = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }

    /**
     * Null gives an empty string, and any status not listed falls through to "SSOFirstAccess".
     */
    private static String getAuthStatusName(AuthStatus status) {
        if (null == status) {
            return Utility.EMPTY_STRING;
        }
        if (status == AuthStatus.SSOSuccess) {
            return "SSOSuccess";
        } else if (status == AuthStatus.SSOFail) {
            return "SSOFail";
        } else if (status == AuthStatus.SSOUnAvailable) {
            return "SSOUnAvailable";
        } else if (status == AuthStatus.SSOAccessDenied) {
            return "SSOAccessDenied";
        } else {
            return "SSOFirstAccess";
        }
    }
}
