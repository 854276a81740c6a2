/*
 * Callbacks for a survey wall's init result, opening and closing, and each credit with its new and
 * total amounts.
 */
package com.veldavex.sdk.interfaces;

public interface SurveyWallListener {
    void onOTSurveyInitSuccess();
    void onOTSurveyInitFail(String result);
    void onOTSurveyOpened();
    void onOTSurveyCredited(double newAmount, double totalAmount);
    void onOTSurveyClosed();
}
