/*
 * Contract between a videolab screen and the logic behind it: the screen reports visibility,
 * clicks, load failures and closing, and the logic answers through the callbacks given to create
 * and through the listener.
 */
package com.veldavex.sdk.videolab;

/**
 * What a videolab screen drives. setListener comes first, since every other call logs through
 * the listener. On show: UIChanged(visible), click(), then create(...); on hide:
 * UIChanged(unvisible); when the screen goes: closing().
 */
public interface VideoLabLogic
{
    /**
     * The screen's visibility as passed to UIChanged; visible and unvisible are the values the
     * call order above names.
     */
    enum UIVisibility
    {
        visible,
        unvisible,
        demi
    }

    void setListener(VideolabListener listener);

    /**
     * Starts counting the seconds the current offer is watched, on the timer that
     * UIChanged(visible) creates (or a new one). A second call replaces the counter.
     */
    void click();

    /**
     * Starts or resumes the session. newURLCB receives each page the screen must load.
     */
    void create(AsyncResponse newURLCB, AsyncResponse indexPageCB, AsyncResponse errCB,
                AsyncResponse connProblemCB, AsyncResponse connBackCB,
                AsyncResponse convCB, ReadWriteProxy readWriteDatesCB);

    void UIChanged(UIVisibility visible);

    void closing();

    /**
     * The screen shows the sorry page.
     */
    void gotSorry();

    /**
     * The screen failed to load the current page. Does network work on the calling thread.
     */
    void brokenURL();
}
