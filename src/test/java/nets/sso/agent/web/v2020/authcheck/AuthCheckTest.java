package nets.sso.agent.web.v2020.authcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import nets.sso.agent.StandIn;
import nets.sso.agent.v2020.common.crypto.CryptEncType;
import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.enums.AuthStatus;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.conf.SSOProvider;

/**
 * The SSO round trip through AuthCheck: logon check, JSON, sending to the SSO, receiving the logon, logoff, messages.
 */
public class AuthCheckTest {

	private static final String BACK = "http://localhost:8080/page", NEXT = "http://127.0.0.1:8080/next", LAST = "http://localhost:8080/last";

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	/**
	 * Params are alternating name, value pairs, and an odd count throws; the host picks the site.
	 */
	private static MockHttpServletRequest request(String host, Cookie[] cookies, String... params) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/page");
		request.setServerName(host);
		request.setCookies(cookies);
		for (int i = 0; i < params.length; i += 2)
			request.addParameter(params[i], params[i + 1]);
		return request;
	}

	/** Signs on at the stand-in and posts its fields to the site's logon page. */
	private static MockHttpServletResponse signOn(MockHttpServletRequest request, String user, boolean redirect) throws Exception {
		// The site given to StandIn follows the host, S1 for localhost and S2 otherwise, with BACK
		// as the return URL.
		request.setParameters(StandIn.signOn(user, "localhost".equals(request.getServerName()) ? "S1" : "S2", BACK));
		MockHttpServletResponse response = new MockHttpServletResponse();
		// logon must succeed. As the first test shows, redirect true gives an HTTP redirect to
		// BACK and false gives a page posting to it.
		assertTrue(new AuthCheck(request, response).logon(redirect));
		return response;
	}

	/** logon(false) of a post of these parameters. */
	private static MockHttpServletResponse logon(String... params) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The boolean logon returns is dropped; callers look only at the response.
		new AuthCheck(request("localhost", null, params), response).logon(false);
		return response;
	}

	/** The response is a page posting to the action with these hidden name-value pairs. */
	private static void assertPosts(MockHttpServletResponse response, String action, String... hidden) throws Exception {
		String page = response.getContentAsString();
		// A posting page has both the action attribute and the script that submits the form named
		// form; the page text becomes the failure message.
		assertTrue(page, page.contains("action=\"" + action + "\"") && page.contains("document.forms.form.submit();"));
		for (int i = 0; i < hidden.length; i += 2)
			assertTrue(page, page.contains("name=\"" + hidden[i] + "\" value=\"" + hidden[i + 1] + "\""));
	}

	/**
	 * Counts StandIn visit records that contain the session id between spaces, so a repeated check
	 * shows up as a second record.
	 */
	private static int visits(String session) {
		int n = 0;
		for (String visit : StandIn.server().getVisits())
			n += visit.contains(" " + session + " ") ? 1 : 0;
		return n;
	}

	private static String url(String url) throws Exception {
		// UTF-8 URL encoding, in the form returnURL and Urls entries are expected to take.
		return URLEncoder.encode(url, "UTF-8");
	}

	@Test
	public void logonThenCheckLogonOnMediumAndBasicSites() throws Exception {
		// Runs once per site. The user names usertrue and userfalse, from "user" + medium, keep
		// the two sessions apart.
		for (String host : new String[] { "localhost", "127.0.0.1" }) {
			boolean medium = "localhost".equals(host);
			MockHttpServletResponse logon = signOn(request(host, null), "user" + medium, medium);
			if (medium)
				assertEquals(BACK, logon.getRedirectedUrl());
			else
				assertPosts(logon, BACK);
			Cookie[] cookies = logon.getCookies();
			MockHttpServletResponse response = new MockHttpServletResponse();
			AuthCheck auth = new AuthCheck(request(host, cookies), response);
			assertSame(AuthStatus.SSOSuccess, auth.checkLogon());
			// A second checkLogon on the same AuthCheck gives the same status.
			assertSame(AuthStatus.SSOSuccess, auth.checkLogon());
			assertEquals("user" + medium, auth.getUserID());
			assertEquals("user" + medium, auth.getUserInfo("name"));
			assertEquals("Dept-user" + medium, auth.getUserInfo("dept"));
			// The sign-on sets exactly two attributes, name and dept.
			assertEquals(2, auth.getUserInfoCollection().size());
			String session = auth.getSessionValue();
			// The session value is 32 characters long.
			assertEquals(32, session.length());
			// Only the medium site writes an NSSO_TOKEN cookie during the check.
			assertEquals(medium, response.getCookie("NSSO_TOKEN") != null);
			// ACSLOG is set to the session value, and one visit is recorded for that session.
			assertEquals(session, response.getCookie("ACSLOG").getValue());
			assertEquals(1, visits(session));

			response = new MockHttpServletResponse();
			// Sending ACSLOG with the session already in it, together with the first two logon
			// cookies, makes checkLogon neither set ACSLOG again nor record a second visit.
			Cookie[] again = { cookies[0], cookies[1], new Cookie("ACSLOG", session) };
			assertSame(AuthStatus.SSOSuccess, new AuthCheck(request(host, again), response).checkLogon());
			assertNull(response.getCookie("ACSLOG"));
			assertEquals(1, visits(session));
		}
	}

	@Test
	public void checkLogonJsonGivesUserOrStatus() throws Exception {
		Cookie[] cookies = signOn(request("127.0.0.1", null), "json1", true).getCookies();
		String json = new AuthCheck(request("127.0.0.1", cookies), new MockHttpServletResponse()).checkLogonJson();
		assertTrue(json, json.contains("\"authStatus\": \"SSOSuccess\"") && json.contains("\"userId\": \"json1\"")
				&& json.contains("{\"key\":\"dept\", \"value\":\"Dept-json1\"}"));
		json = new AuthCheck(request("localhost", null), new MockHttpServletResponse()).checkLogonJson();
		assertTrue(json, json.contains("\"result\": true") && json.contains("\"authStatus\": \"SSOFirstAccess\""));
		// checkLogon runs first to get the session value that keys the attribute cookie.
		AuthCheck auth = new AuthCheck(request("127.0.0.1", cookies), new MockHttpServletResponse());
		auth.checkLogon();
		// Replaces the second cookie with NSSO_ATTR carrying name=O"Neil\ URL-encoded and
		// TDES-encrypted under the session value, so the JSON must show the quote and backslash
		// escaped.
		cookies[1] = new Cookie("NSSO_ATTR", SSOCrypt.getInstance().encrypt(CryptEncType.TDES, auth.getSessionValue(), "name=" + url("O\"Neil\\")));
		json = new AuthCheck(request("127.0.0.1", cookies), new MockHttpServletResponse()).checkLogonJson();
		assertTrue(json, json.contains("\"value\":\"O\\\"Neil\\\\\"}"));
		// A malformed token gives result false and the InvalidTokenFormat code instead of a
		// status.
		json = new AuthCheck(request("127.0.0.1", new Cookie[] { new Cookie("NSSO_TOKEN", "broken") }), new MockHttpServletResponse()).checkLogonJson();
		assertTrue(json, json.contains("\"result\": false,\"errorCode\": " + AgentExceptionCode.InvalidTokenFormat.getValue() + ","));
	}

	@Test
	public void trySSORedirectsOrMovesTheWindow() throws Exception {
		MockHttpServletRequest request = request("localhost", null);
		request.setQueryString("a=1&b=2");
		String url = "http://localhost:9090/sso?returnURL=" + url("http://localhost/page?a=1&b=2") + "&ssosite=S1";
		MockHttpServletResponse response = new MockHttpServletResponse();
		AuthCheck auth = new AuthCheck(request, response);
		assertEquals(url, auth.getTrySSOUrl());
		auth.trySSO();
		assertEquals(url, response.getRedirectedUrl());
		// trySSO leaves checkLogon at SSOFirstAccess, since the request has no cookies.
		assertSame(AuthStatus.SSOFirstAccess, auth.checkLogon());
		// getTrySSOScript wraps the same URL in a location.href script.
		assertEquals("<script type=\"text/javascript\">location.href=\"" + url + "\";</script>", auth.getTrySSOScript());
		try {
			// With navRedirectYn false, trySSO writes a script page instead of redirecting; with
			// frameTopYn also true, the script sets top.location instead.
			StandIn.setPolicy("agent.navRedirectYn", "false");
			response = new MockHttpServletResponse();
			new AuthCheck(request, response).trySSO();
			assertTrue(response.getContentAsString().contains(">location.href=\"" + url));
			StandIn.setPolicy("agent.frameTopYn", "true");
			response = new MockHttpServletResponse();
			new AuthCheck(request, response).trySSO();
			assertTrue(response.getContentAsString().contains(">top.location.href=\"" + url));
		} finally {
			// Restores both policies so later tests see plain redirects again.
			StandIn.setPolicy("agent.navRedirectYn", "true");
			StandIn.setPolicy("agent.frameTopYn", "false");
		}
		// AUTHCHK F without AUTHERR gives SSOFail, and in that state no try script is produced.
		auth = new AuthCheck(request("localhost", new Cookie[] { new Cookie("AUTHCHK", "F") }), new MockHttpServletResponse());
		assertSame(AuthStatus.SSOFail, auth.checkLogon());
		assertEquals("", auth.getTrySSOScript());
	}

	@Test
	public void logonBranches() throws Exception {
		// With the SPA header, a successful logon leaves only cookies: no redirect and an empty
		// body.
		MockHttpServletRequest spa = request("127.0.0.1", null);
		spa.addHeader("SSOAgent-Type", "SPA");
		MockHttpServletResponse response = signOn(spa, "spa1", true);
		assertNotNull(response.getCookie("NSSO_TOKEN"));
		assertNull(response.getRedirectedUrl());
		assertEquals("", response.getContentAsString());

		// An errorCode from the SSO sets AUTHCHK to F and AUTHERR to the code, and the page posts
		// the code back to returnURL as nsso_error_code.
		response = logon("ssosite", "S1", "errorCode", "11080002", "returnURL", BACK);
		assertEquals("F", response.getCookie("AUTHCHK").getValue());
		assertEquals("11080002", response.getCookie("AUTHERR").getValue());
		assertPosts(response, BACK, "nsso_error_code", "11080002");
		try {
			// When S1 has a loginUrl, an error post goes there instead and carries returnURL; the
			// policy is emptied afterwards.
			StandIn.setPolicy("S1.loginUrl", LAST);
			assertPosts(logon("errorCode", "1", "returnURL", BACK), LAST, "returnURL", BACK);
		} finally {
			StandIn.setPolicy("S1.loginUrl", "");
		}

		// A Urls entry has the form mode|site|encoded URL, and entries are joined by commas.
		String rest = "LOGOUT|S1|" + url(LAST);
		// Clear mode expires AUTHCHK and AUTHERR, then posts to the first entry's URL with its
		// site, the rest of the chain and returnURL. Here that is NEXT for S2, leaving the LOGOUT
		// entry for S1 to run next.
		response = logon("mode", "clear", "returnURL", BACK, "Urls", "NA_CLEAR|S2|" + url(NEXT) + "," + rest);
		assertEquals(0, response.getCookie("AUTHCHK").getMaxAge());
		assertEquals(0, response.getCookie("AUTHERR").getMaxAge());
		assertPosts(response, NEXT, "ssosite", "S2", "Urls", rest, "returnURL", BACK);

		for (String away : new String[] { "http://evil.example/x", "/\\evil.example/x" }) {
			MockHttpServletRequest request = request("localhost", null);
			request.setParameters(StandIn.signOn("away1", "S1", away));
			response = new MockHttpServletResponse();
			assertTrue(new AuthCheck(request, response).logon(true));
			assertEquals("http://localhost:8080/", response.getRedirectedUrl());
		}
		try {
			// A logon post with a site but no artifactID is refused with LogonMissingArtifactID.
			logon("ssosite", "S1", "returnURL", BACK);
			fail();
		} catch (AgentException e) {
			assertSame(AgentExceptionCode.LogonMissingArtifactID, e.getExceptionCode());
		}
		try {
			// An artifactID without a site is refused with LogonMissingWebAppID.
			logon("artifactID", "x");
			fail();
		} catch (AgentException e) {
			assertSame(AgentExceptionCode.LogonMissingWebAppID, e.getExceptionCode());
		}

		// A null response is enough for reading the provider.
		SSOProvider held = new AuthCheck(request("localhost", null), null).getSsoProvider();
		// The provider is cached. If held.getPolicyVer() is 7, an NSSO_POLICY_VER cookie of 7
		// reuses the same object, while 8 yields a new one.
		String same = String.valueOf(held.getPolicyVer()), higher = String.valueOf(held.getPolicyVer() + 1);
		assertSame(held, new AuthCheck(request("localhost", new Cookie[] { new Cookie("NSSO_POLICY_VER", same) }), null).getSsoProvider());
		assertNotSame(held, new AuthCheck(request("localhost", new Cookie[] { new Cookie("NSSO_POLICY_VER", higher) }), null).getSsoProvider());
		// A policyVersion parameter above the held version makes logon replace the provider.
		// errorCode 1 takes the error path seen above, so no artifact is needed.
		AuthCheck auth = new AuthCheck(request("localhost", null, "policyVersion", higher, "errorCode", "1"), new MockHttpServletResponse());
		held = auth.getSsoProvider();
		auth.logon(true);
		assertNotSame(held, auth.getSsoProvider());
	}

	@Test
	public void logoffDeletesCookiesAndPostsOn() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// logoff without Urls expires NSSO_TOKEN and NSSO_ATTR and posts to returnURL.
		new AuthCheck(request("localhost", null, "returnURL", BACK), response).logoff();
		assertEquals(0, response.getCookie("NSSO_TOKEN").getMaxAge());
		assertEquals(0, response.getCookie("NSSO_ATTR").getMaxAge());
		assertPosts(response, BACK);
		String rest = "LOGOUT|S1|" + url(LAST);
		response = new MockHttpServletResponse();
		// With a Urls chain, logoff posts to the first entry, NEXT for S2, and passes on the
		// remaining LOGOUT entry with returnURL.
		new AuthCheck(request("localhost", null, "returnURL", BACK, "Urls", "LOGOUT|S2|" + url(NEXT) + "," + rest), response).logoff();
		assertPosts(response, NEXT, "ssosite", "S2", "returnURL", BACK, "Urls", rest);
	}

	@Test
	public void errorFlagsAndMessages() throws Exception {
		// AUTHCHK F with AUTHERR 11080002 gives SSOAccessDenied, and the AUTHERR cookie is then
		// expired.
		Cookie[] flags = { new Cookie("AUTHCHK", "F"), new Cookie("AUTHERR", "11080002") };
		MockHttpServletResponse response = new MockHttpServletResponse();
		AuthCheck auth = new AuthCheck(request("localhost", flags), response);
		assertSame(AuthStatus.SSOAccessDenied, auth.checkLogon());
		assertEquals(0, response.getCookie("AUTHERR").getMaxAge());
		// getErrMsg gives English by default. Passing "ko", or sending Korean as the request's
		// preferred locale, gives the Korean text.
		assertEquals("Access is denied.", auth.getErrMsg());
		assertEquals("접근이 거부됨", auth.getErrMsg("ko"));
		MockHttpServletRequest korean = request("localhost", flags);
		korean.addPreferredLocale(Locale.KOREAN);
		auth = new AuthCheck(korean, new MockHttpServletResponse());
		auth.checkLogon();
		assertEquals("접근이 거부됨", auth.getErrMsg());

		// An unknown artifact makes the server answer 11020003, which is posted back to BACK.
		response = logon("ssosite", "S1", "artifactID", "unknown", "returnURL", BACK);
		assertPosts(response, BACK, "nsso_error_code", "11020003");
		// The cookies from that response make the next checkLogon return SSOFail.
		auth = new AuthCheck(request("localhost", response.getCookies()), new MockHttpServletResponse());
		assertSame(AuthStatus.SSOFail, auth.checkLogon());
		// A code with no message text gives the code, a colon, and a fallback that names the code.
		assertTrue(auth.getErrMsg(), auth.getErrMsg().startsWith("11020003:No message of code '11020003'"));
	}
}
