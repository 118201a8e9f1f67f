/*
 * Maps the textual codes "0", "1" and "2" to HTTP, HTTPS and BOTH; get resolves a code or falls
 * back to a default.
 */
package nets.sso.agent.web.v2020.common.enums;

public enum PortType {
	HTTP("0"), HTTPS("1"), BOTH("2");
	
	private final String value;
	
	PortType(String value) {
		this.value = value;
	}
	
	/**
	 * Codes are distinct, so the scan always finds this constant and returns its own name.
	 */
	public String getName() {
		for(PortType type : values()) {
			if (type.getValue().equals(value)) {
				return type.name();
			}
		}
		return "";
	}
	
	public String getValue() {
		return this.value;
	}
	
	public String toString() {
		return this.value;
	}
	
	public static PortType get(final String value) {
		return get(value, null);
	}
	
	public static PortType get(final String value, final PortType defaultValue) {
		for (PortType type : PortType.values()) {
			if (type.getValue().equals(value)) {
				return type;
			}
		}
		return defaultValue;
	}
}
