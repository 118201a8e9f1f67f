package nets.sso.agent.web.v2020.common.logging;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import nets.sso.agent.StandIn;
import nets.sso.agent.web.v2020.authcheck.AuthCheck;
import nets.sso.agent.web.v2020.conf.AgentConf.LogLevel;

/**
 * Both loggers write dated files in the policy's log path at its level, else to the console.
 */
public class SsoLoggerTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	private static void request(String path) {
		new AuthCheck(new MockHttpServletRequest("GET", path), new MockHttpServletResponse());
	}

	/** The agent's dated files of the day in the directory, one text. */
	private static String logs(File dir) throws Exception {
		StringBuilder text = new StringBuilder();
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		for (File file : dir.listFiles((d, name) -> name.contains("agent[TEST][" + day + "].0.log")))
			text.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		return text.toString();
	}

	/** The request is logged at DEBUG in the web file, the v2020 logger in its own, not below the level; with no path on the console. */
	@Test
	public void logsToDatedFilesAtThePolicyLevelElseToTheConsole() throws Exception {
		File dir = Files.createTempDirectory("logs").toFile();
		PrintStream err = System.err;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		try {
			StandIn.setPolicy("agent.logPath", dir.getPath());
			request("/hidden");
			StandIn.setPolicy("agent.logLevel", "DEBUG");
			request("/logged");
			nets.sso.agent.v2020.common.logging.SsoLogger.log(LogLevel.DEBUG, "v2020 logger", null);
			String logs = logs(dir);
			assertTrue(logs, logs.contains("GET http://localhost/logged") && logs.contains("v2020 logger") && !logs.contains("/hidden"));

			System.setErr(new PrintStream(console, true));
			StandIn.setPolicy("agent.logPath", "");
			request("/console");
			assertTrue(console.toString().contains("GET http://localhost/console"));
			assertFalse(logs(dir).contains("/console"));
		} finally {
			System.setErr(err);
			StandIn.setPolicy("agent.logPath", "");
			StandIn.setPolicy("agent.logLevel", "WARNING");
		}
	}
}
