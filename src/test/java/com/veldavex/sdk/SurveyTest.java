/*
 * Drives the survey module through its screens against the AdServer. showSurvey starts from a bare
 * host activity; each activity the SDK starts is then taken with next, built with open, and
 * clicked directly, with the main looper idled after each step. Which reply arrives is chosen by
 * editing the surveys section of server.data() before the call, for example its get_surveys key.
 * The assertions cover the screens' text and what reached the server, mainly the data field of the
 * set_answers post. The last tests check the parser and the question fragments on their own.
 */
package com.veldavex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.veldavex.sdk.model.Questionnaire;
import com.veldavex.sdk.model.Questions;
import com.veldavex.sdk.model.enums.AnswerType;
import com.veldavex.sdk.sdk.OffersInit;
import com.veldavex.sdk.server.parser.SurveyJsonParser;
import com.veldavex.sdk.server.rest.RestGetOfferIdSurveyIml;
import com.veldavex.sdk.ui.activity.UserInfoActivity;
import com.veldavex.sdk.ui.activity.surveys.NotificationActivity;
import com.veldavex.sdk.ui.activity.surveys.QuestionsActivity;
import com.veldavex.sdk.ui.activity.surveys.SurveyWallActivity;
import com.veldavex.sdk.ui.activity.surveys.fragments.BaseFragment;
import com.veldavex.sdk.ui.activity.surveys.fragments.InputFragment;
import com.veldavex.sdk.ui.activity.surveys.fragments.MultiSelectFragment;
import com.veldavex.sdk.ui.activity.surveys.fragments.SwitchGroupFragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Surveys and survey credits, from the host's showSurvey to the answers posted. */
public class SurveyTest extends StandInTest {
    /**
     * A plain activity, used as the context that showSurvey starts from and as the fragment
     * container in the fragment test.
     */
    private Activity host;

