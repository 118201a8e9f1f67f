/*
 * Names the two crypt kinds: reversible TDES and the one-way SHA256 digest.
 */
package nets.sso.agent.v2020.common.crypto;

public enum CryptEncType {
	TDES, SHA256
}
