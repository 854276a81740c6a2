/*
 * Shows a survey's introduction screen and then passes its question list on to QuestionsActivity.
 * start() puts the questions and the introduction into the intent as Serializable extras, and
 * onCreate() reads them back and fills the layout with the introduction's four texts. Continue
 * starts the questions with an empty offer id and finishes this screen, so going back from the
 * questions does not return here. The close button just goes back.
 */
package com.veldavex.sdk.ui.activity.surveys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldavex.sdk.R;
import com.veldavex.sdk.model.Questions;
import com.veldavex.sdk.model.SurveyIntroduction;
import com.veldavex.sdk.server.rest.RestGetSurveyIml;
import com.veldavex.sdk.ui.activity.BaseActivity;

import java.util.ArrayList;

public class NotificationActivity extends BaseActivity implements View.OnClickListener {
	public static final String BUNDLE_INTRO = "bundle intro";
	public static final String BUNDLE_QUESTIONS = "bundle questions";
	private ArrayList<Questions> questions;

	private SurveyIntroduction surveyIntroduction;
	private ProgressBar progress;

	RestGetSurveyIml restSurveyImp;

	/**
	 * The extras use the keys onCreate() reads. The introduction must not be null, because
	 * onCreate() calls its getters without checking.
	 */
	public static void start(Context context, ArrayList<Questions> questions, SurveyIntroduction surveyIntroduction) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(BUNDLE_QUESTIONS, questions);
		bundle.putSerializable(BUNDLE_INTRO, surveyIntroduction);

		final Intent intent = new Intent(context, NotificationActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ot_notification_activity);
        findViewById(R.id.continue_btn).setOnClickListener(this);
        final TextView headerTitleView = findViewById(R.id.header_title);

        progress = findViewById(R.id.loader_view);
        final TextView entryTextView = findViewById(R.id.entry_text);
        final TextView entryTitleTextView = findViewById(R.id.entry_title_text);
        final TextView entryBodyTextView = findViewById(R.id.entry_body_text);
        final TextView entryFooterTextView = findViewById(R.id.entry_footer_text);

		// These unchecked casts rely on start() having stored an ArrayList of Questions and a
		// SurveyIntroduction. An intent built elsewhere with other types fails here with a
		// ClassCastException.
		questions = (ArrayList<Questions>) getIntent().getSerializableExtra(BUNDLE_QUESTIONS);
		surveyIntroduction = (SurveyIntroduction) getIntent().getSerializableExtra(BUNDLE_INTRO);

		headerTitleView.setText(getResources().getString(R.string.ot_intro_title));
		findViewById(R.id.header_close_btn).setOnClickListener(this);

		entryTextView.setText(surveyIntroduction.getEntryText());
		entryTitleTextView.setText(surveyIntroduction.getEntryTitle());
		entryBodyTextView.setText(surveyIntroduction.getEntryBody());
		entryFooterTextView.setText(surveyIntroduction.getEntryFooter());
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.continue_btn) {
            QuestionsActivity.start(this, questions, "");
			finish();
		} else if (view.getId() == R.id.header_close_btn) {
			onBackPressed();
		}
	}
}
