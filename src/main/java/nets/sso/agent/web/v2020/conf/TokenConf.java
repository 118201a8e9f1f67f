/*
 * Holds one site's token settings under the prefix "CODE.token.". Encrypts and decrypts token
 * values through SSOCrypt with the site's own crypto type and key, which are separate from the
 * provider's service crypto.
 */
package nets.sso.agent.web.v2020.conf;

import java.util.Properties;

import nets.sso.agent.v2020.common.crypto.CryptEncType;
import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.exception.AgentException;

/**
 * A site's token cookie: its name, crypto, time zone ("UTC" or local) and rules (times in seconds).
 */
public class TokenConf {

	private final String name;

	private final CryptEncType cryptoType;

	private final String cryptoKey;

	private final String time;

	private final long expireSeconds;

	private final long idleSeconds;

	private final boolean checkIP;

	private final long dupCheckSeconds;

	private final boolean httpOnly;

	private final boolean secure;

	TokenConf(Properties policy, String prefix) {
		this.name = policy.getProperty(prefix + "name");
		// Defaults to TDES. An unknown name throws IllegalArgumentException. cryptoKey has no
		// default.
		this.cryptoType = CryptEncType.valueOf(policy.getProperty(prefix + "cryptoType", "TDES"));
		this.cryptoKey = policy.getProperty(prefix + "cryptoKey");
		// Defaults to "UTC".
		this.time = policy.getProperty(prefix + "time", "UTC");
		// expireSeconds, idleSeconds and dupCheckSeconds have no defaults, so a missing key makes
		// Long.parseLong(null) throw NumberFormatException. SSOProvider.load reports that as
		// InvalidConfigFileFormat. A value of "3600" is one hour.
		this.expireSeconds = Long.parseLong(policy.getProperty(prefix + "expireSeconds"));
		this.idleSeconds = Long.parseLong(policy.getProperty(prefix + "idleSeconds"));
		this.checkIP = Boolean.parseBoolean(policy.getProperty(prefix + "checkIP"));
		this.dupCheckSeconds = Long.parseLong(policy.getProperty(prefix + "dupCheckSeconds"));
		// httpOnly defaults to true and secure to false. SSOSite also uses these flags for the
		// domain cookies and the MFA cookie.
		this.httpOnly = Boolean.parseBoolean(policy.getProperty(prefix + "httpOnly", "true"));
		this.secure = Boolean.parseBoolean(policy.getProperty(prefix + "secure"));
	}

	public String getName() {
		return this.name;
	}

	public String getTime() {
		return this.time;
	}

	public long getExpireSeconds() {
		return this.expireSeconds;
	}

	public long getIdleSeconds() {
		return this.idleSeconds;
	}

	public boolean getCheckIP() {
		return this.checkIP;
	}

	public long getDupCheckSeconds() {
		return this.dupCheckSeconds;
	}

	public boolean getHttpOnly() {
		return this.httpOnly;
	}

	public boolean getSecure() {
		return this.secure;
	}

	public String encrypt(String value) throws AgentException {
		return SSOCrypt.getInstance().encrypt(this.cryptoType, this.cryptoKey, value);
	}

	public String decrypt(String value) throws AgentException {
		return SSOCrypt.getInstance().decrypt(this.cryptoType, this.cryptoKey, value);
	}
}
