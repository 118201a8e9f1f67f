/*
 * Decrypts and parses the provider's answer through ReceiveRequest, then checks that it belongs to
 * the expected call.
 */
package nets.sso.agent.web.v2020.common.webservice;

import nets.sso.agent.v2020.webservice.ReceiveRequest;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.util.StrUtil;
import nets.sso.agent.web.v2020.conf.SSOProvider;

/**
 * The provider's answer to a call; an empty method accepts the answer of any call.
 */
public class ReceiveResponse extends ReceiveRequest {

	public ReceiveResponse(SSOProvider provider, String encrypted, String method) throws AgentException {
		super(provider, encrypted);
		// getMethod is read from the parsed answer, so this check runs after super. A null or
		// empty method skips the check.
		if (StrUtil.isNotEmpty(method) && !method.equals(getMethod()))
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "The answer of '" + getMethod() + "' came for '" + method + "'.");
	}
}
