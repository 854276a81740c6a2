/*
 * Four texts set once in the constructor and read through getters only. Nothing here checks them,
 * so any may be null or empty, and the screen that shows them must allow for that.
 */
package com.veldavex.sdk.model;

import java.io.Serializable;

/**
 * Texts of the intro screen shown before the survey questions.
 */
public class SurveyIntroduction implements Serializable {

    private String entryText;
    private String entryTitle;
    private String entryBody;
    private String entryFooter;

    public SurveyIntroduction(String entryText, String entryTitle, String entryBody, String entryFooter) {
        this.entryText = entryText;
        this.entryTitle = entryTitle;
        this.entryBody = entryBody;
        this.entryFooter = entryFooter;
    }

    public String getEntryText() {
        return entryText;
    }

    public String getEntryTitle() {
        return entryTitle;
    }

    public String getEntryBody() {
        return entryBody;
    }

    public String getEntryFooter() {
        return entryFooter;
    }
}
