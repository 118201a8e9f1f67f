package nets.sso.agent.web.v2020.conf;

/**
 * How a site checks its users: BASIC reads the token, MEDIUM validates it.
 */
public class AppConf {

	public enum AuthnLevel {
		BASIC, MEDIUM
	}

	private final AuthnLevel authnLevel;

	AppConf(AuthnLevel authnLevel) {
		this.authnLevel = authnLevel;
	}

	public AuthnLevel getAuthnLevel() {
		return this.authnLevel;
	}
}
