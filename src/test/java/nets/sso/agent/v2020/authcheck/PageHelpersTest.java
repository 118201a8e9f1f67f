/*
 * Exercises the helpers beside AuthCheck in this package. SPA builds JSON replies, DupCheck reads
 * the server's encrypted duplicate-logon request and posts a logon or cancel choice, and
 * TFAReceiver reads an encrypted, signed two-factor result. Every test drives them with mock
 * requests against StandIn, started once before the class. The duplicate test also reads the
 * per-request states StandIn records. The TFA test switches the mfa.enable policy and restores it
 * in finally.
 */
package nets.sso.agent.v2020.authcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import nets.sso.agent.StandIn;
import nets.sso.agent.v2020.common.crypto.CryptEncType;
import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.v2020.webservice.ReceiveRequest;
import nets.sso.agent.v2020.webservice.SendRequest;
import nets.sso.agent.web.v2020.authcheck.AuthCheck;
import nets.sso.agent.web.v2020.common.enums.AuthStatus;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.conf.SSOProvider;

public class PageHelpersTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	/**
	 * Takes alternating name, value pairs; an odd count reads past the array end and throws.
	 */
	private static MockHttpServletRequest request(String... parameters) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		for (int i = 0; i < parameters.length; i += 2)
			request.addParameter(parameters[i], parameters[i + 1]);
		return request;
	}

	private static AuthCheck auth(MockHttpServletRequest request) {
		return new AuthCheck(request, new MockHttpServletResponse());
	}

	/** The action and hidden fields of the page HttpForm wrote. */
	private static Map<String, String> form(MockHttpServletResponse response) throws Exception {
		Map<String, String> form = new TreeMap<String, String>();
		// A match is either action="url" or name="field" value="v". Group 1 is reduced to action
		// or to the field name by stripping the name=" prefix and the " value suffix, so
		// name="ssosite" value="S1" gives key ssosite and value S1. The TreeMap keeps keys sorted,
		// which makes the toString comparisons below stable.
		Matcher m = Pattern.compile("(action|name=\"[^\"]*\" value)=\"([^\"]*)\"").matcher(response.getContentAsString());
		while (m.find())
			form.put(m.group(1).replaceAll("name=\"|\" value", ""), m.group(2));
		return form;
	}

	@Test
	public void spaJsonOfUserAndOfErrors() throws Exception {
		MockHttpServletRequest request = request();
		request.setParameters(StandIn.signOn("spa1", "S1", "http://h/"));
		AuthCheck auth = auth(request);
		assertTrue(auth.logon(true));
		// Replacing the attributes with one value holding a quote and a backslash checks that
		// getJson escapes both inside userAttribute.
		auth.getUserInfoCollection().clear();
		auth.getUserInfoCollection().put("q", "a\"b\\c");
		String head = "{\"result\": true,\"authStatus\": \"SSOSuccess\",\"errorCode\": 0,";
		String user = "\"userId\": \"spa1\",\"userAttribute\": [{\"key\":\"q\", \"value\":\"a\\\"b\\\\c\"}]}";
		// The boolean decides whether sessionValue is written between errorCode and userId; with
		// false the JSON is otherwise identical.
		assertEquals(head + "\"sessionValue\": \"" + auth.getSessionValue() + "\"," + user, SPA.getJson(auth, AuthStatus.SSOSuccess, true));
		assertEquals(head + user, SPA.getJson(auth, AuthStatus.SSOSuccess, false));
		// For a status other than success the JSON carries an empty errorMessage and no user
		// fields, even with the session flag on.
		assertEquals("{\"result\": true,\"authStatus\": \"SSOFail\",\"errorCode\": 0,\"errorMessage\": \"\"}", SPA.getJson(auth, AuthStatus.SSOFail, true));
		// The error overload takes the code as a string and writes it as a bare number with result
		// false, escaping quotes in the message.
		assertEquals("{\"result\": false,\"errorCode\": 13000003,\"errorMessage\": \"no \\\"sso\\\"\"}", SPA.getJson("13000003", "no \"sso\"", null));
	}

	/** The ssoRequest the server posts at a duplicate logon. */
	private static MockHttpServletRequest dupRequest(String reqid) throws Exception {
		// Builds the request as the server does: the pairs go into a SendRequest, are turned to
		// XML, and are encrypted with the provider's crypto type and key, so DupCheck can decrypt
		// them.
		SSOProvider provider = auth(request()).getSsoProvider();
		SendRequest send = new SendRequest(provider);
		String[] data = { "reqid", reqid, "dupIP", "10.9", "dupTime", "2024", "dupUserID", "dup1", "prevSessionID", "P1",
				"currSessionID", "C1", "ssoSite", "S1", "returnUrl", "http://h/back", "timeoutMinutes", "5" };
		for (int i = 0; i < data.length; i += 2)
			send.addData(data[i], data[i + 1]);
		return request("ssoRequest", SSOCrypt.getInstance().encrypt(provider.getCryptoType(), provider.getCryptoKey(), send.toXml()));
	}

	private static DupCheck dup(MockHttpServletRequest request, MockHttpServletResponse response) throws Exception {
		return new DupCheck(new AuthCheck(request, response), request, response);
	}

	@Test
	public void dupCheckPostsLogonOrCancel() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		DupCheck dup = dup(dupRequest("R1"), response);
		// The getters hand back the dupUserID, dupIP, dupTime and timeoutMinutes fields of the
		// decrypted request.
		assertEquals("dup1 10.9 2024 5", String.join(" ", dup.getDupUserID(), dup.getDupIP(), dup.getDupTime(), dup.getTimeoutMinutes()));
		// Without the SPA header, processLogon returns an empty string and writes an auto-posting
		// form to the response instead.
		assertEquals("", dup.processLogon());
		Map<String, String> form = form(response);
		// The encrypted credential field is taken out before the rest is compared. Decrypted with
		// the provider, it holds method DuplicationLogon and the reqid, previous and current
		// session ids under dupId, prevId and currId.
		ReceiveRequest credential = new ReceiveRequest(auth(request()).getSsoProvider(), form.remove("credential"));
		assertEquals("DuplicationLogon R1 P1 C1", String.join(" ", credential.getMethod(), credential.getData("dupId"), credential.getData("prevId"), credential.getData("currId")));
		// The remaining fields post to the SSO logon address with credType DUPCHOICE, the site and
		// the request's returnUrl.
		assertEquals("{action=http://localhost:9090/sso/logon, credType=DUPCHOICE, returnURL=http://h/back, ssosite=S1}", form.toString());

		MockHttpServletRequest request = dupRequest("R2");
		// With the SPA header, processLogon returns the encrypted credential itself, and the
		// response body stays empty.
		request.addHeader("SSOAgent-Type", "SPA");
		credential = new ReceiveRequest(auth(request()).getSsoProvider(), dup(request, response = new MockHttpServletResponse()).processLogon());
		assertEquals("R2", credential.getData("dupId"));
		assertEquals("", response.getContentAsString());

		// processCancel posts to the returnUrl alone, with no hidden fields.
		dup(dupRequest("R3"), response = new MockHttpServletResponse()).processCancel();
		assertEquals("{action=http://h/back}", form(response).toString());
		// After the calls above, StandIn reports R1 as Used and R3 as Canceled.
		assertEquals("Used Canceled", StandIn.server().getDuplications().get("R1") + " " + StandIn.server().getDuplications().get("R3"));
		try {
			// An empty reqid makes the service call fail, and the failure surfaces as
			// FailedToCallSSOService.
			dup(dupRequest(""), response).processLogon();
			fail();
		} catch (AgentException e) {
			assertSame(AgentExceptionCode.FailedToCallSSOService, e.getExceptionCode());
		}
	}

	/**
	 * Returns the code of the AgentException the constructor throws, or null when it accepts the
	 * input; other exceptions propagate to the test.
	 */
	private static AgentExceptionCode refusal(String ntfa, String signature) {
		try {
			new TFAReceiver(auth(request("ntfa", ntfa, "signature", signature)));
			return null;
		} catch (AgentException e) {
			return e.getExceptionCode();
		}
	}

	@Test
	public void tfaReceiverReadsOnlySignedResultWhenMfaIsOn() throws Exception {
		String text = "userID=u1,tfaID=t9,targetYN=1,device=d1,code=c1,returnURL=http%3A%2F%2Fh%2Fa%3Fb%3D1,method=otp,misc=k%3Dv";
		// ntfa is the text encrypted by the site's token config; the signature is a SHA256 of the
		// text with the tfaID t9 as key.
		String ntfa = auth(request()).getSsoSite().getTokenConfig().encrypt(text);
		String signature = SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, "t9", text);
		StandIn.setPolicy("mfa.enable", "true");
		try {
			TFAReceiver tfa = new TFAReceiver(auth(request("ntfa", ntfa, "signature", signature)));
			assertEquals("u1 t9 true d1 c1 http://h/a?b=1 otp v", String.join(" ", tfa.getUserID(), tfa.getTfaID(), "" + tfa.getTargetYN(),
					tfa.getDevice(), tfa.getCode(), tfa.getReturnUrl(), tfa.getMethod(), tfa.getMiscellaneous("k")));
			// Each refusal drops or spoils one input: no ntfa, no signature, a character appended
			// to the signature, and an ntfa that does not decrypt.
			assertSame(AgentExceptionCode.tfaMissingTFA, refusal(null, signature));
			assertSame(AgentExceptionCode.tfaMissingSignature, refusal(ntfa, null));
			assertSame(AgentExceptionCode.tfaFailedValidateSignature, refusal(ntfa, signature + "0"));
			assertSame(AgentExceptionCode.FailedToDecrypt, refusal("zz", signature));
		} finally {
			StandIn.setPolicy("mfa.enable", "false");
		}
		// With mfa.enable off, the constructor accepts the same input without reading it. The
		// concatenation traces as "false" + "" + true + "" = "falsetrue": enable is false, user id
		// and misc are empty, and targetYN is true.
		TFAReceiver off = new TFAReceiver(auth(request("ntfa", ntfa, "signature", signature)));
		assertEquals("falsetrue", off.getEnable() + off.getUserID() + off.getTargetYN() + off.getMiscellaneous("k"));
	}
}
