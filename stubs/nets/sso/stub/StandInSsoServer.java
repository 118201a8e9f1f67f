/*
 * Runs an HttpServer on the loopback address, or an HttpsServer when a TLS context is given,
 * taking its crypto type and key from the first provider in the settings file. Each /service call
 * re-reads the policy file into a fresh SSOProvider, decodes a ReceiveRequest and dispatches on
 * its method name. It answers with a SendRequest encrypted with the provider's key, while a
 * Refusal becomes an answer with status false and its code, and an unreadable request gets 400.
 * /sso creates a Session with a random 32-character value and a rising sequence number. It then
 * either issues a one-use artifact or embeds an encrypted logon response, depending on the site's
 * authentication type. The sessions map is shared by both paths, and checkDuplication reports the
 * session with the highest sequence number for the user.
 */
package nets.sso.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import nets.sso.agent.v2020.common.crypto.CryptEncType;
import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.v2020.webservice.ReceiveRequest;
import nets.sso.agent.v2020.webservice.SendRequest;
import nets.sso.agent.web.v2020.common.enums.WebApplicationAuthnType;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.util.Encode;
import nets.sso.agent.web.v2020.common.util.StrUtil;
import nets.sso.agent.web.v2020.conf.SSOProvider;
import nets.sso.agent.web.v2020.conf.SSOSite;

/**
 * A stand-in for the SSO server, not a sign-in service: any user ID signs on, without a password.
 * It lets the agent run on this machine: /service answers the agent's calls from what they send, with the
 * agent's own policy, request and crypto classes; /sso asks a user ID and posts the logon back to the site.
 * Sessions live in memory; the policy file is read again at each call.
 */
public class StandInSsoServer {

	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/** A signed-on user. */
	private static class Session {
		String value, userID, ip;
		Date time = new Date();
		long seq;
	}

	/** An answer of status false. */
	private static class Refusal extends Exception {
		final String code;

