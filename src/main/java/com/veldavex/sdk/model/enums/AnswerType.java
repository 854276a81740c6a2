/*
 * MULTI_PUNCH alone uses AnswerResponse's list of ids; the rest use one value.
 */
package com.veldavex.sdk.model.enums;

/**
 * How a survey question is answered; QuestionsActivity picks the page fragment from it.
 */
public enum AnswerType {
    NUMERIC,
    MULTI_PUNCH,
    SINGLE_PUNCH,
    TEXT
}
