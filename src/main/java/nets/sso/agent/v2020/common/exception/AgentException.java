package nets.sso.agent.v2020.common.exception;

import nets.sso.agent.v2020.common.util.Utility;

/**
 * @class이름: AgentException
 * @설명: PASSPORT Agent Exception
 */
public class AgentException extends Exception {

	private static final long serialVersionUID = 6359535911503014918L;

	/**
	 * 에러 코드
	 */
	private AgentExceptionCode exceptionCode = AgentExceptionCode.NoException;

	/**
	 * Constructor
	 *
	 * @param exceptCode
	 * @param t
	 */
	public AgentException(AgentExceptionCode exceptCode, Throwable t){
		super(t);
		exceptionCode = exceptCode;
	}

	/**
	 * Constructor
	 *
	 * @param exceptCode
	 * @param msg
	 */
	public AgentException(AgentExceptionCode exceptCode, String msg){
		super(msg);
		exceptionCode = exceptCode;
	}

	/**
	 * Constructor
	 *
	 * @param exCode
	 */
	public AgentException(AgentExceptionCode exCode){
		exceptionCode = exCode;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		String msg = Utility.EMPTY_STRING;

		if(!Utility.isNullOrEmpty(super.getMessage())) {
			msg = super.getMessage() + ", ";
		}

		msg += "Exception Code = " + exceptionCode.toString();

		return msg;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getMessage() {
		return this.toString();
	}

	/**
	 * @method: getExceptionCode
	 * @설명: Exception코드를 반환한다.
	 *
	 * @return AgentExceptionCode Exception코드
	 */
	public AgentExceptionCode getExceptionCode() {
		return exceptionCode;
	}

}
