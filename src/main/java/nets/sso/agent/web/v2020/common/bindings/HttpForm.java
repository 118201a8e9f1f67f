/*
 * Builds an HTML page holding one hidden-field form and writes it to the response. Callers set the
 * action, add fields and onload scripts, then call write. Every value is HTML-escaped, and the
 * page is sent as UTF-8.
 */
package nets.sso.agent.web.v2020.common.bindings;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;

/**
 * A page holding one form named "form" that posts its hidden fields to the action url; its scripts run on load.
 */
public class HttpForm {

	private String actionURL = "";

	/**
	 * Insertion order is kept, so fields render in the order added, and a repeated name replaces
	 * the earlier value.
	 */
	private Map<String, String> hiddenControls = new LinkedHashMap<String, String>();

	private List<String> onLoadScripts = new ArrayList<String>();

	public void setActionURL(String actionURL) {
		// A null action becomes empty text, so escape never sees null.
		this.actionURL = actionURL == null ? "" : actionURL;
	}

	public void addHiddenControl(String name, String value) {
		// A null value is stored as empty text for the same reason.
		this.hiddenControls.put(name, value == null ? "" : value);
	}

	public void addOnLoadScript(String script) {
		this.onLoadScripts.add(script);
	}

	public void write(HttpServletRequest request, HttpServletResponse response) throws AgentException {
		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"></head><body onload=\"");
		for (String script : this.onLoadScripts)
			sb.append(escape(script));
		sb.append("\">\n<form name=\"form\" method=\"post\" action=\"").append(escape(this.actionURL)).append("\">\n");
		for (Map.Entry<String, String> control : this.hiddenControls.entrySet()) {
			sb.append("<input type=\"hidden\" name=\"").append(escape(control.getKey()))
					.append("\" value=\"").append(escape(control.getValue())).append("\"/>\n");
		}
		sb.append("</form>\n</body></html>");
		try {
			// The content type is set before getWriter, because the charset has to be fixed before
			// the writer is taken.
			response.setContentType("text/html; charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.print(sb.toString());
			out.flush();
		} catch (IOException e) {
			// A write failure becomes FailedBindingHttp.
			throw new AgentException(AgentExceptionCode.FailedBindingHttp, e);
		}
	}

	private static String escape(String value) {
		StringBuilder out = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				// Single quotes are escaped as well, so values also stay inside single-quoted
				// attributes.
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
