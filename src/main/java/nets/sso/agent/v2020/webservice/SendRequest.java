package nets.sso.agent.v2020.webservice;

import java.util.LinkedHashMap;
import java.util.Map;

import nets.sso.agent.web.v2020.conf.SSOProvider;

/**
 * A call to the provider: &lt;request method="M" version="V"&gt;&lt;data name="k"&gt;v&lt;/data&gt;...&lt;/request&gt;.
 */
public class SendRequest {

	/** The provider whose crypto the request goes out with. */
	private final SSOProvider provider;

	private String method = "";

	private String version = null;

	private final Map<String, String> data = new LinkedHashMap<String, String>();

	public SendRequest(SSOProvider provider) {
		this.provider = provider;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void addData(String name, String value) {
		this.data.put(name, value);
	}

	public String toXml() {
		return toXml("request");
	}

	/**
	 * The same layout under another root element: the answer of a provider is a "response".
	 */
	public String toXml(String root) {
		StringBuilder sb = new StringBuilder();
		sb.append("<").append(root).append(" method=\"").append(escape(this.method)).append("\"");
		if (this.version != null)
			sb.append(" version=\"").append(escape(this.version)).append("\"");
		sb.append(">");
		for (Map.Entry<String, String> entry : this.data.entrySet()) {
			sb.append("<data name=\"").append(escape(entry.getKey())).append("\">")
					.append(escape(entry.getValue() == null ? "" : entry.getValue())).append("</data>");
		}
		sb.append("</").append(root).append(">");
		return sb.toString();
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
