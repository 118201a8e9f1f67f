/*
 * Maps the textual codes "1" and "2" to the DirectPostData and ArtifactResolve constants.
 */
package nets.sso.agent.web.v2020.common.enums;

public enum WebApplicationAuthnType {
	DirectPostData("1"),
	ArtifactResolve("2");
	
	private final String value;
	
	WebApplicationAuthnType(final String value) {
		this.value = value;
	}
	
	public String getValue() {
		return this.value;
	}
	
	public static WebApplicationAuthnType get(final String value) {
		return get(value, null);
	}
	
	/**
	 * Exact, case-sensitive string match; a null or unknown code returns defaultType, which is
	 * null through the one-argument get.
	 */
	public static WebApplicationAuthnType get(final String value, final WebApplicationAuthnType defaultType) {
		for (WebApplicationAuthnType authnType : WebApplicationAuthnType.values()) {
			if (authnType.getValue().equals(value)) {
				return authnType;
			}
		}
		return defaultType;
	}
}
