/*
 * Has no setters, so an option is fixed once built; it is Serializable because the Questions that
 * hold it are.
 */
package com.veldavex.sdk.model;

import java.io.Serializable;

/**
 * One option of a choice question: the id sent back to the server and the text shown to the user.
 */
public class Answer implements Serializable {

    private String answerId;
    private String answerText;

    public Answer(String answerId, String answerText) {
        this.answerId = answerId;
        this.answerText = answerText;
    }

    public String getAnswerId() {
        return answerId;
    }

    public String getAnswerText() {
        return answerText;
    }
}
