/*
 * Listener the host app implements to follow a videolab session: creation, progress, completion,
 * fatal errors and log lines.
 */
package com.veldavex.sdk.videolab;

/**
 * Events of a videolab session. The logic calls these from its worker and timer threads.
 * Percent values are the share of the session's required seconds already credited.
 */
public interface VideolabListener
{
    void onOTVideolabSessionCreateSuccess(int percent);

    void onOTVideolabSessionCreateFail();

    void onOTVideolabFulfill(int percent);

    void onOTVideolabSessionCompleted();

    /**
     * code is the ordinal of VideoLabLogic_v6.FATAL_ERROR.
     */
    void onOTVideolabFatalError(int code, String message);

    /**
     * Receives every request line and failure text that Communication writes when given this
     * listener.
     */
    void onOTVideolabLog(String message);
}
