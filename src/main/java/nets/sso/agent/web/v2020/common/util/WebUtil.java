/*
 * Reads, writes and deletes cookies, looks up request parameters, sends the browser on to a url,
 * and logs a request at DEBUG. Each cookie method rejects a null or empty name with
 * InvalidCookieName before touching the response.
 */
package nets.sso.agent.web.v2020.common.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.logging.SsoLogger;
import nets.sso.agent.web.v2020.conf.AgentConf;

public class WebUtil {

	public static String getCookieValue(Cookie[] cookies, String name, String defaultValue) throws AgentException {
		// Returns the first cookie with exactly that name, and a null cookie array (none sent)
		// gives defaultValue.
		if (StrUtil.isNullOrEmpty(name))
			throw new AgentException(AgentExceptionCode.InvalidCookieName);
		if (cookies == null)
			return defaultValue;
		for (Cookie cookie : cookies) {
			if (name.equals(cookie.getName()))
				return cookie.getValue();
		}
		return defaultValue;
	}

	/**
	 * Secure is set only when asked and the scheme is https; an empty domain leaves the cookie on the host.
	 */
	public static void setCookie(String scheme, HttpServletResponse response, String name, String value, String path, String domain, boolean httpOnly, boolean secure) throws AgentException {
		if (StrUtil.isNullOrEmpty(name))
			throw new AgentException(AgentExceptionCode.InvalidCookieName);
		Cookie cookie = new Cookie(name, value == null ? "" : value);
		// A null or empty path means the whole site, "/".
		cookie.setPath(StrUtil.isNullOrEmpty(path) ? "/" : path);
		if (StrUtil.isNotEmpty(domain))
			cookie.setDomain(domain);
		cookie.setHttpOnly(httpOnly);
		// Example: secure true with scheme "http" gives a non-secure cookie, which is still sent
		// over plain http.
		cookie.setSecure(secure && "https".equalsIgnoreCase(scheme));
		response.addCookie(cookie);
	}

	public static void deleteCookie(HttpServletResponse response, String name, String path, String domain) throws AgentException {
		if (StrUtil.isNullOrEmpty(name))
			throw new AgentException(AgentExceptionCode.InvalidCookieName);
		// Deletion sends an empty cookie with max age 0. Its path and domain must match the ones
		// used when it was set, or the browser keeps the old cookie.
		Cookie cookie = new Cookie(name, "");
		cookie.setPath(StrUtil.isNullOrEmpty(path) ? "/" : path);
		if (StrUtil.isNotEmpty(domain))
			cookie.setDomain(domain);
		cookie.setMaxAge(0);
		response.addCookie(cookie);
	}

	public static String getRequestValue(HttpServletRequest request, String name, String defaultValue) {
		String value = request.getParameter(name);
		// A present but empty parameter is returned as is; only an absent one gives the default.
		return value == null ? defaultValue : value;
	}

	/**
	 * Sends the browser to the url: a redirect, or a page whose script moves the window (the top window when frameTop).
	 */
	public static void submitNextUrl(HttpServletRequest request, HttpServletResponse response, String url, boolean navRedirect, boolean frameTop) throws AgentException {
		try {
			if (navRedirect) {
				// After a redirect the method returns at once, so nothing more is written.
				response.sendRedirect(url);
				return;
			}
			response.setContentType("text/html; charset=UTF-8");
			PrintWriter out = response.getWriter();
			// Only double quotes are encoded, as %22, so the url cannot end the script string;
			// frameTop moves the top window instead of the current frame.
			out.print("<html><head><script type=\"text/javascript\">" + (frameTop ? "top." : "") + "location.href=\""
					+ StrUtil.replaceAll(url, "\"", "%22") + "\";</script></head><body></body></html>");
			out.flush();
		} catch (IOException e) {
			throw new AgentException(AgentExceptionCode.FailedBindingHttp, e);
		}
	}

	/**
	 * Writes the request line, headers and cookies at DEBUG.
	 */
	public static void logHttpServletRequest(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		sb.append(request.getMethod()).append(" ").append(request.getRequestURL());
		if (request.getQueryString() != null)
			sb.append("?").append(request.getQueryString());
		Enumeration<String> names = request.getHeaderNames();
		// The servlet API allows getHeaderNames to return null, hence the check.
		while (names != null && names.hasMoreElements()) {
			String name = names.nextElement();
			sb.append("\n  ").append(name).append(": ").append(request.getHeader(name));
		}
		if (request.getCookies() != null) {
			// Cookie values are logged in full.
			for (Cookie cookie : request.getCookies())
				sb.append("\n  cookie ").append(cookie.getName()).append("=").append(cookie.getValue());
		}
		// The request is passed along with the text.
		SsoLogger.log(AgentConf.LogLevel.DEBUG, sb.toString(), request);
	}
}
