/*
 * Converts bytes to upper-case hex text, two characters per byte, and reads hex text of either
 * case back into bytes.
 */
package nets.sso.agent.v2020.common.crypto;

class CryptUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	static String getHexStringFromBytes(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask after the shift drops the sign bits: byte 0xAB is -85, shifting right by 4
			// gives -6, and masking with 0x0F gives 10, so the first character is 'A'.
			out[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
			out[i * 2 + 1] = HEX[bytes[i] & 0x0F];
		}
		return new String(out);
	}

	/**
	 * Reads hex text of either case; odd length or another character is an IllegalArgumentException.
	 */
	static byte[] getBytesFromHexString(String hex) {
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("Hex text of odd length.");
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// Character.digit returns -1 for any non-hex character, and the check below catches
			// it.
			int high = Character.digit(hex.charAt(i * 2), 16);
			int low = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (high < 0 || low < 0)
				throw new IllegalArgumentException("Not hex text.");
			out[i] = (byte) ((high << 4) | low);
		}
		return out;
	}
}
