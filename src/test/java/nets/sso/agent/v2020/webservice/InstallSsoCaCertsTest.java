package nets.sso.agent.v2020.webservice;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import nets.sso.stub.StandInSsoServer;

/**
 * Installing an https server's chain into '~/ssocacerts'.
 */
public class InstallSsoCaCertsTest {

	private static final String HOME = System.getProperty("user.home");

	/** Sets user.home to a new temp dir, or back to its first value, and forgets the loaded 'ssocacerts'. */
	public static void newHome(boolean temp) throws Exception {
		System.setProperty("user.home", temp ? Files.createTempDirectory("home").toString() : HOME);
		Field instance = SsoCaCerts.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** A TLS context of a new self-signed key of localhost. */
	public static SSLContext selfSigned() throws Exception {
		File keys = new File(Files.createTempDirectory("key").toFile(), "key.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(),
				"-storepass", "changeit", "-keyalg", "RSA", "-alias", "k", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1").start();
		assertEquals(0, keytool.waitFor());
		return StandInSsoServer.sslContext(keys);
	}

	private static HttpsServer server() throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
		server.start();
		return server;
	}

	private static Certificate installed(HttpsServer server, String path) throws Exception {
		InstallSsoCaCerts.install("https://localhost:" + server.getAddress().getPort() + path, null);
		server.stop(0);
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(new ByteArrayInputStream(SsoCaCerts.getInstance().getBytesSsoCaCerts()), "changeit".toCharArray());
		assertArrayEquals(Files.readAllBytes(SsoCaCerts.getFile().toPath()), SsoCaCerts.getInstance().getBytesSsoCaCerts());
		return keyStore.getCertificate("localhost-1");
	}

	@After
	public void restoreHome() throws Exception {
		newHome(false);
	}

	/** The chain goes under alias 'localhost-1'; a second server of the same host, named with no path, replaces it; http or no URL does nothing. */
	@Test
	public void installsTheChainUnderTheHostAliasAndReloads() throws Exception {
		newHome(true);
		InstallSsoCaCerts.install("", null);
		InstallSsoCaCerts.install("http://localhost:1/service", null);
		assertFalse(SsoCaCerts.getFile().exists());
		assertNull(SsoCaCerts.getInstance());

		Certificate first = installed(server(), "/service");
		assertNotNull(first);
		Certificate second = installed(server(), "");
		assertNotEquals(first, second);
	}
}
