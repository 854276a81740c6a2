/*
 * Callback type shared by the videolab classes to hand back one string result.
 */
package com.veldavex.sdk.videolab;

/**
 * One-string callback. Communication calls it with a reply body or an error text; the logic calls
 * it with URLs and messages for the screen.
 */
public interface AsyncResponse
{
    void processFinish(String output);
}
