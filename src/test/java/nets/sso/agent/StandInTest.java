/*
 * Checks that AuthCheck depends on the StandIn server being up. While it runs, a GET to localhost
 * resolves a provider and site S1 and reports a first access. After StandIn.stop() the same check
 * reports that the SSO is unavailable.
 */
package nets.sso.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import nets.sso.agent.web.v2020.authcheck.AuthCheck;
import nets.sso.agent.web.v2020.common.enums.AuthStatus;

/**
 * With the stand-in running the agent finds its provider and site; without it the SSO is unavailable.
 */
public class StandInTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	/**
	 * Builds a new request and AuthCheck on each call, so the second call sees the stopped server.
	 * The server name localhost is what yields site S1.
	 */
	private static AuthStatus checkLogon() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
		request.setServerName("localhost");
		AuthCheck auth = new AuthCheck(request, new MockHttpServletResponse());
		assertNotNull(auth.getSsoProvider());
		assertEquals("S1", auth.getSsoSite().getCode());
		return auth.checkLogon();
	}

	@Test
	public void firstAccessWhileRunningUnavailableWhenStopped() throws Exception {
		assertEquals(AuthStatus.SSOFirstAccess, checkLogon());
		StandIn.stop();
		try {
			assertEquals(AuthStatus.SSOUnAvailable, checkLogon());
		} finally {
			// restart sits in finally so the server is running again for later tests even when the
			// assertion fails.
			StandIn.restart();
		}
	}
}
