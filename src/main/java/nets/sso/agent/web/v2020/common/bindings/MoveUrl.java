/*
 * Parses the Urls chain text into a list of Url entries. Callers can find the first entry of a
 * type and remove entries, and toString encodes what is left back into the same text. Null or
 * empty text gives an empty chain.
 */
package nets.sso.agent.web.v2020.common.bindings;

import java.util.ArrayList;
import java.util.List;

import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.util.Encode;
import nets.sso.agent.web.v2020.common.util.StrUtil;

/**
 * The "Urls" chain: entries joined by ',', each "TYPE|ssosite|url" with the url URL-encoded.
 */
public class MoveUrl {

	private List<Url> urlList = new ArrayList<Url>();

	public MoveUrl(String encoded) throws AgentException {
		if (StrUtil.isNullOrEmpty(encoded))
			return;
		// Commas inside urls stay encoded as %2C, so splitting on ',' before decoding does not cut
		// a url.
		for (String entry : encoded.split(",")) {
			// The limit of 3 keeps any '|' inside the url part. Too few parts or an unknown type
			// is reported as InvalidConfigFileFormat, while a decode failure surfaces as
			// decodeUrl's own AgentException.
			String[] parts = entry.split("\\|", 3);
			try {
				this.urlList.add(new Url(Url.UrlType.valueOf(parts[0]), parts[1], Utility.decodeUrl(parts[2], "UTF-8")));
			} catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
				throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "'" + entry + "' is not a Urls entry.");
			}
		}
	}

	/**
	 * The first entry of the type, or null.
	 */
	public Url getUrl(Url.UrlType urlType) {
		for (Url url : this.urlList) {
			if (url.getUrlType() == urlType)
				return url;
		}
		return null;
	}

	public boolean isExistUrl(Url.UrlType urlType) {
		return getUrl(urlType) != null;
	}

	public void remove(Url url) {
		// Url does not override equals, so this removes by identity; pass an object taken from
		// this list.
		this.urlList.remove(url);
	}

	public List<Url> getUrlList() {
		// Returns the live list, so changes made through it show in toString.
		return this.urlList;
	}

	/**
	 * The entries left, encoded as they are read.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Url url : this.urlList) {
			if (sb.length() > 0)
				sb.append(",");
			try {
				sb.append(url.getUrlType().name()).append("|").append(url.getSsoSite()).append("|").append(Encode.url(url.getUrl(), "UTF-8"));
			} catch (AgentException e) {
				// Encode.url throws only for an unknown charset, and UTF-8 is always present, so
				// this is rethrown unchecked.
				throw new IllegalStateException(e);
			}
		}
		return sb.toString();
	}
}
