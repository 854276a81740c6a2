/*
 * Mutable holder of one answer. Question id and type are fixed in the constructor, while answer
 * and answers stay null and answered stays false until set. answered is its own flag, not derived
 * from either value, so callers must set it. Unlike the other survey models it is not
 * Serializable.
 */
package com.veldavex.sdk.model;

import com.veldavex.sdk.model.enums.AnswerType;

import java.util.List;

/**
 * The user's answer to one question: a single value (text, number or chosen option id) or, for
 * MULTI_PUNCH, the list of ticked option ids.
 */
public class AnswerResponse {

    private String questionId;
    private AnswerType answerType;
    private String answer;
    private List<String> answers;
    private boolean answered;

    public AnswerResponse(String questionId, AnswerType answerType) {
        this.questionId = questionId;
        this.answerType = answerType;
    }

    public String getQuestionId() {
        return questionId;
    }

    public AnswerType getAnswerType() {
        return answerType;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public List<String> getAnswers() {
        return answers;
    }

    public void setAnswers(List<String> answers) {
        this.answers = answers;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }
}
