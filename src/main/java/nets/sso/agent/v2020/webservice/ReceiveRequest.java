/*
 * Decrypts a provider message with the provider's crypto type and key, then parses the XML. It
 * keeps the root's method attribute and the text of each data element, keyed by that element's
 * name attribute. All the work happens in the constructor, and the getters only read the result.
 */
package nets.sso.agent.v2020.webservice;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.conf.SSOProvider;

/**
 * A message encrypted with the provider's crypto: its method and its data by name.
 */
public class ReceiveRequest {

	private String method = "";

	private final Map<String, String> data = new HashMap<String, String>();

	public ReceiveRequest(SSOProvider provider, String encrypted) throws AgentException {
		// A null message fails as FailedToDecrypt before any crypto is tried.
		if (encrypted == null)
			throw new AgentException(AgentExceptionCode.FailedToDecrypt, "No message.");
		// Surrounding whitespace is trimmed before decrypting, and a decrypt failure propagates as
		// SSOCrypt's own AgentException.
		String xml = SSOCrypt.getInstance().decrypt(provider.getCryptoType(), provider.getCryptoKey(), encrypted.trim());
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			this.method = root.getAttribute("method");
			// getElementsByTagName searches all descendants, not only direct children, so nested
			// data elements count too.
			NodeList items = root.getElementsByTagName("data");
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				// A repeated name keeps the last value; a missing name attribute gives the
				// empty-string key, because DOM getAttribute returns "" when absent.
				this.data.put(item.getAttribute("name"), item.getTextContent());
			}
		} catch (Exception e) {
			// XML parse errors are reported as FailedToDecrypt as well.
			throw new AgentException(AgentExceptionCode.FailedToDecrypt, e);
		}
	}

	public String getMethod() {
		// Returns an empty string when the root has no method attribute.
		return this.method;
	}

	/**
	 * The value of the name, null when absent.
	 */
	public String getData(String name) {
		return this.data.get(name);
	}
}
