/*
 * Tracks a shared keep-alive timestamp: reset stamps the current time, and checkTimeout compares
 * elapsed time to the limit (default 30000 ms), notifying RecorderManager and returning 1 while
 * alive or 0 once expired, including before any reset.
 */
package com.rd.recorder;

class TimeoutGuard {
    private static int timeoutMillis = 30000;
    private static long lastKeepAlive = 0;
    static void reset() {
        lastKeepAlive = System.currentTimeMillis();
    }

    static int getTimeoutMs() {
        return timeoutMillis;
    }

    static int checkTimeout() {
        long timeSinceLastKeepAlive = System.currentTimeMillis()
                - lastKeepAlive;

        if (timeSinceLastKeepAlive < timeoutMillis) {
            RecorderManager.onKeepAlive();
            return 1;
        } else {
            RecorderManager.onTimeout();
            return 0;
        }
    }

    static void setTimeoutMs(int to) {
        timeoutMillis = to;
    }
}
