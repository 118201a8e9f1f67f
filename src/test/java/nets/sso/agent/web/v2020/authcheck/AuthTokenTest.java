/*
 * Checks that AuthToken reads back a token built from the site's own token crypto, rewrites it,
 * and refuses broken or foreign tokens with specific codes. The token and site helpers are
 * package-level so MediumTokenTest builds its cookies the same way. Each token is the encrypted
 * comma-separated key=value text, then a 16-character suffix, then "81".
 */
package nets.sso.agent.web.v2020.authcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import nets.sso.agent.v2020.common.crypto.CryptEncType;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.util.DateUtil;
import nets.sso.agent.web.v2020.conf.SSOProvider;
import nets.sso.agent.web.v2020.conf.SSOSite;

public class AuthTokenTest {

	static final String PRE = "0123456789abcdef";

	static final String POST = "FEDCBA9876543210";

	/**
	 * A version 8 token of the layout CompatibleToken writes, with its times this many seconds ago.
	 */
	static String token(SSOSite site, String user, long secondsAgo) throws AgentException {
		// All four times share one value, DateUtil.getUtcNow() minus secondsAgo seconds; for
		// example, 120 gives a time two minutes back, so one argument sets the token's age.
		String time = DateUtil.format("yyyyMMddHHmmss", new java.util.Date(DateUtil.getUtcNow().getTime() - secondsAgo * 1000));
		return site.getTokenConfig().encrypt("ver=8,prv=" + time + ",idl=" + time + ",dup=" + time + ",sso=" + time
				+ ",id=" + user + ",ip=127.0.0.1,session=" + PRE + ",acl=USER") + POST + "81";
	}

	static SSOSite site(String code) throws Exception {
		SSOProvider provider = new SSOProvider(null, CryptEncType.TDES, "key");
		// The path is relative, so the tests must run with the project root as the working
		// directory.
		provider.load(new String(Files.readAllBytes(Paths.get("stubs/policy.properties")), "UTF-8"));
		return provider.getSSOSite(code);
	}

	@Test
	public void tokenWrittenByCompatibleTokenIsReadBack() throws Exception {
		SSOSite site = site("S1");
		AuthToken token = new AuthToken(null, site, "/", "");
		token.initialize(token(site, "user1", 120));

		MockHttpServletResponse response = new MockHttpServletResponse();
		token.update("http", response);
		String written = response.getCookie("NSSO_TOKEN").getValue();
		// The rewritten cookie must differ from a token of the same age, so update may not just
		// echo its input.
		assertNotEquals(token(site, "user1", 120), written);

		AuthToken read = new AuthToken(null, site, "/", "");
		read.initialize(written);
		assertEquals("user1", read.getUserID());
		// The session value joins the encrypted session field with the 16-character suffix, giving
		// "0123456789abcdefFEDCBA9876543210".
		assertEquals(PRE + POST, read.getSessionValue());
		assertEquals("127.0.0.1", read.getUserIP());
		assertEquals("USER", read.getAclRole());
		assertEquals(token.getWhenSSO(), read.getWhenSSO());
	}

	@Test
	public void brokenTokensAreRefused() throws Exception {
		SSOSite site = site("S1");
		String good = token(site, "user1", 0);
		assertRefused(site, good.substring(0, good.length() - 1), AgentExceptionCode.InvalidTokenFormat);
		assertRefused(site, "00" + good, AgentExceptionCode.InvalidTokenFormat);
		// Only the trailing "81" changes, to "71", and that alone must fail the format check.
		assertRefused(site, good.substring(0, good.length() - 2) + "71", AgentExceptionCode.InvalidTokenFormat);
		assertRefused(site, token(site("S2"), "user1", 0), AgentExceptionCode.InvalidTokenFormat);
		assertRefused(site, site.getTokenConfig().encrypt("ver=8,session=" + PRE) + POST + "81", AgentExceptionCode.NoExistUserIDSessionValue);
	}

	private void assertRefused(SSOSite site, String token, AgentExceptionCode code) {
		try {
			new AuthToken(null, site, "/", "").initialize(token);
			fail("read " + token);
		} catch (AgentException e) {
			// Only AgentException is caught, so any other exception errors the test; codes are
			// compared by identity.
			assertSame(code, e.getExceptionCode());
		}
	}
}
