/*
 * Turns the JSON text of a survey reply into model objects. Both public methods first pass through
 * getSurveyData, which picks the data object and rejects replies that carry no survey key. They
 * then share parseQuestions, which builds each question with its answers and its type. Missing
 * string fields come out as "" through optString, while a missing intro or entity comes out as
 * null. No state is kept between calls.
 */
package com.veldavex.sdk.server.parser;

import android.text.TextUtils;

import com.veldavex.sdk.error.ErrorCode;
import com.veldavex.sdk.error.ErrorMessage;
import com.veldavex.sdk.exception.ErrorLevel;
import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.model.Answer;
import com.veldavex.sdk.model.Questionnaire;
import com.veldavex.sdk.model.Questions;
import com.veldavex.sdk.model.Survey;
import com.veldavex.sdk.model.SurveyEntity;
import com.veldavex.sdk.model.SurveyIntroduction;
import com.veldavex.sdk.model.enums.AnswerType;
import com.veldavex.sdk.server.rest.RestGetOfferIdSurveyIml;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the replies of get_surveys and set_answers. The data may stand at the top level or under
 * "response"; a reply without any survey key is a server error (1008) when it has "error_desc",
 * otherwise malformed.
 */
public class SurveyJsonParser {

    /**
     * Text that is not a JSON object throws JSONException here, before any survey check.
     */
    public Questionnaire parseSurvey(String json) throws JSONException, OTException {
        JSONObject jObjectData = getSurveyData(new JSONObject(json));
        Questionnaire questionnaire = new Questionnaire();
        // Never null, so callers can check size(); empty when the reply has no questions.
        questionnaire.setQuestions(parseQuestions(jObjectData));
        questionnaire.setSurveyIntro(parseSurveyIntro(jObjectData));
        questionnaire.setSurveyEntity(parseSurveyEntity(jObjectData));
        // A missing "redirect_url" gives "", not null.
        questionnaire.setRedirectUrl(jObjectData.optString("redirect_url"));
        return questionnaire;
    }

    /**
     * The question list stays null unless it has at least one question, since a non-null list
     * starts the questions screen.
     */
    public RestGetOfferIdSurveyIml.SurveyOffer parseOfferSurvey(String json) throws JSONException, OTException {
        JSONObject jObjectData = getSurveyData(new JSONObject(json));
        ArrayList<Questions> questions = parseQuestions(jObjectData);
        return new RestGetOfferIdSurveyIml.SurveyOffer(jObjectData.optString("redirect_url"),
                questions.isEmpty() ? null : questions);
    }

    private JSONObject getSurveyData(JSONObject jObject) throws JSONException, OTException {
        JsonParser jParser = new JsonParser();
        // When getSection yields null, the top-level object itself is treated as the survey data.
        JSONObject jObjectData = jParser.getSection(jObject, "response");
        if (jObjectData == null) {
            jObjectData = jObject;
        }
        // Any one of the four keys is enough. For example, {"redirect_url":"x"} passes and yields
        // an empty question list.
        if (!jObjectData.has("questions") && !jObjectData.has("survey_intro")
                && !jObjectData.has("survey_entity") && !jObjectData.has("redirect_url")) {
            // The data object's "error_desc" wins, and the top-level one is the fallback. For
            // {"response":{},"error_desc":"E"}, the data is the empty "response" object, so "E" is
            // taken from the top level.
            String error_desc = jObjectData.optString("error_desc", jObject.optString("error_desc"));
            if (TextUtils.isEmpty(error_desc)) {
                throw new JSONException(ErrorMessage.INVALID_JSON);
            } else {
                throw new OTException(ErrorCode.FROM_SERVER, error_desc, ErrorLevel.ERROR);
            }
        }
        return jObjectData;
    }

    private ArrayList<Questions> parseQuestions(JSONObject jObjectData) throws JSONException {
        ArrayList<Questions> questions = new ArrayList<>();
        // isNull is true both for a missing key and for JSON null. A value that is not an array
        // makes getJSONArray throw JSONException.
        if (!jObjectData.isNull("questions")) {
            JSONArray jsonArray = jObjectData.getJSONArray("questions");
            for (int i = 0; i < jsonArray.length(); i++) {
                // Every element must be an object; a bare string or number in the array throws
                // JSONException.
                JSONObject questionObject = jsonArray.getJSONObject(i);
                ArrayList<Answer> answers = new ArrayList<>();
                if (!questionObject.isNull("answers")) {
                    JSONArray answersArray = questionObject.getJSONArray("answers");
                    for (int k = 0; k < answersArray.length(); k++) {
                        JSONObject answerObject = answersArray.getJSONObject(k);
                        answers.add(new Answer(answerObject.optString("answer_id"),
                                answerObject.optString("answer_text")));
                    }
                }
                // A missing "type" gives "", which matches no enum name, so the question's type is
                // null.
                questions.add(new Questions(questionObject.optString("question_id"),
                        questionObject.optString("question_text"),
                        parseAnswerType(questionObject.optString("type")), answers));
            }
        }
        return questions;
    }

    /**
     * Matches the enum names ignoring case, with '-' and ' ' read as '_'. Example: "Multi-Punch"
     * gives MULTI_PUNCH. A missing or unknown type gives null.
     */
    private AnswerType parseAnswerType(String type) {
        // Example: "single choice" becomes "single_choice" and is then compared to each name
        // without case.
        String name = type.replace('-', '_').replace(' ', '_');
        for (AnswerType answerType : AnswerType.values()) {
            if (answerType.name().equalsIgnoreCase(name)) {
                return answerType;
            }
        }
        return null;
    }

    private SurveyIntroduction parseSurveyIntro(JSONObject jObjectData) throws JSONException {
        // A missing or null "survey_intro" leaves the questionnaire's intro null.
        if (jObjectData.isNull("survey_intro")) {
            return null;
        }
        JSONObject introObject = jObjectData.getJSONObject("survey_intro");
        return new SurveyIntroduction(introObject.optString("entry_text"),
                introObject.optString("entry_title"),
                introObject.optString("entry_body"),
                introObject.optString("entry_footer"));
    }

    private SurveyEntity parseSurveyEntity(JSONObject jObjectData) throws JSONException {
        if (jObjectData.isNull("survey_entity")) {
            return null;
        }
        JSONObject entityObject = jObjectData.getJSONObject("survey_entity");
        ArrayList<Survey> surveys = new ArrayList<>();
        if (!entityObject.isNull("surveys")) {
            JSONArray jsonArray = entityObject.getJSONArray("surveys");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject surveyObject = jsonArray.getJSONObject(i);
                // The payout is kept as the raw string, with no number parsing.
                surveys.add(new Survey(surveyObject.optString("offer_id"),
                        surveyObject.optString("offer_name"),
                        surveyObject.optString("offer_desc"),
                        surveyObject.optString("payout"),
                        surveyObject.optString("icon_url")));
            }
        }
        // A missing "currency" gives "". A missing "surveys" gives an entity with an empty list.
        return new SurveyEntity(entityObject.optString("currency"), surveys);
    }
}
