package cz.dorvezo.ali;

/**
 * Logger bound to one class; messages are String.format patterns.
 */
public class Log {
    public final String tag;

    public Log(Class<?> cls) {
        tag = cls.getSimpleName();
    }

    public void debug(String format, Object... args) {
        android.util.Log.d(tag, format(format, args));
    }

    public void info(String format, Object... args) {
        android.util.Log.i(tag, format(format, args));
    }

    public void warning(String format, Object... args) {
        android.util.Log.w(tag, format(format, args));
    }

    public void error(String format, Object... args) {
        android.util.Log.e(tag, format(format, args));
    }

    /**
     * Reports a state that should never happen; it is logged as an error and the caller goes on.
     */
    public void fail(String format, Object... args) {
        error(format, args);
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }
}
