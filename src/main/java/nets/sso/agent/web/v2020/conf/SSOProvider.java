/*
 * Stores a provider's service URL, crypto type and key from the agent settings. load fills every
 * other field from the policy text, building MfaConf, AgentConf and one SSOSite per site code. The
 * policy getters return defaults, null or an empty site list until load has run. Sites are then
 * found by host name or code.
 */
package nets.sso.agent.web.v2020.conf;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import nets.sso.agent.v2020.common.crypto.CryptEncType;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;

/**
 * An SSO server: its service address and crypto from the agent settings, the rest from its policy.
 */
public class SSOProvider {

	private final String serviceUrl;

	private final CryptEncType cryptoType;

	private final String cryptoKey;

	/**
	 * 0 until a policy is loaded, and when the policy omits policyVer.
	 */
	private int policyVer;

	private String fqdn;

	private String configCookie;

	private String ssoUrl;

	private String logonUrl;

	private boolean validateSecureChannel;

	private boolean deviceDnaYn;

	private MfaConf mfa;

	private AgentConf agentConf;

	private List<SSOSite> sites = new ArrayList<SSOSite>();

	public SSOProvider(String serviceUrl, CryptEncType cryptoType, String cryptoKey) {
		this.serviceUrl = serviceUrl;
		this.cryptoType = cryptoType;
		this.cryptoKey = cryptoKey;
	}

	/**
	 * Takes the policy text (properties) the provider serves.
	 */
	public void load(String policyText) throws AgentException {
		Properties policy = new Properties();
		// Fields are assigned one after another. A failure part-way leaves the earlier ones
		// replaced while sites keeps the previous list. Any IOException or RuntimeException (a bad
		// number, an unknown enum name, a missing token time) becomes InvalidConfigFileFormat.
		try {
			policy.load(new StringReader(policyText));
			this.policyVer = Integer.parseInt(policy.getProperty("policyVer", "0").trim());
			this.fqdn = policy.getProperty("fqdn", "");
			this.configCookie = policy.getProperty("configCookie");
			this.ssoUrl = policy.getProperty("ssoUrl");
			this.logonUrl = policy.getProperty("logonUrl");
			// false until load has run. The proxy that SSOConfig.reLoad creates to fetch the first
			// policy takes that value.
			this.validateSecureChannel = Boolean.parseBoolean(policy.getProperty("validateSecureChannel"));
			this.deviceDnaYn = Boolean.parseBoolean(policy.getProperty("deviceDna"));
			this.mfa = new MfaConf(policy);
			this.agentConf = new AgentConf(policy);
			List<SSOSite> sites = new ArrayList<SSOSite>();
			// Site codes are comma-separated and trimmed, with blanks skipped. Each site reads its
			// own "CODE.*" keys. A duplicated code gives two sites, and the lookups return the
			// first.
			for (String code : policy.getProperty("sites", "").split(",")) {
				if (code.trim().length() > 0)
					sites.add(new SSOSite(this, policy, code.trim()));
			}
			// Assigned only after every site was built.
			this.sites = sites;
		} catch (IOException | RuntimeException e) {
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, e);
		}
	}

	public SSOSite getCurrentSSOSite(String serverName) {
		for (SSOSite site : this.sites) {
			// Matches case-insensitively and returns the first match. A site whose policy lacks
			// fqdn makes this throw NullPointerException.
			if (site.getFqdn().equalsIgnoreCase(serverName))
				return site;
		}
		return null;
	}

	public SSOSite getSSOSite(String code) {
		for (SSOSite site : this.sites) {
			// Exact, case-sensitive match.
			if (site.getCode().equals(code))
				return site;
		}
		return null;
	}

	public String getServiceUrl() {
		return this.serviceUrl;
	}

	public CryptEncType getCryptoType() {
		return this.cryptoType;
	}

	public String getCryptoKey() {
		return this.cryptoKey;
	}

	public int getPolicyVer() {
		return this.policyVer;
	}

	public String getFqdn() {
		return this.fqdn;
	}

	public String getConfigCookie() {
		return this.configCookie;
	}

	public String getSsoUrl() {
		return this.ssoUrl;
	}

	public String getLogonUrl() {
		return this.logonUrl;
	}

	public boolean isValidateSecureChannel() {
		return this.validateSecureChannel;
	}

	public boolean getDeviceDnaYn() {
		return this.deviceDnaYn;
	}

	public MfaConf getMfa() {
		return this.mfa;
	}

	public AgentConf getAgentConf() {
		return this.agentConf;
	}
}
