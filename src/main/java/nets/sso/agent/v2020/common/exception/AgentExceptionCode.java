package nets.sso.agent.v2020.common.exception;

import nets.sso.agent.v2020.common.util.Utility;

/**
 * @class이름: AgentExceptionCode
 * @설명: PASSPORT Agent Exception Code
 */
public class AgentExceptionCode {

//기본코드

	public static final AgentExceptionCode NoException				= new AgentExceptionCode(0);	
	public static final AgentExceptionCode NotDefinedException		= new AgentExceptionCode(1);

	public static final AgentExceptionCode InvalidSSOSite			= new AgentExceptionCode(11010004);

	public static final AgentExceptionCode TokenIdleTimeout			= new AgentExceptionCode(11030005);
	public static final AgentExceptionCode TokenExpired				= new AgentExceptionCode(11030006);
	public static final AgentExceptionCode MismatchIP				= new AgentExceptionCode(11030007);

	public static final AgentExceptionCode NoExistUserIDSessionValue= new AgentExceptionCode(11040007);
	public static final AgentExceptionCode SessionDuplicationCheckedLastPriority = new AgentExceptionCode(11060002);
	public static final AgentExceptionCode UserAccessDenied         = new AgentExceptionCode(11080002);

	// 13000000 : PASSporT SSO Agent 기본 오류 코드

	/**
	 * 암복호화 Instance 생성 실패
	 */
	public static final AgentExceptionCode FailedGetCrypt			= new AgentExceptionCode(13000000);
	/**
	 * 암호화 실패
	 */
	public static final AgentExceptionCode FailedToEncrypt			= new AgentExceptionCode(13000001);
	/**
	 * 복호화 실패
	 */
	public static final AgentExceptionCode FailedToDecrypt			= new AgentExceptionCode(13000002);
	/**
	 * SSO 서비스 호출 오류
	 */
	public static final AgentExceptionCode FailedToCallSSOService	= new AgentExceptionCode(13000003);
	/**
	 * 유효하지 않은 쿠키명(Cookie Name)
	 */
	public static final AgentExceptionCode InvalidCookieName		= new AgentExceptionCode(13000004);
	/**
	 * 유효하지 않은 쿠키 값(Cookie value)
	 */
	public static final AgentExceptionCode InvalidCookieValue		= new AgentExceptionCode(13000005);
	/**
	 * SSO와 Join하지 않음
	 */
	public static final AgentExceptionCode NoJoinSSO				= new AgentExceptionCode(13000008);
	/**
	 * 쿠키 바인딩을 지원하지 않는 웹 어플리케이션
	 */
	public static final AgentExceptionCode FailedBindingHttp		= new AgentExceptionCode(13000009);

	// 13010000 : Configuration Error Code

	/**
	 * 파일 경로가 잘못됨
	 */
	public static final AgentExceptionCode IncorrectConfigFilePath	= new AgentExceptionCode(13010001);
	/**
	 * 필수 설정이 누락됨
	 */
	public static final AgentExceptionCode MissingConfig			= new AgentExceptionCode(13010002);
	/**
	 * 설정 정보 형식이 맞지 않음
	 */
	public static final AgentExceptionCode InvalidConfigFileFormat	= new AgentExceptionCode(13010003);
	/**
	 * 설정 파일에 잘못된 Access Policy버전 명시
	 */
	public static final AgentExceptionCode InvalidSSOPolicyVerFormat= new AgentExceptionCode(13010004);
	/**
	 * 현재 버전의 SSO Agent에서 지원되지 않는 접근 DNS Type
	 */
	public static final AgentExceptionCode NotSupportAccessDNSType	= new AgentExceptionCode(13010005);

	// 13020000 : SSO Site에 대한 설정 오류

	/**
	 * SSO Site가 설정되지 않음
	 */
	public static final AgentExceptionCode MissingSSOSite			= new AgentExceptionCode(13020003);

	// 13040000 : 해석 관련 Error Code

	/**
	 * 토큰 형식이 유효하지 않음
	 */
	public static final AgentExceptionCode InvalidTokenFormat		= new AgentExceptionCode(13040001);
	/**
	 * 입력받은 사용자 정보(이름)이 지원되지 않음
	 */
	public static final AgentExceptionCode NotSupportUserInfo		= new AgentExceptionCode(13040003);
	/**
	 * 사용자 정보를 요청하였지만, 사용자 정보의 이름이 제공되지 않음
	 */
	public static final AgentExceptionCode NoSupplyUserInfoName		= new AgentExceptionCode(13040004);
	/**
	 * 사용자 토큰(쿠키)를 읽을 수 없음
	 */
	public static final AgentExceptionCode CorruptedCookies			= new AgentExceptionCode(13040005);

	// 13100000 : TFA 관련 Error Code

	/**
	 * TFA Cookie가 존재하지 않을 경우
	 */
	public static final AgentExceptionCode tfaNotExistCookie		= new AgentExceptionCode(13100001);
	/**
	 * TFA Cookie validation 실패
	 */
	public static final AgentExceptionCode tfaFailedValidate		= new AgentExceptionCode(13100002);
	/**
	 * TFA가 설정되지 않음
	 */
	public static final AgentExceptionCode tfaMissingTFA			= new AgentExceptionCode(13100003);
	/**
	 * TFA를 위한 Signature 정보가 설정되지 않음
	 */
	public static final AgentExceptionCode tfaMissingSignature		= new AgentExceptionCode(13100004);
	/**
	 * TFA를 위한 Signature 인증 실패
	 */
	public static final AgentExceptionCode tfaFailedValidateSignature= new AgentExceptionCode(13100005);

	// 13110000 : 권한 요청 보내기

	/**
	 * 대상 WebAppID가 누락됨
	 */
	public static final AgentExceptionCode ArtifactMissingTargetID	= new AgentExceptionCode(13110001);
	/**
	 * 로그인 여부는 필수 작업임
	 */
	public static final AgentExceptionCode ArtifactRequiredLogon	= new AgentExceptionCode(13110002);

	// 13120000 : 반환된 권한 처리

	/**
	 * ArtifactID Parameter가 누락됨
	 */
	public static final AgentExceptionCode LogonMissingArtifactID	= new AgentExceptionCode(13120001);
	/**
	 * WebAppID Parameter가 누락됨
	 */
	public static final AgentExceptionCode LogonMissingWebAppID		= new AgentExceptionCode(13120002);
	/**
	 * SSO Response Parameterr가 누락됨
	 */
	public static final AgentExceptionCode LogonMissingSSOResponse	= new AgentExceptionCode(13120003);

	
	private final int errCode;
	private String extMessage = Utility.EMPTY_STRING;

	/**
	 * Constructor
	 *
	 * @param errCode
	 */
	private AgentExceptionCode(int errCode) {
		this.errCode = errCode;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		return String.valueOf(errCode);
	}

	/**
	 * @method: getValue
	 * @설명: 에러코드값을 반환한다.
	 *
	 * @return int 에러코드값
	 */
	public int getValue() {
		return errCode;
	}

	/**
	 * @method: getExtMessage
	 * @설명: 에러 메시지를 반환한다.
	 *
	 * @return String 에러 메시지
	 */
	public String getExtMessage() {
		return extMessage;
	}

	/**
	 * @method: setExtMessage
	 * @설명: 에러 메시지를 설정한다.
	 *
	 * @param extMessage 설정하고자 하는 에러 메시지
	 */
	public void setExtMessage(String extMessage) {
		this.extMessage = extMessage;
	}
}
