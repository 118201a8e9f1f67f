/*
 * Sends one service call per method to the provider's service URL and returns its checked answer.
 * Each public method only picks a method name and its name/value pairs. call builds a SendRequest,
 * encrypts its XML with the provider's crypto type and key, and hands the text to post. post opens
 * a fresh connection for every call, runs setTrust on https, sends the text, reads the reply and
 * always disconnects. The reply is then wrapped in a ReceiveResponse. The provider and the
 * validate flag are fixed at construction and are the only state kept between calls.
 */
package nets.sso.agent.web.v2020.common.webservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.v2020.webservice.InstallSsoCaCerts;
import nets.sso.agent.v2020.webservice.SendRequest;
import nets.sso.agent.v2020.webservice.SsoCaCerts;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.util.StrUtil;
import nets.sso.agent.web.v2020.conf.SSOProvider;

/**
 * Calls the provider's service address: an HTTP POST of the encrypted request, answered by the encrypted response.
 * On https it trusts exactly the certificates of 'ssocacerts' when validating, and any certificate when not.
 */
public class AgentServiceProxy {

	/**
	 * Password used to load the ssocacerts key store bytes in setTrust.
	 */
	private static final String CA_CERTS_PASSWORD = "changeit";

	private final SSOProvider provider;

	/**
	 * Decides which branch setTrust takes. The one-argument constructor takes it from the
	 * provider's validateSecureChannel.
	 */
	private final boolean validate;

	public AgentServiceProxy(SSOProvider provider) {
		// Reads the flag from the provider, so provider must be non-null here.
		this(provider, provider.isValidateSecureChannel());
	}

	public AgentServiceProxy(SSOProvider provider, boolean validate) {
		this.provider = provider;
		this.validate = validate;
	}

	public boolean checkLive() throws AgentException {
		// Counts as live only when "status" is "true" in any case. A missing status gives false,
		// while transport failures still throw.
		return "true".equalsIgnoreCase(call("checkLive").getData("status"));
	}

	public String getPolicy() throws AgentException {
		ReceiveResponse response = call("getPolicy");
		// Fails unless the status is true and a policy value is present. The returned text is what
		// SSOProvider.load parses.
		if (!"true".equalsIgnoreCase(response.getData("status")) || response.getData("policy") == null)
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "No policy was received from the sso server. Please check the settings.");
		return response.getData("policy");
	}

	public ReceiveResponse logConnect(String token, String siteCode) throws AgentException {
		return call("logConnect", "authToken", token, "ssosite", siteCode);
	}

	public ReceiveResponse logonWebApplication(String artifactID, String siteCode) throws AgentException {
		return call("logonWebApplication", "artifactID", artifactID, "ssosite", siteCode);
	}

	public ReceiveResponse logonWebApplicationUsingDeviceHeader(String tokenHeader, String siteCode) throws AgentException {
		return call("logonWebApplicationUsingDeviceHeader", "deviceHeader", tokenHeader, "ssosite", siteCode);
	}

	public ReceiveResponse requestArtifact(String userID, String sessionValue, String artifactParam, String siteCode, String targetID) throws AgentException {
		// targetID is checked first, so a call lacking both it and the user reports
		// ArtifactMissingTargetID. artifactParam and siteCode are passed as they are.
		if (StrUtil.isNullOrEmpty(targetID))
			throw new AgentException(AgentExceptionCode.ArtifactMissingTargetID);
		if (StrUtil.isNullOrEmpty(userID) || StrUtil.isNullOrEmpty(sessionValue))
			throw new AgentException(AgentExceptionCode.ArtifactRequiredLogon);
		return call("requestArtifact", "userID", userID, "sessionValue", sessionValue, "artifactParam", artifactParam, "ssosite", siteCode, "targetID", targetID);
	}

	public ReceiveResponse updateDuplication(String reqID, String status, String dupUserID, String clientIP) throws AgentException {
		return call("updateDuplication", "reqid", reqID, "status", status, "dupUserID", dupUserID, "clientIP", clientIP);
	}

	/**
	 * Asks whether the user holds a newer session elsewhere: "duplicated", with its "dupIP" and UTC "dupTime".
	 */
	public ReceiveResponse checkDuplication(String userID, String sessionValue, String siteCode) throws AgentException {
		return call("checkDuplication", "userID", userID, "sessionValue", sessionValue, "ssosite", siteCode);
	}

	/**
	 * namesAndValues alternate name and value. The loop condition drops an unpaired last item:
	 * with 5 items it adds pairs (0,1) and (2,3) and ignores item 4.
	 */
	private ReceiveResponse call(String method, String... namesAndValues) throws AgentException {
		SendRequest request = new SendRequest(this.provider);
		request.setMethod(method);
		request.setVersion("1");
		for (int i = 0; i + 1 < namesAndValues.length; i += 2)
			request.addData(namesAndValues[i], namesAndValues[i + 1]);
		// The whole request XML is encrypted as one string. The same provider and method go to
		// ReceiveResponse, which rejects an answer naming a different method.
		String body = SSOCrypt.getInstance().encrypt(this.provider.getCryptoType(), this.provider.getCryptoKey(), request.toXml());
		return new ReceiveResponse(this.provider, post(body), method);
	}

	private String post(String body) throws AgentException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(this.provider.getServiceUrl()).openConnection();
			// Only https connections get custom trust; plain http uses the defaults.
			if (connection instanceof HttpsURLConnection)
				setTrust((HttpsURLConnection) connection);
			// Timeouts are in milliseconds: 10 s to connect and 30 s to read.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
			int status = connection.getResponseCode();
			// Any status other than 200 becomes an AgentException that carries the status number.
			if (status != HttpURLConnection.HTTP_OK)
				throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "The sso service answered HTTP " + status + ".");
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Copies 4096-byte chunks until read signals the end of the stream, then decodes
				// the whole reply as UTF-8.
				for (int n; (n = in.read(buffer)) > 0;)
					answer.write(buffer, 0, n);
				return answer.toString("UTF-8");
			}
		} catch (AgentException e) {
			// The service's own AgentException passes through unwrapped. Other failures, including
			// those thrown by setTrust, are wrapped as FailedToCallSSOService.
			throw e;
		} catch (Exception e) {
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, e);
		} finally {
			// Runs after success and after failure, so no connection is left open.
			if (connection != null)
				connection.disconnect();
		}
	}

	private void setTrust(HttpsURLConnection connection) throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		if (this.validate) {
			// When no SsoCaCerts instance exists yet, install is tried once with the service URL,
			// and the instance is then read again.
			if (SsoCaCerts.getInstance() == null)
				InstallSsoCaCerts.install(this.provider.getServiceUrl(), null);
			SsoCaCerts caCerts = SsoCaCerts.getInstance();
			// Refuses to connect when there are still no certificate bytes.
			if (caCerts == null || caCerts.getBytesSsoCaCerts() == null)
				throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "No 'ssocacerts' to validate the sso server.");
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(new ByteArrayInputStream(caCerts.getBytesSsoCaCerts()), CA_CERTS_PASSWORD.toCharArray());
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The trust managers accept only chains that lead to certificates in this key store.
			factory.init(keyStore);
			context.init(null, factory.getTrustManagers(), null);
		} else {
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			// Accepts any host name, to go with the trust manager whose checks do nothing.
			connection.setHostnameVerifier((hostname, session) -> true);
		}
		// Applies the context to this connection only; the JVM's default socket factory is not
		// changed.
		connection.setSSLSocketFactory(context.getSocketFactory());
	}
}