    @Before
    public void configure() {
        // Runs after the base @Before has cleared the survey settings. "app-1" later appears as
        // the appid query of the usertotals request.
        OTSurveySettings.getInstance().configInit("app-1", "secret-1", "user-1");
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private JSONObject surveys() throws Exception {
        return server.data().getJSONObject("surveys");
    }

    /** Waits for the next activity the SDK starts. */
    private static Intent next() {
        // A one-element array lets the lambda keep the Intent it polled. Each successful poll
        // takes one started activity, so consecutive next calls see consecutive starts.
        Intent[] started = new Intent[1];
        waitFor("an activity to start", () -> (started[0] = shadowOf(
                RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails at once if the SDK started a different screen than the caller expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling once here lets work posted during setup finish before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void ok(QuestionsActivity questions) {
        // Idling after the click ensures the page change, or the next activity start, has happened
        // when this returns.
        questions.findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void introThenEveryQuestionTypeThenFinishPostsAnswersAndOpensTheWall() throws Exception {
        // Replaces the third and fourth default questions with a text question and a two-answer
        // single-punch question, giving four pages: numeric, multiple choice, text and single
        // choice. The type names 'Text' and 'single-punch' check that this spelling is still
        // understood.
        surveys().getJSONArray("questions").put(2, new JSONObject("{question_id:'3',question_text:'Name?',type:'Text'}"))
                .put(3, new JSONObject("{question_id:'4',question_text:'Own a car?',type:'single-punch',"
                        + "answers:[{answer_id:'y',answer_text:'Yes'},{answer_id:'n',answer_text:'No'}]}"));
        OffersInit.getInstance().showSurvey(host);
        // A dialog shows while the survey loads and must be gone once the intro screen is open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        NotificationActivity intro = open(NotificationActivity.class, next());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Welcome", text(intro, R.id.entry_text));
        intro.findViewById(R.id.continue_btn).performClick();
        assertTrue(intro.isFinishing());

        QuestionsActivity q = open(QuestionsActivity.class, next());
        assertEquals("Question 1 of 4", text(q, R.id.page_number_txt));
        ok(q);  // numeric, nothing typed: stays
        assertEquals("Question 1 of 4", text(q, R.id.page_number_txt));
        ((EditText) q.findViewById(R.id.input_answer_edit)).setText(" 42 ");
        ok(q);
        // One checkbox for each answer of the second question.
        LinearLayout boxes = q.findViewById(R.id.checkbox_layout);
        assertEquals(2, boxes.getChildCount());
        ok(q);  // multiple choice, nothing ticked: stays
        assertEquals("Question 2 of 4", text(q, R.id.page_number_txt));
        // Ticking both boxes gives the ['a','b'] answer asserted at the end.
        boxes.getChildAt(0).performClick();
        boxes.getChildAt(1).performClick();
        ok(q);
        ((EditText) q.findViewById(R.id.input_answer_edit)).setText("Ann \"Jo\" \\ Lee");
        // The quotes and the backslash check that the posted data stays valid JSON. The earlier "
        // 42 " is expected back as "42", so the numeric answer is trimmed.
        ok(q);
        // On the last page the OK button reads FINISH.
        assertEquals("FINISH", text(q, R.id.ok_btn));
        RadioGroup radios = q.findViewById(R.id.radio_group);
        // The second radio is answer id 'n'.
        radios.getChildAt(1).performClick();
        ok(q);

        assertEquals(SurveyWallActivity.class.getName(), next().getComponent().getClassName());
        // Both sides are parsed so key order and spacing do not matter. The backslash is doubled
        // twice because it sits in JSON inside a Java literal, so the expected value holds one
        // backslash.
        assertEquals(new JSONObject("{'1':['42'],'2':['a','b'],'3':['Ann \"Jo\" \\\\ Lee'],'4':['n']}").toString(),
                new JSONObject(lastRequest("/surveys_api/v1/set_answers").fields.get("data")).toString());
        // A survey started straight from showSurvey carries no offer, so offer_id goes out empty.
        assertEquals("", lastRequest("/surveys_api/v1/set_answers").q("offer_id"));
        assertTrue(events.has("SV.Opened"));
        assertTrue(q.isFinishing());
    }

    @Test
    public void closingTheQuestionsEarlyPostsValidJson() throws Exception {
        // With get_surveys answering with the questions themselves, next shows QuestionsActivity
        // directly, with no intro screen.
        surveys().put("get_surveys", "questions");
        OffersInit.getInstance().showSurvey(host);
        QuestionsActivity q = open(QuestionsActivity.class, next());
        q.findViewById(R.id.header_close_btn).performClick();
        // The post goes out in the background, so the test waits for it before reading it.
        waitForRequest("/surveys_api/v1/set_answers");
        // With no page answered, data is an empty JSON object, not an empty string.
        assertEquals("{}", lastRequest("/surveys_api/v1/set_answers").fields.get("data"));
        assertTrue(q.isFinishing());
    }

    @Test
    public void theWallOpensASurveysQuestionsOrRedirectUserInfoAndCloses() throws Exception {
        // get_surveys now returns the wall list, which holds two surveys.
        surveys().put("get_surveys", "wall");
        OffersInit.getInstance().showSurvey(host);
        ActivityController<SurveyWallActivity> wallController =
                Robolectric.buildActivity(SurveyWallActivity.class, next()).setup();
        SurveyWallActivity wall = wallController.get();
        assertTrue(events.has("SV.Opened"));
        assertEquals("Earn Coins", text(wall, R.id.header_title));
        ListView list = wall.findViewById(R.id.offer_list);
        assertEquals(2, list.getAdapter().getCount());

        // a survey with a redirect: the browser, and the wall reloads when the user comes back
        list.getAdapter().getView(1, null, list).performClick();
        Intent browser = next();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/page/survey-102?u=user-1"));
        // Counting loads before pause and resume shows that coming back to the wall triggers
        // exactly one more get_surveys.
        int loads = server.requests("/surveys_api/v1/get_surveys").size();
        wallController.pause().resume();
        waitFor("the wall to reload", () -> server.requests("/surveys_api/v1/get_surveys").size() == loads + 1);

        // a survey with questions: its answers go with its offer_id, and its redirect follows
        list.getAdapter().getView(0, null, list).performClick();
        QuestionsActivity q = open(QuestionsActivity.class, next());
        // Opening the first survey asks get_surveys again with its offerid, 101.
        assertEquals("101", lastRequest("/surveys_api/v1/get_surveys").q("offerid"));
        // One OK ends this survey's only question. Its redirect then opens in a browser, and the
        // answer is posted under offer 101.
        ok(q);
        assertTrue(next().getDataString().endsWith("/page/survey-101?u=user-1"));
        assertEquals("101", lastRequest("/surveys_api/v1/set_answers").q("offer_id"));
        assertEquals("{\"9\":[\"y\"]}", lastRequest("/surveys_api/v1/set_answers").fields.get("data"));
        assertTrue(q.isFinishing());

        wall.findViewById(R.id.user_info_btn).performClick();
        assertEquals(UserInfoActivity.class.getName(), next().getComponent().getClassName());
        // Leaving the wall with back reports SV.Closed.
        wall.onBackPressed();
        assertTrue(events.has("SV.Closed"));
    }

    @Test
    public void aFailedSurveyLoadShowsTheWallsDialog() throws Exception {
        surveys().put("get_surveys", "wall");
        OffersInit.getInstance().showSurvey(host);
        SurveyWallActivity wall = open(SurveyWallActivity.class, next());
        // Changing the first survey's offer_id after the wall has loaded makes the lookup for
        // offer 101 fail when that row is tapped.
        surveys().getJSONArray("wall").getJSONObject(0).put("offer_id", "gone");
        ListView list = wall.findViewById(R.id.offer_list);
        // The dialog shown while loading is kept so the wait can tell when a different dialog, the
        // error, replaces it.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        list.getAdapter().getView(0, null, list).performClick();
        waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No survey 101", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void pagesCreatedAheadEachShowAndAnswerTheirOwnQuestion() throws Exception {
        // Two questions of each fragment type. The second of each pair is another text question or
        // has an empty answers array.
        List<Questions> qs = new SurveyJsonParser().parseSurvey("{questions:[{question_id:'1',question_text:'Name?',type:'text'},"
                + "{question_id:'2',question_text:'City?',type:'text'},{question_id:'3',question_text:'Pets?',type:'multi_punch',"
                + "answers:[{answer_id:'a',answer_text:'Cat'}]},{question_id:'4',question_text:'Cars?',type:'multi_punch',answers:[]},"
                + "{question_id:'5',question_text:'Vote?',type:'single_punch',answers:[{answer_id:'y',answer_text:'Yes'}]},"
                + "{question_id:'6',question_text:'Rent?',type:'single_punch',answers:[]}]}").getQuestions();
        BaseFragment[] first = {InputFragment.create(qs.get(0), false), MultiSelectFragment.create(qs.get(2)),
                SwitchGroupFragment.create(qs.get(4))};
        // A second fragment of each type is created before any page is attached. The assertions
        // check that this does not change what the first three show or answer.
        InputFragment.create(qs.get(1), false);
        MultiSelectFragment.create(qs.get(3));
        SwitchGroupFragment.create(qs.get(5));
        for (BaseFragment page : first) {
            host.getFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        }
        assertEquals("Name? Pets? Vote?", text(host, R.id.input_question_txt) + " " + text(host, R.id.multiselect_question_txt)
                + " " + text(host, R.id.switch_question_txt));
        // The single-choice page reports its only answer, 'y', without any click.
        assertEquals("1 3 5 y", first[0].getAnswer().getQuestionId() + " " + first[1].getAnswer().getQuestionId()
                + " " + first[2].getAnswer().getQuestionId() + " " + first[2].getAnswer().getAnswer());
    }

    @Test
    public void surveyCreditsReachTheListener() {
        // Credits arrive as new and total amounts. The exact-list assertion below also shows that
        // nothing else was recorded.
        OffersInit.getInstance().getOTSurveyCredits();
        waitForEvent("SV.Credited");
        assertEquals("[SV.Credited 20.0 120.0]", events.toString());
        assertEquals("app-1", lastRequest("/api/usertotals").q("appid"));
    }

    @Test
    public void theParserReadsWrappedRepliesAndAnswerTypesAndRejectsOtherReplies() throws Exception {
        SurveyJsonParser parser = new SurveyJsonParser();
        // The questions sit under a response key, with a numeric question_id and the type written
        // as 'Single Punch'.
        Questionnaire wrapped = parser.parseSurvey("{response:{questions:[{question_id:5,type:'Single Punch'},{type:'rating'}]}}");
        assertEquals("5", wrapped.getQuestions().get(0).getQuestionId());
        assertEquals(AnswerType.SINGLE_PUNCH, wrapped.getQuestions().get(0).getType());
        // An unknown type such as 'rating' parses to a null type instead of failing.
        assertNull(wrapped.getQuestions().get(1).getType());
        assertNull(wrapped.getSurveyIntro());
        assertNull(wrapped.getSurveyEntity());
        // A reply with only redirect_url gives an empty question list.
        assertTrue(parser.parseSurvey("{redirect_url:''}").getQuestions().isEmpty());
        RestGetOfferIdSurveyIml.SurveyOffer offer = parser.parseOfferSurvey("{questions:[],redirect_url:'http://x/s'}");
        // In an offer survey an empty questions array becomes null, while the redirect url is
        // kept.
        assertNull(offer.getQuestionsList());
        assertEquals("http://x/s", offer.getRedirectUrl());
        try {
            // A reply with neither questions nor a redirect makes parseSurvey throw JSONException.
            parser.parseSurvey("{status:'ok'}");
            fail("a reply without survey data must not parse");
        } catch (JSONException expected) {
        }
    }
}
