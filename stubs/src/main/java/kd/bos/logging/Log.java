/*
 * 平台替身：日志。写到标准错误；消息中的 {} 依次用参数填充；最后一个参数是异常时打印其堆栈。
 */
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg) {
        write("INFO", msg, null);
    }

    public void info(String format, Object... args) {
        write("INFO", fill(format, args), lastThrowable(args));
    }

    public void warn(String msg) {
        write("WARN", msg, null);
    }

    public void error(String msg) {
        write("ERROR", msg, null);
    }

    public void error(Throwable e) {
        write("ERROR", String.valueOf(e), e);
    }

    public void error(String format, Object... args) {
        write("ERROR", fill(format, args), lastThrowable(args));
    }

    private static Throwable lastThrowable(Object[] args) {
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    private static String fill(String format, Object[] args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        while (i < args.length && (at = format.indexOf("{}", from)) >= 0) {
            sb.append(format, from, at).append(args[i++]);
            from = at + 2;
        }
        sb.append(format.substring(from));
        return sb.toString();
    }

    private void write(String level, String msg, Throwable e) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        synchronized (System.err) {
            System.err.println(time + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - " + msg);
            if (e != null) {
                e.printStackTrace(System.err);
            }
        }
    }
}
