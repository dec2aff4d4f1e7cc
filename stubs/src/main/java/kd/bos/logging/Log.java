// Stand-in for the platform: a logger over java.util.logging; "{}" placeholders take the arguments in turn.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    private void log(Level level, String fmt, Object[] args, Throwable t) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        while (fmt != null && args != null && i < args.length && (at = fmt.indexOf("{}", from)) >= 0) {
            sb.append(fmt, from, at).append(args[i++]);
            from = at + 2;
        }
        sb.append(fmt == null ? "null" : fmt.substring(from));
        logger.log(level, sb.toString(), t);
    }

    public void info(String msg) {
        log(Level.INFO, msg, null, null);
    }

    public void info(String fmt, Object... args) {
        log(Level.INFO, fmt, args, null);
    }

    public void debug(String msg) {
        log(Level.FINE, msg, null, null);
    }

    public void debug(String fmt, Object... args) {
        log(Level.FINE, fmt, args, null);
    }

    public void warn(String msg) {
        log(Level.WARNING, msg, null, null);
    }

    public void warn(String msg, Throwable t) {
        log(Level.WARNING, msg, null, t);
    }

    public void error(String msg) {
        log(Level.SEVERE, msg, null, null);
    }

    public void error(String msg, Throwable t) {
        log(Level.SEVERE, msg, null, t);
    }

    public void error(Throwable t) {
        log(Level.SEVERE, String.valueOf(t), null, t);
    }
}
