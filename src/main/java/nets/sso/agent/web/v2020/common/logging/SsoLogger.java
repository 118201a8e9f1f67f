/*
 * Routes agent log lines through one static java.util.logging Logger, to a daily-named rotating
 * file when a log path is configured and to the console otherwise. setLoggingEnv captures the
 * context name and port used in file names, setConfig installs handlers and level, and log filters
 * by level, rolls to a new file when the date changes and prefixes the request hash code.
 */
package nets.sso.agent.web.v2020.common.logging;

import java.io.IOException;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.v2020.common.util.DateUtil;
import nets.sso.agent.web.v2020.common.util.StrUtil;
import nets.sso.agent.web.v2020.conf.AgentConf;

public class SsoLogger {
	private static final Logger LOGGER = Logger.getLogger(SsoLogger.class.getName());

	private static Handler fileHandler = null;
	private static Handler consoleHandler = null;

	private static String contextPath = null;
	private static String localPort = null;
	private static String logPath = null;
	private static String agentCode = null;
	
	private static String today = null;

	/**
	 * Once both values are non-empty later calls return early; a root application has an empty
	 * context path, so every call sets them again.
	 */
	public static void setLoggingEnv(HttpServletRequest request) {
		if(StrUtil.isNotEmpty(contextPath) && StrUtil.isNotEmpty(localPort))
			return;
		
		contextPath = StrUtil.replaceAll(request.getContextPath(), "/", "");
		localPort = String.valueOf(request.getLocalPort());
	}

	/**
	 * Closes and detaches earlier handlers first so repeated calls never duplicate output; a
	 * non-empty logPath selects a file handler, otherwise a console handler.
	 */
	public static synchronized void setConfig(AgentConf.LogLevel logLevel, String logPath, String agentCode) {
		try {
			if (fileHandler != null) {
				fileHandler.close();
				LOGGER.removeHandler(fileHandler);
				fileHandler = null;
			}

			if (consoleHandler != null) {
				LOGGER.removeHandler(consoleHandler);
				consoleHandler = null;
			}

			Level level = getLogLevel(logLevel);
			
			if(StrUtil.isNotEmpty(logPath)) {
				today = DateUtil.format("yyyy-MM-dd", new Date());

				if(!logPath.endsWith("/"))
					logPath += "/";
				
				SsoLogger.logPath = logPath;
				SsoLogger.agentCode = agentCode;

				setFileHandler(today, level);
			} else {
				consoleHandler = new ConsoleHandler();
				consoleHandler.setLevel(level);
				LOGGER.addHandler(consoleHandler);
			}
			
			LOGGER.setLevel(level);
		} catch (IOException e) {
			// If the FileHandler cannot be opened, both handlers are already gone and the level is
			// unchanged, so the next log call falls back to the console.
			LOGGER.log(Level.SEVERE, "Error occur in SsoLogger-FileHandler.", e);
		}
	}

	public static synchronized void log(AgentConf.LogLevel logLevel, String logText, HttpServletRequest request) {
		if (StrUtil.isNullOrEmpty(logText)) {
			return;
		}
		
		// Without setConfig, lines go to the console at INFO, so DEBUG and SYSTEM lines are
		// dropped.
		if (fileHandler == null && consoleHandler == null) {
			consoleHandler = new ConsoleHandler();
			consoleHandler.setLevel(Level.INFO);
			LOGGER.addHandler(consoleHandler);
			LOGGER.setLevel(Level.INFO);
		}
		
		Level level = getLogLevel(logLevel);

		if (!LOGGER.isLoggable(level)) {
			return;
		}
		
		renewFileHandler();
		
		// The attribute must be a String; message "login ok" with hash "a1b2" is logged as
		// "[a1b2]login ok".
		String hashCode = request != null && request.getAttribute("NSSO-HASH-CODE") != null ? (String) request.getAttribute("NSSO-HASH-CODE") : "";
		
		if (StrUtil.isNotEmpty(hashCode)) {
			logText = "[" + hashCode + "]" + logText;
		}

		LOGGER.log(level, logText);
	}

	/**
	 * On a new day the closed handler is replaced by one named for that day at the logger's level;
	 * if opening fails, today keeps the old date, so the next call retries.
	 */
	private static void renewFileHandler() {
		if(fileHandler == null)
			return;

		String nowDay = DateUtil.format("yyyy-MM-dd", new Date());
		
		if(nowDay.equals(today))
			return;
		
		if (fileHandler != null) {
			fileHandler.close();
			LOGGER.removeHandler(fileHandler);
		}
		
		try {
			setFileHandler(nowDay, LOGGER.getLevel());
			today = nowDay;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void setFileHandler(String nowDay, Level level) throws IOException {
		StringBuffer sb = new StringBuffer(logPath);
		
		// logPath[contextPath-port]agent[agentCode][yyyy-MM-dd].%g.log
		sb
				.append("[").append(StrUtil.isNotEmpty(contextPath) ? contextPath : "contextPath").append("-").append(StrUtil.isNotEmpty(localPort) ? localPort : "port").append("]")
				.append("agent[").append(agentCode).append("]")
				.append("[").append(nowDay).append("]")
				.append(".%g.log");

		// Each day's pattern rotates across up to 10 files of 5 MiB, %g being the generation
		// number, and appends to existing files.
		fileHandler = new FileHandler(sb.toString(), 5 * 1024 * 1024, 10, true);
		fileHandler.setFormatter(new SimpleFormatter());
		fileHandler.setLevel(level);
		LOGGER.addHandler(fileHandler);
	}
	
	/**
	 * A LogLevel outside these four yields OFF, which given to setConfig turns the logger off; a
	 * null logLevel makes the switch throw NullPointerException.
	 */
	private static Level getLogLevel(AgentConf.LogLevel logLevel) {
		switch (logLevel) {
			case ERROR : return Level.SEVERE;
			case WARNING : return Level.WARNING;
			case SYSTEM : return Level.CONFIG;
			case DEBUG : return Level.FINE;
			default : return Level.OFF;
		}
	}
	
}