		Refusal(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final HttpServer server;

	private final File policyFile;

	private final CryptEncType cryptoType;

	private final String cryptoKey;

	private final SecureRandom random = new SecureRandom();

	private final AtomicLong sequence = new AtomicLong();

	/** Sessions by session value. */
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	/** Artifact ID to {session value, target site code}, usable once. */
	private final Map<String, String[]> artifacts = new ConcurrentHashMap<String, String[]>();

	/** "user site session time" of each logConnect. */
	private final List<String> visits = Collections.synchronizedList(new ArrayList<String>());

	/** The status each duplication request was given. */
	private final Map<String, String> duplications = new ConcurrentHashMap<String, String>();

	private StandInSsoServer(int port, File policyFile, CryptEncType cryptoType, String cryptoKey, SSLContext ssl) throws IOException {
		this.policyFile = policyFile;
		this.cryptoType = cryptoType;
		this.cryptoKey = cryptoKey;
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		if (ssl == null) {
			this.server = HttpServer.create(address, 0);
		} else {
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			this.server = https;
		}
		this.server.createContext("/service", this::service);
		this.server.createContext("/sso", this::sso);
	}

	/**
	 * Starts on loopback with the crypto of the settings file's first provider.
	 */
	public static StandInSsoServer start(int port, File policyFile, File settingsFile) throws Exception {
		return start(port, policyFile, settingsFile, null);
	}

	/**
	 * The same, over https with the TLS context when it is not null.
	 */
	public static StandInSsoServer start(int port, File policyFile, File settingsFile, SSLContext ssl) throws Exception {
		Properties settings = load(read(new FileInputStream(settingsFile)));
		String name = settings.getProperty("providers", "").split(",")[0].trim();
		CryptEncType type = CryptEncType.valueOf(settings.getProperty(name + ".cryptoType", "TDES").trim());
		String key = settings.getProperty(name + ".cryptoKey");
		if (key == null)
			throw new IllegalArgumentException("No '" + name + ".cryptoKey' in " + settingsFile);
		StandInSsoServer stub = new StandInSsoServer(port, policyFile, type, key.trim(), ssl);
		stub.server.start();
		return stub;
	}

	public void stop() {
		this.server.stop(0);
	}

	public int getPort() {
		return this.server.getAddress().getPort();
	}

	public List<String> getVisits() {
		return new ArrayList<String>(this.visits);
	}

	public Map<String, String> getDuplications() {
		return this.duplications;
	}

	/**
	 * A TLS context of the key in the keystore file, whose password is "changeit".
	 */
	public static SSLContext sslContext(File keyStoreFile) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	/**
	 * Args: port (9090), policy file (stubs/policy.properties), settings file (example/nsso-agent.properties),
	 * and a keystore file (password "changeit") to serve https instead of http.
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
		File policy = new File(args.length > 1 ? args[1] : "stubs/policy.properties");
		File settings = new File(args.length > 2 ? args[2] : "example/nsso-agent.properties");
		StandInSsoServer stub = start(port, policy, settings, args.length > 3 ? sslContext(new File(args[3])) : null);
		System.out.println("Stand-in SSO server (not a sign-in service) on " + (args.length > 3 ? "https" : "http") + "://localhost:" + stub.getPort() + "/sso and /service; stop it with Ctrl+C.");
		Thread.currentThread().join();
	}

	/** The agent's calls: an encrypted request, an encrypted response. */
	private void service(HttpExchange exchange) throws IOException {
		try {
			String policyText = read(new FileInputStream(this.policyFile));
			SSOProvider provider = provider(policyText);
			ReceiveRequest request;
			try {
				request = new ReceiveRequest(provider, read(exchange.getRequestBody()));
			} catch (AgentException e) {
				send(exchange, 400, "text/plain", "The request can't be read.");
				return;
			}
			SendRequest answer = answer(provider, request.getMethod(), "0", "");
			try {
				answer(request, provider, policyText, answer);
			} catch (Refusal e) {
				answer = answer(provider, request.getMethod(), e.code, e.getMessage());
			}
			send(exchange, 200, "text/plain", encrypt(provider, answer));
		} catch (Exception e) {
			send(exchange, 500, "text/plain", "The stand-in failed: " + e);
		}
	}

	private void answer(ReceiveRequest request, SSOProvider provider, String policyText, SendRequest answer) throws Exception {
		SSOSite site;
		switch (request.getMethod()) {
		case "getPolicy":
			answer.addData("policy", policyText);
			break;
		case "checkLive":
			break;
		case "logConnect":
			site = site(provider, request.getData("ssosite"));
			String token = String.valueOf(request.getData("authToken"));
			try {
				int post = token.length() - 1 - Character.digit(token.charAt(token.length() - 1), 10) - 16;
				Map<String, String> values = StrUtil.toMap(site.getTokenConfig().decrypt(token.substring(0, post)), ",", "=");
				this.visits.add(values.get("id") + " " + site.getCode() + " " + values.get("session") + token.substring(post, post + 16) + " " + time(new Date(), true));
			} catch (AgentException | RuntimeException e) {
				throw new Refusal("13040001", "The token can't be read.");
			}
			break;
		case "logonWebApplication":
			site = site(provider, request.getData("ssosite"));
			String id = String.valueOf(request.getData("artifactID"));
			String[] artifact = this.artifacts.get(id);
			if (artifact == null || !artifact[1].equals(site.getCode()) || !this.artifacts.remove(id, artifact))
				throw new Refusal("11020003", "Unknown or used artifact.");
			logonData(answer, provider, site, this.sessions.get(artifact[0]));
			break;
		case "logonWebApplicationUsingDeviceHeader":
			site = site(provider, request.getData("ssosite"));
			logonData(answer, provider, site, session(request.getData("deviceHeader"), null));
			answer.addData("domainAddCookie", provider.getConfigCookie() + "=" + provider.getPolicyVer());
			break;
		case "requestArtifact":
			Session session = session(request.getData("sessionValue"), request.getData("userID"));
			answer.addData("artifactID", newArtifact(session, site(provider, request.getData("targetID"))));
			break;
		case "updateDuplication":
			String status = request.getData("status");
			if (StrUtil.isNullOrEmpty(request.getData("reqid")) || !("Used".equals(status) || "Canceled".equals(status)))
				throw new Refusal("11060001", "Unknown duplication request or status.");
			this.duplications.put(request.getData("reqid"), status);
			break;
		case "checkDuplication":
			Session latest = null;
			for (Session each : this.sessions.values()) {
				if (each.userID.equals(request.getData("userID")) && (latest == null || each.seq > latest.seq))
					latest = each;
			}
			boolean duplicated = latest != null && !latest.value.equals(request.getData("sessionValue"));
			answer.addData("duplicated", String.valueOf(duplicated));
			if (duplicated) {
				answer.addData("dupIP", latest.ip);
				answer.addData("dupTime", time(latest.time, true));
			}
			break;
		default:
			throw new Refusal("11000001", "Unknown method '" + request.getMethod() + "'.");
		}
	}

	/** The browser page: a user-ID form, then a page posting the logon back to the site's logon page. */
	private void sso(HttpExchange exchange) throws IOException {
		try {
			boolean post = "POST".equalsIgnoreCase(exchange.getRequestMethod());
			Map<String, String> form = parseForm(post ? read(exchange.getRequestBody()) : exchange.getRequestURI().getRawQuery());
			String policyText = read(new FileInputStream(this.policyFile));
			SSOProvider provider = provider(policyText);
			String code = String.valueOf(form.get("ssosite"));
			SSOSite site = provider.getSSOSite(code);
			String logonPage = load(policyText).getProperty(code + ".logonPage");
			if (site == null || logonPage == null) {
				send(exchange, 400, "text/plain", "Unknown ssosite '" + code + "', or it has no logonPage.");
				return;
			}
			String returnURL = form.containsKey("returnURL") ? form.get("returnURL") : site.getUrl();
			String userID = form.containsKey("userID") ? form.get("userID").trim() : "";
			if (!post || !userID.matches("[A-Za-z0-9._@-]{1,64}")) {
				String message = !post ? "" : userID.isEmpty() ? "Enter a user ID." : "Use letters, digits and . _ @ - only.";
				send(exchange, 200, "text/html; charset=UTF-8", "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Stand-in SSO server</title></head><body>\n"
						+ "<h1>Stand-in SSO server</h1>\n<p>Not a sign-in service: any user ID signs on, without a password.</p>\n"
						+ (message.isEmpty() ? "" : "<p><strong>" + message + "</strong></p>\n")
						+ "<form method=\"post\" action=\"" + html(exchange.getRequestURI().getPath()) + "\">\n"
						+ hidden("returnURL", returnURL) + hidden("ssosite", code)
						+ "<label>User ID <input type=\"text\" name=\"userID\" autofocus/></label> <button type=\"submit\">Sign on</button>\n</form>\n</body></html>");
				return;
			}
			Session session = new Session();
			session.value = randomText(32);
			session.userID = userID;
			session.ip = exchange.getRemoteAddress().getAddress().getHostAddress();
			session.seq = this.sequence.incrementAndGet();
			this.sessions.put(session.value, session);

			StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"></head><body onload=\"document.forms.form.submit();\">\n"
					+ "<form name=\"form\" method=\"post\" action=\"" + html(logonPage) + "\">\n");
			if (site.getAuthnType() == WebApplicationAuthnType.ArtifactResolve) {
				page.append(hidden("artifactID", newArtifact(session, site)));
			} else {
				SendRequest answer = answer(provider, "logonWebApplication", "0", "");
				logonData(answer, provider, site, session);
				page.append(hidden("ssoResponse", encrypt(provider, answer)));
			}
			page.append(hidden("ssosite", code)).append(hidden("returnURL", returnURL)).append(hidden("policyVersion", String.valueOf(provider.getPolicyVer())));
			send(exchange, 200, "text/html; charset=UTF-8", page.append("<noscript><button type=\"submit\">Continue</button></noscript>\n</form>\n</body></html>").toString());
		} catch (Exception e) {
			send(exchange, 500, "text/plain", "The stand-in failed: " + e);
		}
	}

