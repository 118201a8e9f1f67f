/*
 * Runs an embedded Jetty server whose one servlet sends each path to one agent call and writes the
 * result as plain text or JSON. Every request gets a new AuthCheck built from its own request and
 * response, and each handler below works only through that object. Agent failures thrown by a
 * handler are caught in service and printed as one text line. spa is the exception: it catches its
 * own failures and answers them in JSON.
 */
package nets.sso.example;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import nets.sso.agent.v2020.authcheck.DupCheck;
import nets.sso.agent.v2020.authcheck.SPA;
import nets.sso.agent.v2020.authcheck.TFAReceiver;
import nets.sso.agent.web.v2020.authcheck.AuthCheck;
import nets.sso.agent.web.v2020.common.enums.AuthStatus;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.webservice.ReceiveResponse;

/**
 * The example site: one servlet that calls each public job of the agent and prints what comes back.
 * Start it with the agent settings in system property "nsso.agent.config"; its port is the first argument.
 */
public class ExampleSite extends HttpServlet {

	public static void main(String[] args) throws Exception {
		// The port is the first argument, else 8080; an argument that is not a number stops
		// start-up with a NumberFormatException.
		Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new ExampleSite()), "/*");
		server.setHandler(context);
		server.start();
		System.out.println("Example site on " + server.getURI());
		// join blocks the main thread until the server stops.
		server.join();
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The encoding must be set before any parameter is read, or parameters such as lang and
		// value are decoded in the container's default charset.
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/plain; charset=UTF-8");
		// Path info is null when the request targets the context root, so that case is treated as
		// home.
		String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
		// A fresh AuthCheck is made for each request and none is kept between requests.
		AuthCheck auth = new AuthCheck(request, response);
		try {
			switch (path) {
				case "/": home(auth, request, response); break;
				case "/logon": auth.logon(true); break;
				case "/logoff": auth.logoff(); break;
				case "/json": response.getWriter().print(auth.checkLogonJson()); break;
				case "/spa": spa(auth, request, response); break;
				case "/dup": dup(auth, request, response); break;
				case "/tfa": tfa(auth, response); break;
				case "/artifact": artifact(auth, request, response); break;
				case "/rest": rest(auth, request, response); break;
				// Unknown paths get a 404 without any agent call.
				default: response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (AgentException e) {
			// Anything the handler already wrote stays in the response, and the message is
			// appended after it.
			response.getWriter().println("AgentException: " + e.getMessage());
		}
	}

	private void home(AuthCheck auth, HttpServletRequest request, HttpServletResponse response) throws AgentException, IOException {
		AuthStatus status = auth.checkLogon();
		// On a first access home hands over to trySSO and writes nothing itself.
		if (status == AuthStatus.SSOFirstAccess) {
			auth.trySSO();
			return;
		}
		PrintWriter out = response.getWriter();
		out.println("status: " + status.name());
		if (status == AuthStatus.SSOSuccess) {
			out.println("user: " + auth.getUserID());
			// Attribute names come from the collection's keys, and each value is read again
			// through getUserInfo.
			for (String name : auth.getUserInfoCollection().keySet())
				out.println("attribute " + name + ": " + auth.getUserInfo(name));
			out.println("errorCode: " + auth.getErrCode());
		} else {
			// With a lang parameter the error message is fetched in that language; otherwise the
			// default message is used.
			String language = request.getParameter("lang");
			out.println("error: " + (language == null ? auth.getErrMsg() : auth.getErrMsg(language)));
			// The duplication IP and its time are printed only when the agent reports a non-empty
			// IP.
			if (!auth.getDuplicationIP().isEmpty())
				out.println("newer session: " + auth.getDuplicationIP() + " at " + auth.getDuplicationTime());
		}
	}

	private void spa(AuthCheck auth, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The JSON content type is set first because every branch, the error branch included,
		// prints JSON.
		response.setContentType("application/json; charset=UTF-8");
		try {
			// Only a POST whose SSOAgent-Type header equals SPA (case ignored) tries a logon;
			// every other request just reports the current status.
			if ("SPA".equalsIgnoreCase(request.getHeader("SSOAgent-Type")) && "POST".equals(request.getMethod())) {
				boolean logon = auth.logon(false);
				// The boolean from logon picks SSOSuccess or SSOFail as the status reported.
				response.getWriter().print(SPA.getJson(auth, logon ? AuthStatus.SSOSuccess : AuthStatus.SSOFail, true));
			} else {
				response.getWriter().print(SPA.getJson(auth, auth.checkLogon(), false));
			}
		} catch (AgentException e) {
			// A failure becomes JSON holding the numeric exception code as text plus the message,
			// so a failing call still answers in JSON.
			response.getWriter().print(SPA.getJson(String.valueOf(e.getExceptionCode().getValue()), e.getMessage(), null));
		}
	}

	private void dup(AuthCheck auth, HttpServletRequest request, HttpServletResponse response) throws AgentException, IOException {
		DupCheck dupCheck = new DupCheck(auth, request, response);
		// choice=logon or choice=cancel acts on the pending duplicate; any other value, or none,
		// only prints the duplicate's details.
		String choice = request.getParameter("choice");
		if ("logon".equals(choice)) {
			String credential = dupCheck.processLogon();
			// An empty credential prints nothing.
			if (!credential.isEmpty())
				response.getWriter().print(credential);
		} else if ("cancel".equals(choice)) {
			dupCheck.processCancel();
		} else {
			response.getWriter().println("dupUserID: " + dupCheck.getDupUserID() + "\ndupIP: " + dupCheck.getDupIP()
					+ "\ndupTime: " + dupCheck.getDupTime() + "\ntimeoutMinutes: " + dupCheck.getTimeoutMinutes());
		}
	}

	private void tfa(AuthCheck auth, HttpServletResponse response) throws AgentException, IOException {
		TFAReceiver tfa = new TFAReceiver(auth);
		PrintWriter out = response.getWriter();
		out.println("enable: " + tfa.getEnable() + "\nuserID: " + tfa.getUserID() + "\ntfaID: " + tfa.getTfaID()
				+ "\ntargetYN: " + tfa.getTargetYN() + "\ndevice: " + tfa.getDevice() + "\ncode: " + tfa.getCode()
				+ "\nreturnURL: " + tfa.getReturnUrl() + "\nmethod: " + tfa.getMethod());
		// The miscellaneous map may be null, and each value is read again by its key.
		if (tfa.getMiscellaneous() != null) {
			for (Map.Entry<String, String> misc : tfa.getMiscellaneous().entrySet())
				out.println("misc " + misc.getKey() + ": " + tfa.getMiscellaneous(misc.getKey()));
		}
	}

	private void artifact(AuthCheck auth, HttpServletRequest request, HttpServletResponse response) throws AgentException, IOException {
		// The status returned here is ignored; the artifact is requested whatever it is.
		auth.checkLogon();
		ReceiveResponse answer = auth.requestArtifact(request.getParameter("targetID"), request.getParameter("param"));
		response.getWriter().println("status: " + answer.getData("status") + "\nerrorCode: " + answer.getData("errorCode")
				+ "\nartifactID: " + answer.getData("artifactID"));
	}

	private void rest(AuthCheck auth, HttpServletRequest request, HttpServletResponse response) throws AgentException, IOException {
		// The value is encrypted and the result fed straight back to decryptREST, so a working
		// round trip prints the input again.
		String encrypted = auth.encryptREST(request.getParameter("value"));
		response.getWriter().println("encrypted: " + encrypted + "\ndecrypted: " + auth.decryptREST(encrypted));
	}
}
