package nets.sso.agent.v2020.common.crypto;

/**
 * A reversible cipher over text: values go out as hex text.
 */
abstract class ICryptoBase {

	protected abstract String encrypt(String sKey, String sValue) throws Exception;

	protected abstract String encrypt(String sKey, String sValue, String charset) throws Exception;

	protected abstract String decrypt(String sKey, String sValue) throws Exception;

	protected abstract String decrypt(String sKey, String sValue, String charset) throws Exception;
}
