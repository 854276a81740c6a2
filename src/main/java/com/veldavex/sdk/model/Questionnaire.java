/*
 * Groups a survey's question list with its entity, introduction and redirect URL in a plain
 * mutable holder. There is no constructor, so each field stays null until its setter runs.
 */
package com.veldavex.sdk.model;

import java.util.ArrayList;

public class Questionnaire {
    private ArrayList<Questions> questions;
    private SurveyEntity surveyEntity;
    private SurveyIntroduction surveyIntro;

    public ArrayList<Questions> getQuestions() {
        return questions;
    }

    /**
     * Keeps the list reference passed in, so later edits to that list show through getQuestions.
     */
    public void setQuestions(ArrayList<Questions> questions) {
        this.questions = questions;
    }

    public SurveyEntity getSurveyEntity() {
        return surveyEntity;
    }

    public void setSurveyEntity(SurveyEntity surveyEntity) {
        this.surveyEntity = surveyEntity;
    }

    public SurveyIntroduction getSurveyIntro() {
        return surveyIntro;
    }

    public void setSurveyIntro(SurveyIntroduction surveyIntro) {
        this.surveyIntro = surveyIntro;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    private String redirectUrl;
}
