package nets.sso.agent.v2020.common.crypto;

import java.security.MessageDigest;

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;

/**
 * Encrypts by type: TDES through the TDES class, SHA256 as the hex digest of key then value (one way).
 */
public class SSOCrypt {

	private static final String CHAR_SET = "UTF-8";

	private static final SSOCrypt instance = new SSOCrypt();

	private final TDES tdes = new TDES();

	public static SSOCrypt getInstance() {
		return instance;
	}

	public String encrypt(CryptEncType type, String key, String value) throws AgentException {
		return encrypt(type, key, value, CHAR_SET);
	}

	public String encrypt(CryptEncType type, String key, String value, String charset) throws AgentException {
		try {
			if (type == CryptEncType.SHA256) {
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				digest.update(key.getBytes(charset));
				return CryptUtil.getHexStringFromBytes(digest.digest(value.getBytes(charset)));
			}
			return this.tdes.encrypt(key, value, charset);
		} catch (Exception e) {
			throw new AgentException(AgentExceptionCode.FailedToEncrypt, e);
		}
	}

	public String decrypt(CryptEncType type, String key, String value) throws AgentException {
		if (type != CryptEncType.TDES)
			throw new AgentException(AgentExceptionCode.FailedToDecrypt, type + " can't be decrypted.");
		try {
			return this.tdes.decrypt(key, value);
		} catch (Exception e) {
			throw new AgentException(AgentExceptionCode.FailedToDecrypt, e);
		}
	}

	/**
	 * The value derived from a setting: its SHA256 hex alone when hashed, else the value itself.
	 */
	public String getDefaultConfigValue(boolean hashed, String value) throws AgentException {
		return hashed ? encrypt(CryptEncType.SHA256, "", value) : value;
	}
}