	/** Token, attribute, MFA cookie and postIt of the session on the site, as the agent reads them. */
	private static void logonData(SendRequest answer, SSOProvider provider, SSOSite site, Session session) throws AgentException {
		String t = time(new Date(), "UTC".equalsIgnoreCase(site.getTokenConfig().getTime()));
		String sv = session.value;
		String text = "ver=8,prv=" + t + ",idl=" + t + ",dup=" + t + ",sso=" + t + ",id=" + session.userID + ",ip=" + session.ip
				+ ",session=" + sv.substring(0, 16) + ",acl=" + session.userID;
		answer.addData("authToken", site.getTokenConfig().encrypt(text) + sv.substring(16) + "8" + "1");
		SSOCrypt crypt = SSOCrypt.getInstance();
		answer.addData("attribute", crypt.encrypt(CryptEncType.TDES, sv,
				"name=" + Encode.url(session.userID, "UTF-8") + ",dept=" + Encode.url("Dept-" + session.userID, "UTF-8")));
		if (provider.getMfa().getEnable())
			answer.addData("tfaCookie", crypt.encrypt(CryptEncType.SHA256, session.userID, crypt.getDefaultConfigValue(true, sv)));
		answer.addData("postIt", "ssosite=" + site.getCode());
	}

	private SSOProvider provider(String policyText) throws AgentException {
		SSOProvider provider = new SSOProvider(null, this.cryptoType, this.cryptoKey);
		provider.load(policyText);
		return provider;
	}

