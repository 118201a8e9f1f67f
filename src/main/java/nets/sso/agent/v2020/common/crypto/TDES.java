/*
 * Encrypts and decrypts strings with Triple DES in CBC mode with PKCS5 padding, deriving both the
 * 24-byte key and the 8-byte IV from one key string. encrypt converts text to bytes with the
 * charset, enciphers them and returns CryptUtil's hex form, and decrypt walks the same path
 * backwards. Its input must therefore come from encrypt with the same key string and charset. The
 * two-argument overloads use UTF-8, and each call builds its own Cipher.
 */
package nets.sso.agent.v2020.common.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import nets.sso.agent.v2020.common.exception.AgentException;

class TDES extends ICryptoBase {
	private final String CHAR_SET      = "UTF-8";
	/**
	 * PKCS5 padding always adds 1 to 8 bytes, so a 5-byte plaintext becomes one 8-byte block and
	 * an 8-byte plaintext becomes two.
	 */
	private final String CIPHER_TRANS  = "DESede/CBC/PKCS5Padding";
	private final String KEY_GEN_TRANS = "DESede";

	@Override
	protected String decrypt(String sKey, String sValue)
	throws IllegalAccessException, NoSuchPaddingException, 
	NoSuchAlgorithmException, InstantiationException,
	InvalidKeyException, InvalidAlgorithmParameterException, 
	IllegalBlockSizeException, BadPaddingException, 
	UnsupportedEncodingException, AgentException, InvalidKeySpecException, ClassNotFoundException {
		return decrypt(sKey, sValue, CHAR_SET);
	}

	@Override
	protected String decrypt(String sKey, String sValue, String charset)
	throws UnsupportedEncodingException, IllegalBlockSizeException,
	BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException, AgentException  {
		SecretKey key = getKey(sKey, charset);
		// The IV is taken from the key string as well, so the same value under the same key always
		// encrypts to the same output.
		IvParameterSpec iv = new IvParameterSpec(getIV(sKey, charset));
		Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
		// decrypt
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		byte[] buffer = CryptUtil.getBytesFromHexString(sValue);
		// doFinal throws IllegalBlockSizeException when the byte count is not a multiple of 8, and
		// a wrong key or IV usually shows up as BadPaddingException.
		byte[] decrypted = cipher.doFinal(buffer);

		String out = new String(decrypted, charset);

		// The byte arrays are zeroed once the String is built, but the returned String still holds
		// the plaintext.
		Arrays.fill(decrypted, (byte) 0);
		Arrays.fill(buffer, (byte) 0);

		return out;        
	}

	@Override
	protected String encrypt(String sKey, String sValue)
	throws IllegalAccessException, NoSuchPaddingException, 
	NoSuchAlgorithmException, InstantiationException, 
	InvalidKeyException, InvalidAlgorithmParameterException,
	IllegalBlockSizeException, BadPaddingException,	
	UnsupportedEncodingException, InvalidKeySpecException, ClassNotFoundException {
		return encrypt(sKey, sValue, CHAR_SET);
	}

	@Override
	protected String encrypt(String sKey, String sValue, String charset)
			throws IllegalStateException, IllegalBlockSizeException,
			BadPaddingException, UnsupportedEncodingException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeySpecException, InstantiationException,
			IllegalAccessException, ClassNotFoundException {
		final SecretKey key			   = getKey(sKey, charset);
		final IvParameterSpec iv	       = new IvParameterSpec(getIV(sKey, charset));
		final Cipher cipher			   = Cipher.getInstance(CIPHER_TRANS);

		// encrypt
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		// decrypt must use this same charset, or non-ASCII text will not come back unchanged.
		final byte[] buffer = sValue.getBytes(charset);
		final byte[] encrypted = cipher.doFinal(buffer);

		final String out = CryptUtil.getHexStringFromBytes(encrypted);

		// 보안 문제로 메모리 사용후 데이터 초기화 한다.
		Arrays.fill(encrypted, (byte) 0);
		Arrays.fill(buffer, (byte) 0);

		return out;
	}

	/**
	 * Copies the key string's bytes into 24 raw key bytes, padding with byte 32 (space) when it is
	 * shorter and keeping only the first 24 bytes when it is longer. For example, "abc" gives 'a',
	 * 'b', 'c' followed by 21 spaces.
	 */
	private SecretKey getKey(String sValue, String charset) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, UnsupportedEncodingException {

		byte[] bTemp;
		byte[] rawkey = new byte[24];

		if( sValue.length() < 24 ) {
			bTemp = sValue.getBytes(charset);

			System.arraycopy(bTemp, 0, rawkey, 0, bTemp.length);

			for(int i = bTemp.length; i < 24; i++){
				rawkey[i] = 32;
			}

			// 보안 문제로 메모리 사용후 데이터 초기화 한다.
			Arrays.fill(bTemp, (byte) 0);
		}
		else {
			bTemp = sValue.getBytes(charset);

			System.arraycopy(bTemp, 0, rawkey, 0, Math.min(bTemp.length, 24));

			Arrays.fill(bTemp, (byte) 0);
		}

		// DESedeKeySpec reads the 24 bytes as three 8-byte DES keys, and rawkey is zeroed once the
		// factory has built the key.
		DESedeKeySpec keyspec = new DESedeKeySpec(rawkey);
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance(KEY_GEN_TRANS);
		SecretKey key = keyfactory.generateSecret(keyspec);

		Arrays.fill(rawkey, (byte) 0);

		return key;
	}

	/**
	 * Builds the IV from the key string's first 8 bytes, padding with byte 32 when it has fewer
	 * than 8 chars. For example, "abc" gives 'a', 'b', 'c' plus five spaces.
	 */
	private byte[] getIV(String sValue, String charset) throws UnsupportedEncodingException {
		final byte[] iv = new byte[8];
		if( sValue.length() < 8 ) {
			byte[] bTemp = sValue.getBytes(charset);

			for(int i = 0; i < bTemp.length; i++){
				iv[i] = bTemp[i];
			}

			for(int i = bTemp.length; i < 8; i++){
				iv[i] = 32;
			}
			
			//보안 문제로 메로리 사용후 데이터 초기화 한다.  
			Arrays.fill(bTemp, (byte) 0);
		}
		else {
			byte[] bTemp = sValue.getBytes(charset);

			for(int i = 0; i < 8; i++){
				iv[i] = bTemp[i];
			}
			
			//보안 문제로 메로리 사용후 데이터 초기화 한다.  
			Arrays.fill(bTemp, (byte) 0);
		}

		return iv;  
	}

}
