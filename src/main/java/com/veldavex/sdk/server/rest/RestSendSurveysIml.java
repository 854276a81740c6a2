/*
 * Sends a user's survey answers to the server as a multipart form and parses the reply into a
 * Questionnaire. send stores the offer id in a field and then runs a RequestAsyncTask. In the
 * background the task serializes the answers with buildMultipartParams and posts them as a single
 * "data" form field to the survey URL for that offer. It then parses only the first element of the
 * returned list. Failures become a CompositionData holding an OTException, and onPostExecute
 * routes the result to one of the two Listener callbacks.
 */
package com.veldavex.sdk.server.rest;

import android.os.AsyncTask;

import com.veldavex.sdk.error.ErrorBuilder;
import com.veldavex.sdk.error.ErrorCode;
import com.veldavex.sdk.error.ErrorMessage;
import com.veldavex.sdk.exception.ErrorLevel;
import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.model.AnswerResponse;
import com.veldavex.sdk.model.Questionnaire;
import com.veldavex.sdk.model.enums.AnswerType;
import com.veldavex.sdk.model.enums.MonetizationToolEnum;
import com.veldavex.sdk.sdk.RequestHandler;
import com.veldavex.sdk.server.MultipartUtility;
import com.veldavex.sdk.server.parser.SurveyJsonParser;
import com.veldavex.sdk.server.url.ServerUrl;
import com.veldavex.sdk.utils.OTLog;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RestSendSurveysIml extends RestImp {

    /**
     * Read by the background task both to build the URL and to tag parse-error logs, so it must be
     * set before execute. send does this.
     */
    public String offerId;

    public RequestAsyncTask send(List<AnswerResponse> answerResponses, String offerId, Listener listener) {
        this.offerId = offerId;
        RequestAsyncTask requestAsyncTask = new RequestAsyncTask(listener);
        requestAsyncTask.execute(answerResponses);
        return requestAsyncTask;
    }

    /**
     * The single execute argument is the answer list. request and response are kept as fields for
     * the parse-error log.
     */
    class RequestAsyncTask extends AsyncTask<List<AnswerResponse>, String, RequestAsyncTask.CompositionData> {

        private static final int MAX_IMAGE_SIZE = 1200;
        private Listener listener;
        private String request;
        private String response;

        public RequestAsyncTask(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected CompositionData doInBackground(List<AnswerResponse>... lists) {
            String charset = "UTF-8";
            try {
                List<AnswerResponse> answerResponses =  lists[0];
                String multipartData = buildMultipartParams(answerResponses);
                String url = ServerUrl.buildSendSurveysUrl(offerId);
                request = url + multipartData;
                MultipartUtility multipart = new MultipartUtility(url, charset);
                multipart.addFormField("data", multipartData);
                // request is overwritten with the URL plus the full multipart body, so a parse
                // failure logs exactly what was sent.
                request = url + multipart.getBody();
                List<String> responseFinish = multipart.finish();
                // A null or empty reply list counts as a failure. The bare Exception thrown here
                // has a null message, so the general catch reports SOMETHING_WENT_WRONG under
                // FROM_SERVER_SURVEY.
                if (responseFinish!=null&&responseFinish.size() > 0) {
                    response = responseFinish.get(0);
                    SurveyJsonParser surveyJsonParser = new SurveyJsonParser();
                    // Only the first element of the reply list is parsed; any further elements are
                    // ignored.
                    Questionnaire questionnaire = surveyJsonParser.parseSurvey(responseFinish.get(0));
                    return new CompositionData(questionnaire);
                } else
                    throw new Exception();
            } catch (UnknownHostException e) {
                // These specific network failures must be caught before the general Exception
                // branch, or they would be reported as FROM_SERVER_SURVEY.
                return new CompositionData(ErrorBuilder.buildError(ErrorCode.INTERNET_CONNECTION,
                        ErrorMessage.CHECK_INTERNET_CONNECTION, ErrorLevel.ERROR));
            } catch (SocketTimeoutException e) {
                return new CompositionData(ErrorBuilder.buildError(ErrorCode.TIMEOUT_INTERNET_CONNECTION,
                        ErrorMessage.TIMEOUT_INTERNET_CONNECTION, ErrorLevel.ERROR));
            } catch (JSONException e) {
                // Unlike the offers task, this log call also carries the offerId.
                RequestHandler.getInstance().sendErrorLogRequest(MonetizationToolEnum.SURVEYS, request, response, offerId);
                return new CompositionData(ErrorBuilder.buildError(ErrorCode.DATA_PARSE,
                        ErrorMessage.DATA_PARSE, ErrorLevel.ERROR));
            } catch (Exception ex) {
                OTLog.d(ex.getMessage());
                // The exception's own message is forwarded to the listener when present. For
                // example, a failure with message "x" reaches onError under FROM_SERVER_SURVEY
                // carrying "x".
                String message = ex.getMessage();
                if (message == null) {
                    message = ErrorMessage.SOMETHING_WENT_WRONG;
                }
                return new CompositionData(ErrorBuilder.buildError(ErrorCode.FROM_SERVER_SURVEY, message, ErrorLevel.ERROR));
            }
        }

        @Override
        protected void onPostExecute(CompositionData compositionData) {
            // A null error marks success; the questionnaire constructor never sets error.
            if (compositionData.getError() == null)
                listener.onSuccessful(compositionData.getQuestionnaire());
            else
                listener.onError(compositionData.getError());
        }

        /**
         * Holds either a parsed questionnaire or an error, depending on which constructor built
         * it.
         */
        class CompositionData {
            private Questionnaire questionnaire;

            public Questionnaire getQuestionnaire() {
                return questionnaire;
            }

            public void setQuestionnaire(Questionnaire questionnaire) {
                this.questionnaire = questionnaire;
            }

            public void setError(OTException error) {
                this.error = error;
            }

            private OTException error;

            public CompositionData(Questionnaire questionnaire) {
                this.questionnaire = questionnaire;
            }

            public CompositionData(OTException error) {
                this.error = error;
            }

            public OTException getError() {
                return error;
            }

        }
    }

    /**
     * Joins answers into a JSON object keyed by question id, each value an array of strings, each
     * string quoted and escaped as JSON.
     * Example: a MULTI_PUNCH answer for question 7 with "a" and "b", then a single answer "c" for
     * question 9, gives {"7":["a","b"], "9":["c"]}.
     */
    private String buildMultipartParams(List<AnswerResponse> answerResponses) {
        // The JSON is assembled by hand, and JSONObject.quote is used only to quote and escape
        // each key and each value.
        String respAnswer = "{";
        for (int k = 0; k < answerResponses.size(); k++) {
            AnswerResponse answer = answerResponses.get(k);
            if (answer.getAnswerType() == AnswerType.MULTI_PUNCH) {
                String arrayOfAnswers = "";
                for (int i = 0; i < answer.getAnswers().size(); i++) {
                    String quotedAnswer = JSONObject.quote(answer.getAnswers().get(i));
                    // A comma is added after every element except the last, so ["a","b"] gets no
                    // trailing comma.
                    if (i + 1 != answer.getAnswers().size()) {
                        quotedAnswer += ",";
                    }
                    arrayOfAnswers += quotedAnswer;
                }
                respAnswer += JSONObject.quote(answer.getQuestionId()) + ":[" + arrayOfAnswers + "]";
            } else {
                // A non-MULTI_PUNCH answer is still wrapped in a one-element array, so every value
                // has the same array form.
                respAnswer += JSONObject.quote(answer.getQuestionId()) + ":[" + JSONObject.quote(answer.getAnswer()) + "]";
            }
            // After the last answer the object is closed with "}"; between answers the separator
            // is ", ".
            if (k + 1 == answerResponses.size())
                respAnswer += "}";
            else
                respAnswer += ", ";
        }
        // For an empty list the loop never runs and respAnswer would be only "{", so "{}" is
        // returned instead.
        return answerResponses.isEmpty() ? "{}" : respAnswer;
    }


    /**
     * Exactly one of these methods is called per send, from onPostExecute.
     */
    public interface Listener {
        void onSuccessful(Questionnaire questionnaire);

        void onError(OTException error);
    }
}
