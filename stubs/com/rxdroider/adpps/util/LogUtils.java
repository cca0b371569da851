/* Stand-in for the ADpps ad SDK's log hub: hands the SDK's exceptions to the app's listener. */
package com.rxdroider.adpps.util;

public final class LogUtils {

    private static final LogUtils INSTANCE = new LogUtils();

    private OnLogListener listener;

    private LogUtils() {
    }

    public static LogUtils getInstance() {
        return INSTANCE;
    }

    public void setListener(OnLogListener listener) {
        this.listener = listener;
    }

    public void log(Exception e) {
        if (listener != null) {
            listener.onLog(e);
        }
    }
}
