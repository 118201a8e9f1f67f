/*
 * Defines a fixed set of numeric agent error codes as shared static constants that AgentException
 * carries. Each wraps one int, renders it as decimal text, and can also hold an extra message that
 * callers set and read back. The private constructor allows no instances beyond these fields, so a
 * code is identified by the constant object itself.
 */
package nets.sso.agent.web.v2020.common.exception;

import nets.sso.agent.v2020.common.util.Utility;

/**
 * 요청을 처리할 때 예외 상황을 정의하는 전용 객체
 */
public class AgentExceptionCode {
	/**
	 * NoException is the code an AgentException holds before its constructor assigns one.
	 */
	public static final AgentExceptionCode NoException = new AgentExceptionCode(0);
	public static final AgentExceptionCode NotDefinedException = new AgentExceptionCode(1);
	public static final AgentExceptionCode InvalidSSOSite = new AgentExceptionCode(11010004);
	public static final AgentExceptionCode TokenIdleTimeout = new AgentExceptionCode(11030005);
	public static final AgentExceptionCode TokenExpired = new AgentExceptionCode(11030006);
	public static final AgentExceptionCode MismatchIP = new AgentExceptionCode(11030007);
	public static final AgentExceptionCode NoExistUserIDSessionValue = new AgentExceptionCode(11040007);
	public static final AgentExceptionCode SessionDuplicationCheckedLastPriority = new AgentExceptionCode(11060002);
	public static final AgentExceptionCode UserAccessDenied = new AgentExceptionCode(11080002);

	public static final AgentExceptionCode FailedGetCrypt = new AgentExceptionCode(13000000);
	public static final AgentExceptionCode FailedToEncrypt = new AgentExceptionCode(13000001);
	public static final AgentExceptionCode FailedToDecrypt = new AgentExceptionCode(13000002);
	public static final AgentExceptionCode FailedToCallSSOService = new AgentExceptionCode(13000003);
	public static final AgentExceptionCode InvalidCookieName = new AgentExceptionCode(13000004);
	public static final AgentExceptionCode InvalidCookieValue = new AgentExceptionCode(13000005);
	public static final AgentExceptionCode NoJoinSSO = new AgentExceptionCode(13000008);
	public static final AgentExceptionCode FailedBindingHttp = new AgentExceptionCode(13000009);
	
	public static final AgentExceptionCode IncorrectConfigFilePath = new AgentExceptionCode(13010001);
	public static final AgentExceptionCode MissingConfig = new AgentExceptionCode(13010002);
	public static final AgentExceptionCode InvalidConfigFileFormat = new AgentExceptionCode(13010003);
	public static final AgentExceptionCode InvalidSSOPolicyVerFormat = new AgentExceptionCode(13010004);
	public static final AgentExceptionCode NotSupportAccessDNSType = new AgentExceptionCode(13010005);
	public static final AgentExceptionCode MissingSSOSite = new AgentExceptionCode(13020003);
	public static final AgentExceptionCode InvalidTokenFormat = new AgentExceptionCode(13040001);
	public static final AgentExceptionCode NotSupportUserInfo = new AgentExceptionCode(13040003);
	public static final AgentExceptionCode NoSupplyUserInfoName = new AgentExceptionCode(13040004);
	public static final AgentExceptionCode CorruptedCookies = new AgentExceptionCode(13040005);
	public static final AgentExceptionCode tfaNotExistCookie = new AgentExceptionCode(13100001);
	public static final AgentExceptionCode tfaFailedValidate = new AgentExceptionCode(13100002);
	public static final AgentExceptionCode tfaMissingTFA = new AgentExceptionCode(13100003);
	public static final AgentExceptionCode tfaMissingSignature = new AgentExceptionCode(13100004);
	public static final AgentExceptionCode tfaFailedValidateSignature = new AgentExceptionCode(13100005);
	public static final AgentExceptionCode ArtifactMissingTargetID = new AgentExceptionCode(13110001);
	public static final AgentExceptionCode ArtifactRequiredLogon = new AgentExceptionCode(13110002);
	public static final AgentExceptionCode LogonMissingArtifactID = new AgentExceptionCode(13120001);
	public static final AgentExceptionCode LogonMissingWebAppID = new AgentExceptionCode(13120002);
	public static final AgentExceptionCode LogonMissingSSOResponse = new AgentExceptionCode(13120003);
	
	/**
	 * Fixed at construction; toString and getValue both expose it, so TokenExpired yields 11030006
	 * and "11030006".
	 */
	private final int errCode;
	/**
	 * Starts as Utility.EMPTY_STRING and is the only mutable state; since each code is a static
	 * singleton, a value set here is seen by every holder of that constant.
	 */
	private String extMessage = Utility.EMPTY_STRING;

	/**
	 * Private, so the public static fields are the only instances; equals is not overridden, so
	 * codes compare by identity and == works.
	 */
	private AgentExceptionCode(final int errCode) {
		this.errCode = errCode;
	}
	
	/**
	 * Returns the bare code as decimal text, which AgentException appends after "Exception Code =
	 * ".
	 */
	@Override
	public String toString() {
		return String.valueOf(this.errCode);
	}
	
	public int getValue() {
		return this.errCode;
	}

	/**
	 * Returns whatever was last set on this shared constant, or the empty string if it was never
	 * set.
	 */
	public String getExtMessage() {
		return extMessage;
	}

	/**
	 * Replaces the text on the shared constant itself; nothing here resets it, so it stays until
	 * the next call.
	 */
	public void setExtMessage(String extMessage) {
		this.extMessage = extMessage;
	}
}
