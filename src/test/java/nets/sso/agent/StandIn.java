package nets.sso.agent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nets.sso.agent.web.v2020.conf.SSOConfig;
import nets.sso.stub.StandInSsoServer;

/**
 * Test fixture: one stand-in SSO server per JVM on a free port, with a temp copy of its policy and agent settings
 * that point the agent at it.
 */
public class StandIn {

	private static File policy;

	private static int port;

	private static StandInSsoServer server;

	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		if (policy == null) {
			File dir = Files.createTempDirectory("standin").toFile();
			policy = new File(dir, "policy.properties");
			Files.copy(new File("stubs/policy.properties").toPath(), policy.toPath());
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			Properties settings = new Properties();
			settings.setProperty("agentCode", "TEST");
			settings.setProperty("providers", "P1");
			settings.setProperty("P1.serviceUrl", "http://localhost:" + port + "/service");
			settings.setProperty("P1.cryptoType", "TDES");
			settings.setProperty("P1.cryptoKey", "P1-provider-key-of-the-tests");
			File file = new File(dir, "nsso-agent.properties");
			try (OutputStream out = new FileOutputStream(file)) {
				settings.store(out, "Agent settings of the tests");
			}
			System.setProperty(SSOConfig.CONFIG_PROPERTY, file.getPath());
		}
		server = StandInSsoServer.start(port, policy, new File(System.getProperty(SSOConfig.CONFIG_PROPERTY)));
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop();
		server = null;
	}

	/** The running stand-in, or null. */
	public static StandInSsoServer server() {
		return server;
	}

	/** Starts it again on the same port. */
	public static synchronized void restart() throws Exception {
		stop();
		start();
	}

	/** Sets the policy key, raises policyVer and has the agent load the policy again (comments of the copy are dropped). */
	public static synchronized void setPolicy(String key, String value) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(policy)) {
			properties.load(in);
		}
		properties.setProperty(key, value);
		properties.setProperty("policyVer", String.valueOf(Integer.parseInt(properties.getProperty("policyVer", "0")) + 1));
		try (OutputStream out = new FileOutputStream(policy)) {
			properties.store(out, null);
		}
		SSOConfig config = SSOConfig.getInstance();
		if (config != null)
			config.reLoad();
	}

	/** Signs on at the stand-in's page like a browser; gives the hidden fields it posts back to the site. */
	public static Map<String, String> signOn(String userID, String siteCode, String returnURL) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/sso").openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		String form = "userID=" + URLEncoder.encode(userID, "UTF-8") + "&ssosite=" + URLEncoder.encode(siteCode, "UTF-8")
				+ "&returnURL=" + URLEncoder.encode(returnURL, "UTF-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				page.write(buffer, 0, n);
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		Matcher m = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page.toString("UTF-8"));
		while (m.find())
			fields.put(m.group(1), m.group(2).replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
		return fields;
	}
}
