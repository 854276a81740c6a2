/*
 * The survey list is stored as passed and returned as the same ArrayList viewed as a List, so
 * changes through either are shared.
 */
package com.veldavex.sdk.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The survey wall's content: the app's currency name and its surveys.
 */
public class SurveyEntity implements Serializable {

    private String currency;
    private ArrayList<Survey> surveys;

    public SurveyEntity(String currency, ArrayList<Survey> surveys) {
        this.currency = currency;
        this.surveys = surveys;
    }

    public String getCurrency() {
        return currency;
    }

    public List<Survey> getSurveys() {
        return surveys;
    }
}
