package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Host stand-in: hands out loggers that write through java.util.logging.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new JulLog(Logger.getLogger(name));
    }

    private static final class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String msg) {
            logger.log(Level.INFO, msg);
        }

        @Override
        public void info(String msg, Throwable t) {
            logger.log(Level.INFO, msg, t);
        }

        @Override
        public void warn(String msg) {
            logger.log(Level.WARNING, msg);
        }

        @Override
        public void warn(String msg, Throwable t) {
            logger.log(Level.WARNING, msg, t);
        }

        @Override
        public void warn(Throwable t) {
            logger.log(Level.WARNING, String.valueOf(t), t);
        }

        @Override
        public void error(String msg) {
            logger.log(Level.SEVERE, msg);
        }

        @Override
        public void error(Throwable t) {
            logger.log(Level.SEVERE, String.valueOf(t), t);
        }

        @Override
        public void error(String msg, Throwable t) {
            logger.log(Level.SEVERE, msg, t);
        }

        @Override
        public void error(String format, Object... args) {
            log(Level.SEVERE, format, args);
        }

        private void log(Level level, String format, Object... args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable thrown = null;
            int count = args == null ? 0 : args.length;
            if (count > 0 && args[count - 1] instanceof Throwable) {
                thrown = (Throwable) args[count - 1];
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int arg = 0;
            int at;
            while ((at = format.indexOf("{}", from)) >= 0) {
                sb.append(format, from, at);
                sb.append(arg < count ? String.valueOf(args[arg++]) : "{}");
                from = at + 2;
            }
            sb.append(format.substring(from));
            logger.log(level, sb.toString(), thrown);
        }
    }
}
