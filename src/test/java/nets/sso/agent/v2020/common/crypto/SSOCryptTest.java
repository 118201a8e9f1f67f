/*
 * Checks SSOCrypt's TDES round trip, its keyed SHA256 digest, and the FailedToDecrypt code for
 * input it cannot decrypt, all through the one getInstance() object.
 */
package nets.sso.agent.v2020.common.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;

public class SSOCryptTest {

	private final SSOCrypt crypt = SSOCrypt.getInstance();

	@Test
	public void tdesRoundTripThroughTheTdesClass() throws Exception {
		// Korean characters check that non-ASCII text survives encryption and decryption.
		String text = "id=홍길동,session=0123456789abcdef";
		String encrypted = crypt.encrypt(CryptEncType.TDES, "a short key", text);
		assertNotEquals(text, encrypted);
		assertEquals(text, crypt.decrypt(CryptEncType.TDES, "a short key", encrypted));
		// Cipher text in lower case decrypts too.
		assertEquals(text, crypt.decrypt(CryptEncType.TDES, "a short key", encrypted.toLowerCase()));
	}

	@Test
	public void sha256IsTheDigestOfKeyThenValue() throws Exception {
		// The same expected hex comes from hashing key "a" with value "bc" and from hashing "abc"
		// as a config value, so the key is digested ahead of the value.
		String abc = "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD";
		assertEquals(abc, crypt.encrypt(CryptEncType.SHA256, "a", "bc"));
		assertEquals(abc, crypt.getDefaultConfigValue(true, "abc"));
		// With false, getDefaultConfigValue returns the value unhashed.
		assertEquals("abc", crypt.getDefaultConfigValue(false, "abc"));
	}

	@Test
	public void whatCannotBeDecryptedFails() {
		assertDecryptFails(CryptEncType.TDES, "not hex");
		// Well-formed hex that is not valid cipher text for the key fails, as does any value under
		// SHA256, a one-way digest.
		assertDecryptFails(CryptEncType.TDES, "0123456789ABCDEF");
		assertDecryptFails(CryptEncType.SHA256, "0123456789ABCDEF");
	}

	private void assertDecryptFails(CryptEncType type, String value) {
		try {
			crypt.decrypt(type, "key", value);
			fail("decrypted " + value);
		} catch (AgentException e) {
			assertSame(AgentExceptionCode.FailedToDecrypt, e.getExceptionCode());
		}
	}
}
