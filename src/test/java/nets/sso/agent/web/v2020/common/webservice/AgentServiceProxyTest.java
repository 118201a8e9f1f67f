/*
 * Starts two https servers, each with its own self-signed certificate, sharing a settings file
 * whose key the proxy also uses, and calls checkLive through AgentServiceProxy. The order matters.
 * An unvalidated call leaves SsoCaCerts empty, the first validated call installs the trusted
 * server's chain, and a validated call to the other server then fails.
 */
package nets.sso.agent.web.v2020.common.webservice;

import static nets.sso.agent.v2020.webservice.InstallSsoCaCertsTest.newHome;
import static nets.sso.agent.v2020.webservice.InstallSsoCaCertsTest.selfSigned;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import nets.sso.agent.v2020.common.crypto.CryptEncType;
import nets.sso.agent.v2020.webservice.SsoCaCerts;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.conf.SSOProvider;
import nets.sso.stub.StandInSsoServer;

/**
 * Calls to an https provider: validated against 'ssocacerts', or trusting any certificate.
 */
public class AgentServiceProxyTest {

	/** Installs the chain on the first validated call, refuses a server not among it; without validation any goes. */
	@Test
	public void validatesAgainstTheInstalledChain() throws Exception {
		File settings = Files.createTempFile("settings", ".properties").toFile();
		Files.write(settings.toPath(), "providers=P\nP.cryptoKey=https-key".getBytes());
		// Port 0 lets the system pick a free port, which proxy reads back through getPort.
		StandInSsoServer trusted = StandInSsoServer.start(0, new File("stubs/policy.properties"), settings, selfSigned());
		StandInSsoServer other = StandInSsoServer.start(0, new File("stubs/policy.properties"), settings, selfSigned());
		newHome(true);
		try {
			assertTrue(proxy(other, false).checkLive());
			assertNull(SsoCaCerts.getInstance());
			assertTrue(proxy(trusted, true).checkLive());
			assertNotNull(SsoCaCerts.getInstance());
			try {
				proxy(other, true).checkLive();
				fail();
			} catch (AgentException e) {
				// The refusal surfaces as FailedToCallSSOService, not as a TLS exception.
				assertEquals(AgentExceptionCode.FailedToCallSSOService, e.getExceptionCode());
			}
		} finally {
			newHome(false);
			trusted.stop();
			other.stop();
		}
	}

	private static AgentServiceProxy proxy(StandInSsoServer server, boolean validate) {
		return new AgentServiceProxy(new SSOProvider("https://localhost:" + server.getPort() + "/service", CryptEncType.TDES, "https-key"), validate);
	}
}
