/*
 * Loads the agent settings, builds one SSOProvider per configured name and fetches each policy
 * through AgentServiceProxy.getPolicy. getInstance creates the singleton lazily and keeps it only
 * after a reLoad succeeds. Lookups then find the provider that serves a host name. Message bundles
 * are loaded per language on first use and cached.
 */
package nets.sso.agent.web.v2020.conf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.v2020.common.crypto.CryptEncType;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.logging.SsoLogger;
import nets.sso.agent.web.v2020.common.util.StrUtil;
import nets.sso.agent.web.v2020.common.webservice.AgentServiceProxy;

/**
 * The agent's settings and each provider's policy. The settings file is named by the system property
 * "nsso.agent.config", else it is the classpath resource "nsso-agent.properties".
 */
public class SSOConfig {

	public static final String CONFIG_PROPERTY = "nsso.agent.config";

	private static final String CONFIG_RESOURCE = "nsso-agent.properties";

	private static final String MESSAGES = "nsso-agent-messages";

	/**
	 * Assigned only after a successful reLoad, so it stays null while loading fails.
	 */
	private static SSOConfig instance = null;

	/**
	 * Replaced as a whole at the end of reLoad. A failing reLoad keeps the previous list.
	 */
	private List<SSOProvider> providers = new ArrayList<SSOProvider>();

	/**
	 * Keyed by the requested language ("" when there is no locale) and filled in getMessages under
	 * this object's lock.
	 */
	private final Map<String, Properties> messages = new HashMap<String, Properties>();

	/**
	 * Null while no policy could be had; the next call tries again.
	 */
	public static synchronized SSOConfig getInstance() {
		if (instance == null) {
			SSOConfig config = new SSOConfig();
			try {
				// An AgentException is logged and null is returned, so every later call reads the
				// settings and fetches the policies again. Runtime exceptions from reLoad are not
				// caught here.
				config.reLoad();
				instance = config;
			} catch (AgentException e) {
				SsoLogger.log(AgentConf.LogLevel.ERROR, "No policy was received from the sso server. Please check the settings. " + e.getMessage(), null);
			}
		}
		return instance;
	}

	/**
	 * Reads the settings and fetches each provider's policy again.
	 */
	public synchronized void reLoad() throws AgentException {
		Properties settings = readSettings();
		List<SSOProvider> providers = new ArrayList<SSOProvider>();
		// Provider names are comma-separated and blank entries are skipped. For example, "P1, ,P2"
		// gives the prefixes "P1." and "P2.".
		for (String name : settings.getProperty("providers", "").split(",")) {
			if (name.trim().length() == 0)
				continue;
			String prefix = name.trim() + ".";
			String serviceUrl = settings.getProperty(prefix + "serviceUrl");
			// Defaults to TDES. An unknown name makes CryptEncType.valueOf throw
			// IllegalArgumentException, which leaves reLoad uncaught.
			String cryptoType = settings.getProperty(prefix + "cryptoType", "TDES");
			String cryptoKey = settings.getProperty(prefix + "cryptoKey");
			if (StrUtil.isNullOrEmpty(serviceUrl) || StrUtil.isNullOrEmpty(cryptoKey))
				throw new AgentException(AgentExceptionCode.MissingConfig, "Provider '" + name + "' needs serviceUrl and cryptoKey.");
			SSOProvider provider = new SSOProvider(serviceUrl, CryptEncType.valueOf(cryptoType), cryptoKey);
			// Policies are fetched in order, and the first failure ends the whole reload before
			// the list is replaced.
			provider.load(new AgentServiceProxy(provider).getPolicy());
			providers.add(provider);
		}
		if (providers.isEmpty())
			throw new AgentException(AgentExceptionCode.MissingConfig, "No provider is set.");

		// Logging is configured from the first provider's policy only, and both logger classes get
		// the same values.
		AgentConf agentConf = providers.get(0).getAgentConf();
		String agentCode = settings.getProperty("agentCode", "");
		SsoLogger.setConfig(agentConf.getLogLevel(), agentConf.getLogPath(), agentCode);
		nets.sso.agent.v2020.common.logging.SsoLogger.setConfig(agentConf.getLogLevel(), agentConf.getLogPath(), agentCode);
		this.providers = providers;
	}

	private static Properties readSettings() throws AgentException {
		String path = System.getProperty(CONFIG_PROPERTY);
		Properties settings = new Properties();
		// A path in the system property takes precedence over the classpath resource. Either is
		// read as UTF-8.
		try (InputStream in = StrUtil.isNotEmpty(path) ? new FileInputStream(path)
				: SSOConfig.class.getClassLoader().getResourceAsStream(CONFIG_RESOURCE)) {
			// A missing classpath resource gives a null stream. A missing file gives an
			// IOException. Both are reported as IncorrectConfigFilePath.
			if (in == null)
				throw new AgentException(AgentExceptionCode.IncorrectConfigFilePath, "No settings: set '" + CONFIG_PROPERTY + "' or add '" + CONFIG_RESOURCE + "'.");
			settings.load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException e) {
			throw new AgentException(AgentExceptionCode.IncorrectConfigFilePath, e);
		}
		return settings;
	}

	/**
	 * The provider that holds a site of this FQDN, or null.
	 */
	public SSOProvider getCurrentSSOProvider(String serverName) {
		for (SSOProvider provider : this.providers) {
			if (provider.getCurrentSSOSite(serverName) != null)
				return provider;
		}
		return null;
	}

	public String getResource(HttpServletRequest request, int code) throws AgentException {
		// A null request or a request without a locale falls back to the "" language.
		Locale locale = request == null ? null : request.getLocale();
		return getResource(locale == null ? "" : locale.getLanguage(), code);
	}

	/**
	 * The message of the code in the language, English when there is no bundle of that language.
	 */
	public String getResource(String language, int code) throws AgentException {
		// The key is the code in decimal, e.g. 1001 looks up "1001".
		String message = getMessages(language).getProperty(String.valueOf(code));
		if (message == null)
			throw new AgentException(AgentExceptionCode.NotDefinedException, "No message of code '" + code + "'.");
		return message;
	}

	private synchronized Properties getMessages(String language) throws AgentException {
		Properties bundle = this.messages.get(language);
		if (bundle != null)
			return bundle;
		// Tries the language file first, e.g. "ko" loads nsso-agent-messages_ko.properties, and
		// otherwise the base bundle.
		InputStream in = SSOConfig.class.getClassLoader().getResourceAsStream(MESSAGES + "_" + language + ".properties");
		if (in == null)
			in = SSOConfig.class.getClassLoader().getResourceAsStream(MESSAGES + ".properties");
		bundle = new Properties();
		try {
			bundle.load(new InputStreamReader(in, "UTF-8"));
			in.close();
		} catch (IOException | NullPointerException e) {
			throw new AgentException(AgentExceptionCode.MissingConfig, "No message bundle.");
		}
		// Cached under the requested language even when the base bundle was used, so the file
		// search runs only once per language.
		this.messages.put(language, bundle);
		return bundle;
	}
}
