/*
 * Stand-in for the platform's log: one line per call on stderr. "{}" takes the next argument; a
 * Throwable as the last argument prints its stack trace; arguments left over are appended.
 */
package kd.bos.logging;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Each call is printed as one line on stderr, with any stack trace after it, whereas the
 * platform's log writes through its configured logging back end.
 */
public class Log {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void warn(String message, Object... args) {
        write("WARN", message, args);
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    public void error(Throwable throwable) {
        write("ERROR", String.valueOf(throwable), throwable);
    }

    private void write(String level, String message, Object... args) {
        int count = args.length;
        Throwable throwable = null;
        if (count > 0 && args[count - 1] instanceof Throwable) {
            throwable = (Throwable) args[--count];
        }
        StringBuilder text = new StringBuilder();
        text.append(TIME.format(LocalTime.now())).append(' ').append(level).append(" [").append(Thread.currentThread().getName())
                .append("] ").append(name).append(" - ");
        int used = 0;
        int from = 0;
        String pattern = String.valueOf(message);
        for (int at = pattern.indexOf("{}"); at >= 0 && used < count; at = pattern.indexOf("{}", from)) {
            text.append(pattern, from, at).append(args[used++]);
            from = at + 2;
        }
        text.append(pattern.substring(from));
        while (used < count) {
            text.append(' ').append(args[used++]);
        }
        synchronized (System.err) {
            System.err.println(text);
            if (throwable != null) {
                throwable.printStackTrace();
            }
        }
    }
}
