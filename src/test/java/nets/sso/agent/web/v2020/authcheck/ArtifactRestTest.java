package nets.sso.agent.web.v2020.authcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import nets.sso.agent.StandIn;
import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.enums.AuthStatus;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;

public class ArtifactRestTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	/**
	 * Null cookies or parameters leave the mock request without them; the server name picks the
	 * site.
	 */
	private static AuthCheck auth(String host, Cookie[] cookies, Map<String, String> parameters, MockHttpServletResponse response) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		request.setServerName(host);
		request.setCookies(cookies);
		if (parameters != null)
			request.setParameters(parameters);
		return new AuthCheck(request, response);
	}

	@Test
	public void artifactOfS2UserLogsOnAtS1Once() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		assertTrue(auth("127.0.0.1", null, StandIn.signOn("art1", "S2", "http://h/"), response).logon(true));
		// Replays the cookies the S2 logon set, so checkLogon finds that session.
		AuthCheck s2 = auth("127.0.0.1", response.getCookies(), null, new MockHttpServletResponse());
		assertSame(AuthStatus.SSOSuccess, s2.checkLogon());
		Map<String, String> logon = new HashMap<String, String>();
		// requestArtifact asks the server for an artifact toward site S1; only its artifactID
		// field is posted on, with the site and a return URL.
		logon.put("artifactID", s2.requestArtifact("S1", "x").getData("artifactID"));
		logon.put("ssosite", "S1");
		logon.put("returnURL", "http://h/");

		assertTrue(auth("localhost", null, logon, response = new MockHttpServletResponse()).logon(true));
		AuthCheck s1 = auth("localhost", response.getCookies(), null, new MockHttpServletResponse());
		assertSame(AuthStatus.SSOSuccess, s1.checkLogon());
		assertEquals("art1", s1.getUserID());
		// Reusing the same artifact fails: logon returns false, and the AUTHERR cookie carries
		// code 11020003.
		assertFalse(auth("localhost", null, logon, response = new MockHttpServletResponse()).logon(true));
		assertEquals("11020003", response.getCookie("AUTHERR").getValue());
	}

	@Test
	public void restTextRoundTripsUnderProviderCrypto() throws Exception {
		AuthCheck auth = auth("localhost", null, null, new MockHttpServletResponse());
		String encrypted = auth.encryptREST("v1");
		// The encryptREST output decrypts through SSOCrypt with the provider's crypto type and
		// key, and decryptREST reverses it.
		assertEquals("v1", SSOCrypt.getInstance().decrypt(auth.getSsoProvider().getCryptoType(), auth.getSsoProvider().getCryptoKey(), encrypted));
		assertEquals("v1", auth.decryptREST(encrypted));
		try {
			// Text that is not cipher text surfaces as FailedToDecrypt.
			auth.decryptREST("not cipher text");
			fail();
		} catch (AgentException e) {
			assertSame(AgentExceptionCode.FailedToDecrypt, e.getExceptionCode());
		}
	}
}
