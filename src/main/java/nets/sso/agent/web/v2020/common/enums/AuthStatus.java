/*
 * Maps signed integer authentication outcomes to constants; toString renders the number as text so
 * get can parse it back.
 */
package nets.sso.agent.web.v2020.common.enums;

public enum AuthStatus {
	SSOSuccess(0),
	SSOFirstAccess(-1),
	SSOFail(-2),
	SSOUnAvailable(-3),
	SSOAccessDenied(-4);
	
	private final int value;
	
	AuthStatus(int value) {
		this.value = value;
	}
	
	public String toString() {
		return String.valueOf(this.value);
	}
	
	public int getValue() {
		return this.value;
	}
	
	public static AuthStatus get(final String value) {
		return get(value, null);
	}
	
	/**
	 * Matches exact decimal text, so "-2" gives SSOFail while "-5" or null gives defaultStatus.
	 */
	public static AuthStatus get(final String value, final AuthStatus defaultStatus) {
		for (AuthStatus status : AuthStatus.values()) {
			if (status.toString().equals(value)) {
				return status;
			}
		}
		return defaultStatus;
	}
}
