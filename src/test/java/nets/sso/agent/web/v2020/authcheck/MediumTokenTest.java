/*
 * Exercises AuthCheck.checkLogon for site S1 with mock GET requests, and check asserts both the
 * returned status and the error code. Tokens come either from AuthTokenTest.token, encrypted with
 * the site's key and aged by seconds, or from logon, which signs a user on at StandIn and posts
 * the returned parameters to AuthCheck.logon. StandIn must be started before any test. Tests that
 * switch its policy restore the values in finally, so later tests see the defaults again.
 */
package nets.sso.agent.web.v2020.authcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;

import javax.servlet.http.Cookie;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import nets.sso.agent.StandIn;
import nets.sso.agent.web.v2020.common.enums.AuthStatus;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.util.DateUtil;
import nets.sso.agent.web.v2020.conf.SSOSite;

/**
 * The token rules of the MEDIUM site S1, its device DNA, duplication and MFA checks, and the device-header logon.
 */
public class MediumTokenTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	/**
	 * Every request carries User-Agent "A"; the device DNA test swaps it to break the binding.
	 */
	private static MockHttpServletRequest request(Cookie... cookies) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
		request.setCookies(cookies);
		request.addHeader("User-Agent", "A");
		return request;
	}

	private static AuthCheck check(MockHttpServletRequest request, AuthStatus status, AgentExceptionCode code) throws Exception {
		AuthCheck auth = new AuthCheck(request, new MockHttpServletResponse());
		assertEquals(status, auth.checkLogon());
		assertEquals(code.getValue(), auth.getErrCode());
		return auth;
	}

	/**
	 * The cast holds because every AuthCheck in this class is built with a
	 * MockHttpServletResponse.
	 */
	private static MockHttpServletResponse response(AuthCheck auth) {
		return (MockHttpServletResponse) auth.getResponse();
	}

	/** Signs the user on at the stand-in, then logs on at S1 with its artifact. */
	private static AuthCheck logon(String user) throws Exception {
		MockHttpServletRequest request = request();
		request.setMethod("POST");
		request.addParameters(StandIn.signOn(user, "S1", "http://localhost:8080/"));
		AuthCheck auth = new AuthCheck(request, new MockHttpServletResponse());
		assertTrue(auth.logon(true));
		return auth;
	}

	@Test
	public void validTokenPassesAndIsRewrittenWithItsIdleTimeMoved() throws Exception {
		SSOSite site = AuthTokenTest.site("S1");
		String token = AuthTokenTest.token(site, "user1", 120);
		AuthToken old = new AuthToken(null, site, "/", "");
		old.initialize(token);
		AuthCheck auth = check(request(new Cookie("NSSO_TOKEN", token)), AuthStatus.SSOSuccess, AgentExceptionCode.NoException);
		assertEquals("user1", auth.getUserID());

		AuthToken written = new AuthToken(null, site, "/", "");
		written.initialize(response(auth).getCookie("NSSO_TOKEN").getValue());
		assertEquals("user1", written.getUserID());
		assertEquals(old.getSessionValue(), written.getSessionValue());
		assertEquals(old.getWhenSSO(), written.getWhenSSO());
		// The token arrived 120 seconds old, so an idle time within 5 seconds of now shows it was
		// refreshed, while the sso time above was kept.
		assertTrue(Math.abs(DateUtil.getUtcNow().getTime() - written.getWhenIdl().getTime()) < 5000);
		check(request(response(auth).getCookies()), AuthStatus.SSOSuccess, AgentExceptionCode.NoException);
	}

	@Test
	public void tokenRulesRefuseTheToken() throws Exception {
		SSOSite site = AuthTokenTest.site("S1");
		// 28801 s is 8 hours plus one second and 3601 s is one hour plus one second; the first
		// must count as expired, the second only as idle.
		check(request(new Cookie("NSSO_TOKEN", AuthTokenTest.token(site, "user1", 28801))), AuthStatus.SSOFail, AgentExceptionCode.TokenExpired);
		check(request(new Cookie("NSSO_TOKEN", AuthTokenTest.token(site, "user1", 3601))), AuthStatus.SSOFail, AgentExceptionCode.TokenIdleTimeout);
		String good = AuthTokenTest.token(site, "user1", 0);
		MockHttpServletRequest other = request(new Cookie("NSSO_TOKEN", good));
		other.setRemoteAddr("10.1.2.3");
		check(other, AuthStatus.SSOFail, AgentExceptionCode.MismatchIP);
		// Cutting the trailing two characters must give a format error, not an expiry.
		check(request(new Cookie("NSSO_TOKEN", good.substring(0, good.length() - 2))), AuthStatus.SSOFail, AgentExceptionCode.InvalidTokenFormat);
	}

	@Test
	public void deviceDnaBindsTheTokenToTheHeaders() throws Exception {
		StandIn.setPolicy("deviceDna", "true");
		StandIn.setPolicy("agent.deviceDnaYn", "true");
		try {
			MockHttpServletResponse response = response(logon("dnaUser"));
			assertNotNull(response.getCookie("NSSO_TOKENDNA"));
			check(request(response.getCookies()), AuthStatus.SSOSuccess, AgentExceptionCode.NoException);
			MockHttpServletRequest other = request(response.getCookies());
			// addHeader appends a value rather than replacing it, so the old one is removed first;
			// otherwise "A" would still be the first value read.
			other.removeHeader("User-Agent");
			other.addHeader("User-Agent", "B");
			check(other, AuthStatus.SSOFail, AgentExceptionCode.CorruptedCookies);
		} finally {
			StandIn.setPolicy("agent.deviceDnaYn", "false");
			StandIn.setPolicy("deviceDna", "false");
		}
	}

	@Test
	public void olderSessionGivesWayToTheNewerOne() throws Exception {
		Cookie[] older = response(logon("dupUser")).getCookies();
		Cookie[] newer = response(logon("dupUser")).getCookies();
		TimeZone zone = TimeZone.getDefault();
		StandIn.setPolicy("S1.token.dupCheckSeconds", "0");
		try {
			// With the default zone at +09:00, a duplication time left in UTC would parse nine
			// hours off and fail the 60-second bound below, so the test needs it in local time.
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
			check(request(newer), AuthStatus.SSOSuccess, AgentExceptionCode.NoException);
			// The older session's cookies are refused once a newer session exists for the same
			// user.
			AuthCheck auth = check(request(older), AuthStatus.SSOFail, AgentExceptionCode.SessionDuplicationCheckedLastPriority);
			assertEquals("127.0.0.1", auth.getDuplicationIP());
			long time = new SimpleDateFormat("yyyyMMddHHmmss").parse(auth.getDuplicationTime()).getTime();
			assertTrue(Math.abs(System.currentTimeMillis() - time) < 60000);
		} finally {
			TimeZone.setDefault(zone);
			StandIn.setPolicy("S1.token.dupCheckSeconds", "60");
		}
	}

	@Test
	public void mfaCookieIsSetAtLogonAndChecked() throws Exception {
		StandIn.setPolicy("mfa.enable", "true");
		try {
			MockHttpServletResponse response = response(logon("mfaUser"));
			assertNotNull(response.getCookie("NSSO_MFA"));
			check(request(response.getCookies()), AuthStatus.SSOSuccess, AgentExceptionCode.NoException);
			Cookie[] without = Arrays.stream(response.getCookies()).filter(c -> !c.getName().equals("NSSO_MFA")).toArray(Cookie[]::new);
			// Removing only NSSO_MFA from otherwise valid cookies must fail the two-factor check.
			check(request(without), AuthStatus.SSOFail, AgentExceptionCode.tfaFailedValidate);
		} finally {
			StandIn.setPolicy("mfa.enable", "false");
		}
	}

	@Test
	public void deviceHeaderLogsOnWithAServerSession() throws Exception {
		String session = logon("hdrUser").getSessionValue();
		MockHttpServletRequest request = request();
		// Only this header carries the session value; the request has no cookies.
		request.addHeader("NSSO-TOKEN", session);
		AuthCheck auth = check(request, AuthStatus.SSOSuccess, AgentExceptionCode.NoException);
		assertEquals("hdrUser", auth.getUserID());
		assertEquals(session, auth.getSessionValue());
		assertEquals("Dept-hdrUser", auth.getUserInfoCollection().get("dept"));
		MockHttpServletResponse response = response(auth);
		assertNotNull(response.getCookie("NSSO_ATTR"));
		// The policy version cookie must equal the version of the provider that AuthCheck used.
		assertEquals(String.valueOf(auth.getSsoProvider().getPolicyVer()), response.getCookie("NSSO_POLICY_VER").getValue());
		// The cookies written by the header logon then suffice on their own.
		check(request(response.getCookies()), AuthStatus.SSOSuccess, AgentExceptionCode.NoException);

		request = request();
		request.addHeader("NSSO-TOKEN", "unknown");
		check(request, AuthStatus.SSOFail, AgentExceptionCode.NoExistUserIDSessionValue);
	}
}
