/*
 * Sends agent log text to one shared java.util.logging logger, which writes either to the console
 * or to a dated, size-rotated file. setLoggingEnv records the web context and port, setConfig
 * installs the handler and level, and log filters by level, rolls the file over when the day
 * changes and adds a per-request hash prefix. All state is static and shared by every caller in
 * the JVM. If log runs before setConfig, it falls back to a console handler at INFO.
 */
package nets.sso.agent.v2020.common.logging;

import java.io.IOException;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.v2020.common.util.StrUtil;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.web.v2020.conf.AgentConf;

public class SsoLogger {

	private static final Logger LOGGER = Logger.getLogger(SsoLogger.class.getName());
    private static Handler fileHandler = null;
    private static Handler consoleHandler = null;

    //로깅에 사용할 에이전트 정보.
    private static String contextPath = null;
    private static String localPort = null;
    private static String logPath = null;
    private static String agentCode = null;
    private static String today = null;

    /**
     * Only the first call that leaves both values non-empty counts, and later calls return early.
     * Slashes are removed, so "/app" becomes "app".
     */
    public static void setLoggingEnv(final HttpServletRequest request){
	    if(StrUtil.isNotEmpty(contextPath) && StrUtil.isNotEmpty(localPort)){
	        return;
        }
	    contextPath = Utility.replaceAll(request.getContextPath(), "/", "");
        localPort = String.valueOf(request.getLocalPort());
    }

    /**
     * Previous handlers are detached first, so repeated calls do not duplicate output. A non-empty
     * logPath selects a file and gets a trailing slash, while an empty one selects the console. An
     * IOException is logged and leaves no handler installed.
     */
    public static synchronized void setConfig(final AgentConf.LogLevel logLevel, String logPath, String agentCode){
        try{

            if(fileHandler != null){
                fileHandler.close();
                LOGGER.removeHandler(fileHandler);
                fileHandler = null;
            }
            if(consoleHandler != null){
                LOGGER.removeHandler(consoleHandler);
                consoleHandler = null;
            }

            Level level = getLogLevel(logLevel);
            if(StrUtil.isNotEmpty(logPath)){
                today = Utility.dateFormat("yyyy-MM-dd", new Date());

                if(!logPath.endsWith("/")) logPath += "/";
                SsoLogger.logPath = logPath;
                SsoLogger.agentCode = agentCode;
                setFileHandler(today, level);
            }else{
                consoleHandler = new ConsoleHandler();
                consoleHandler.setLevel(level);
                LOGGER.addHandler(consoleHandler);
            }

            LOGGER.setLevel(level);
        }catch(IOException e){
            LOGGER.log(Level.SEVERE, "Error occur in " + SsoLogger.class.getSimpleName() + "-FileHandler." , e);
        }
    }

    public static synchronized void log(final AgentConf.LogLevel logLevel, String logText, final HttpServletRequest request){
            if(StrUtil.isNullOrEmpty(logText)){
            return;
        }else if(fileHandler == null && consoleHandler == null){
            consoleHandler = new ConsoleHandler();
            consoleHandler.setLevel(Level.INFO);
            LOGGER.addHandler(consoleHandler);
            LOGGER.setLevel(Level.INFO);
        }

	    final Level level = getLogLevel(logLevel);
        // Messages below the level are dropped before the file is rolled over.
        if(!LOGGER.isLoggable(level)){
            return;
        }

        renewFileHandler();

        // A non-empty NSSO-HASH-CODE request attribute prefixes the line as "[hash]".
        String hashCode = (request != null && request.getAttribute("NSSO-HASH-CODE") != null) ? (String) request.getAttribute("NSSO-HASH-CODE") : "";

        if(StrUtil.isNotEmpty(hashCode)){
            logText = "[" + hashCode + "]" + logText;
        }

        LOGGER.log(level, logText);
    }

    /**
     * Runs for each message that passes the level check. When the formatted day differs from the
     * stored one, the file is closed and reopened at the logger's level. today changes only on
     * success, so a failed open is retried on the next message.
     */
    private static void renewFileHandler(){
        if(fileHandler == null){
            return;
        }

        final String nowDay = Utility.dateFormat("yyyy-MM-dd", new Date());
        if(nowDay.equals(today)){
            return;
        }

        if(fileHandler != null){
            fileHandler.close();
            LOGGER.removeHandler(fileHandler);
        }

        try{
            setFileHandler(nowDay, LOGGER.getLevel());
            today = nowDay;
        }catch(IOException e){
            e.printStackTrace();
        }
    }

    private static void setFileHandler(final String nowDay, final Level level) throws IOException{
        // For context "app", port 8080 and agent code X, this yields logPath +
        // "[app-8080]agent[X][<day>].%g.log". An unset context or port is replaced by the literal
        // words.
        StringBuffer sb = new StringBuffer(logPath);
        sb.append("[").append((StrUtil.isNotEmpty(contextPath)) ? contextPath : "contextPath")
                .append("-").append((StrUtil.isNotEmpty(localPort)) ? localPort : "port").append("]")
                .append("agent[").append(agentCode).append("]")
                .append("[").append(nowDay).append("]")
                .append(".%g.log");

        // %g is the generation number: each file grows to 5 MB, up to 10 rotate per name, and
        // append mode keeps earlier content.
        fileHandler = new FileHandler(sb.toString(), 5 * 1024 * 1024, 10, true);
        fileHandler.setFormatter(new SimpleFormatter());
        fileHandler.setLevel(level);

        LOGGER.addHandler(fileHandler);
    }

    /**
     * Any other agent level maps to OFF, which as the configured level turns output off.
     */
    private static Level getLogLevel(AgentConf.LogLevel logLevel){
        Level level = null;
        switch (logLevel){
            case ERROR   : level = Level.SEVERE; break;
            case WARNING : level = Level.WARNING; break;
            case SYSTEM  : level = Level.CONFIG; break;
            case DEBUG   : level = Level.FINE; break;
            default      : level = Level.OFF;
        }

        return level;
    }

}
