/*
 * Holds the agent.* policy values that SSOProvider.load reads once per policy into immutable
 * fields. SSOConfig.reLoad applies the log level and path of the first provider to both loggers.
 */
package nets.sso.agent.web.v2020.conf;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * The agent's behaviour as the provider's policy sets it (keys "agent.*").
 */
public class AgentConf {

	/**
	 * Parsed from agent.logLevel by constant name.
	 */
	public enum LogLevel {
		ERROR, WARNING, SYSTEM, DEBUG
	}

	private final boolean navRedirectYn;

	private final boolean frameTopYn;

	private final boolean validateCertYn;

	private final boolean deviceDnaYn;

	private final LogLevel logLevel;

	private final String logPath;

	AgentConf(Properties policy) {
		// navRedirectYn defaults to true. The other flags default to false, because parseBoolean
		// gives false for null and for any text other than "true" in any case.
		this.navRedirectYn = Boolean.parseBoolean(policy.getProperty("agent.navRedirectYn", "true"));
		this.frameTopYn = Boolean.parseBoolean(policy.getProperty("agent.frameTopYn"));
		this.validateCertYn = Boolean.parseBoolean(policy.getProperty("agent.validateCertYn"));
		this.deviceDnaYn = Boolean.parseBoolean(policy.getProperty("agent.deviceDnaYn"));
		// The value is trimmed and upper-cased, so " debug " gives DEBUG. An unknown name throws
		// IllegalArgumentException, which SSOProvider.load reports as InvalidConfigFileFormat.
		this.logLevel = LogLevel.valueOf(policy.getProperty("agent.logLevel", "ERROR").trim().toUpperCase());
		this.logPath = policy.getProperty("agent.logPath", "").trim();
	}

	public String getScheme(HttpServletRequest request) {
		return request.getScheme();
	}

	public boolean getNavRedirectYn() {
		return this.navRedirectYn;
	}

	public boolean getFrameTopYn() {
		return this.frameTopYn;
	}

	public boolean getValidateCertYn() {
		return this.validateCertYn;
	}

	public boolean getDeviceDnaYn() {
		return this.deviceDnaYn;
	}

	public LogLevel getLogLevel() {
		return this.logLevel;
	}

	public String getLogPath() {
		return this.logPath;
	}
}