	private static SSOSite site(SSOProvider provider, String code) throws Refusal {
		SSOSite site = provider.getSSOSite(String.valueOf(code));
		if (site == null)
			throw new Refusal("11010004", "Unknown site '" + code + "'.");
		return site;
	}

	/** The session of that value (and of that user, when given). */
	private Session session(String value, String userID) throws Refusal {
		Session session = value == null ? null : this.sessions.get(value);
		if (session == null || (userID != null && !userID.equals(session.userID)))
			throw new Refusal("11040007", "Unknown session.");
		return session;
	}

	private String newArtifact(Session session, SSOSite site) {
		String id = randomText(32);
		this.artifacts.put(id, new String[] { session.value, site.getCode() });
		return id;
	}

	private String randomText(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append(CHARS.charAt(this.random.nextInt(CHARS.length())));
		return sb.toString();
	}

	/** An answer with its status: true when the error code is "0". */
	private static SendRequest answer(SSOProvider provider, String method, String errorCode, String errorMessage) {
		SendRequest answer = new SendRequest(provider);
		answer.setMethod(method);
		answer.addData("status", String.valueOf("0".equals(errorCode)));
		answer.addData("errorCode", errorCode);
		answer.addData("errorMessage", errorMessage);
		return answer;
	}

	private static String encrypt(SSOProvider provider, SendRequest answer) throws AgentException {
		return SSOCrypt.getInstance().encrypt(provider.getCryptoType(), provider.getCryptoKey(), answer.toXml("response"));
	}

	/** yyyyMMddHHmmss in UTC, else in local time. */
	private static String time(Date date, boolean utc) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		if (utc)
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private static Map<String, String> parseForm(String text) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : String.valueOf(text).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	private static String hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + html(value) + "\"/>\n";
	}

	private static String html(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static Properties load(String text) throws IOException {
		Properties properties = new Properties();
		properties.load(new StringReader(text));
		return properties;
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = input.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		}
	}

	private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		byte[] body = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
