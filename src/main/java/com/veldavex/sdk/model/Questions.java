/*
 * Fixed after construction apart from the answer list. That list is stored and returned by
 * reference, so changes made through getAnswer reach this object.
 */
package com.veldavex.sdk.model;

import com.veldavex.sdk.model.enums.AnswerType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One survey question. getAnswer returns its answer options (empty for typed answers); the type is
 * null when the server sent none or an unknown one.
 */
public class Questions implements Serializable {

    private String questionId;
    private String questionText;
    private AnswerType type;
    /**
     * Declared as ArrayList, a Serializable type, so a Questions can be serialized with its
     * options; the getter exposes it only as a List.
     */
    private ArrayList<Answer> answer;

    public Questions(String questionId, String questionText, AnswerType type, ArrayList<Answer> answer) {
        this.questionId = questionId;
        this.questionText = questionText;
        this.type = type;
        this.answer = answer;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getQuestionText() {
        return questionText;
    }

    public AnswerType getType() {
        return type;
    }

    public List<Answer> getAnswer() {
        return answer;
    }
}
