package nets.sso.agent.web.v2020.common.bindings;

/**
 * One entry of the "Urls" chain: where to go next, for which sso site.
 */
public class Url {

	public enum UrlType {
		LOGOUT, NA_CLEAR, LOGON_WEBAPP, LOGIN_DOMAIN, LOGIN_IP
	}

	private final UrlType urlType;

	private final String ssoSite;

	private final String url;

	public Url(UrlType urlType, String ssoSite, String url) {
		this.urlType = urlType;
		this.ssoSite = ssoSite;
		this.url = url;
	}

	public UrlType getUrlType() {
		return this.urlType;
	}

	public String getSsoSite() {
		return this.ssoSite;
	}

	public String getUrl() {
		return this.url;
	}
}
