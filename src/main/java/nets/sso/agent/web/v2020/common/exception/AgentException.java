/*
 * Checked exception carrying an AgentExceptionCode; its message joins any text message with the
 * code number, and getMessage returns that same joined form.
 */
package nets.sso.agent.web.v2020.common.exception;

import nets.sso.agent.web.v2020.common.util.StrUtil;

public class AgentException extends Exception {
	private AgentExceptionCode exceptionCode = AgentExceptionCode.NoException;

	public AgentException(final AgentExceptionCode exceptCode, Throwable t) {
		super(t);
		this.exceptionCode = exceptCode;
	}

	public AgentException(final AgentExceptionCode exceptCode, String msg) {
		super(msg);
		this.exceptionCode = exceptCode;
	}
	
	public AgentException(final AgentExceptionCode exCode) {
		this.exceptionCode = exCode;
	}
	
	/**
	 * With message "bad cookie" and InvalidCookieName this gives "bad cookie, Exception Code =
	 * 13000004"; with no message only the code part remains.
	 */
	public String toString() {
		String msg = "";
		
		if (!StrUtil.isNullOrEmpty(super.getMessage())) {
			msg = super.getMessage() + ", ";
		}
		msg += "Exception Code = " + this.exceptionCode.toString();
		return msg;
		
	}
	
	public String getMessage() {
		return toString();
	}
	
	public AgentExceptionCode getExceptionCode() {
		return this.exceptionCode;
	}
}
