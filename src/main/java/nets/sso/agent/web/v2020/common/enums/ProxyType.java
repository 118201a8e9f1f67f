package nets.sso.agent.web.v2020.common.enums;

public enum ProxyType {
	INNER("1"), OUTER("2");
	
	private final String value;
	
	ProxyType(String value) {
		this.value = value;
	}
	
	/**
	 * Searches the ProxyType constants for this code and returns that name,
	 * or an empty string when none match.
	 */
	public String getName() {
		for(ProxyType type : ProxyType.values()) {
			if (type.getValue().equals(value)) {
				return type.name();
			}
		}
		return "";
	}
	
	public String getValue() {
		return this.value;
	}
}
