/*
 * Walks the user through a survey one question per page, showing a fragment chosen by each
 * question's answer type in a single container. currentPage starts at 0. OK moves on only once the
 * current fragment reports an answer, and that answer is added to the shared AnswersData
 * singleton, which start() empties. On the last page OK sends the survey request through
 * RequestHandler instead of advancing. Closing sends a request with false and goes back. Tapping
 * outside a text field hides the soft keyboard.
 */
package com.veldavex.sdk.ui.activity.surveys;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavex.sdk.R;
import com.veldavex.sdk.model.Questions;
import com.veldavex.sdk.model.enums.AnswerType;
import com.veldavex.sdk.sdk.RequestHandler;
import com.veldavex.sdk.ui.activity.BaseActivity;
import com.veldavex.sdk.ui.activity.surveys.answer.AnswersData;
import com.veldavex.sdk.ui.activity.surveys.fragments.BaseFragment;
import com.veldavex.sdk.ui.activity.surveys.fragments.InputFragment;
import com.veldavex.sdk.ui.activity.surveys.fragments.MultiSelectFragment;
import com.veldavex.sdk.ui.activity.surveys.fragments.SwitchGroupFragment;

import java.util.ArrayList;

public class QuestionsActivity extends BaseActivity implements View.OnClickListener {
    public static final String BUNDLE_QUESTIONS = "bundle questions";
    public static final String BUNDLE_QUESTION_SURVEY = "bundle question_survey";
    private ArrayList<Questions> questions;

	private TextView pageNumberText;
    private int currentPage;

	private BaseFragment mCurrentAnswerFragment;
	/**
	 * Static, so it is shared by all instances and shows whether one is between onStart() and
	 * onStop().
	 */
	static boolean active = false;
	private String offerId;

	/**
	 * Clears the collected answers before launching, so answers from an earlier run are not sent
	 * with this survey.
	 */
	public static void start(Context context, ArrayList<Questions> questions, String offerId) {
		AnswersData.getInstance().clear();
		Bundle bundle = new Bundle();
		bundle.putSerializable(BUNDLE_QUESTIONS, questions);
		bundle.putString(BUNDLE_QUESTION_SURVEY, offerId);

		final Intent intent = new Intent(context, QuestionsActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	@Override
    public void onStart() {
        super.onStart();
		active = true;
    }

	@Override
    public void onStop() {
        super.onStop();
		active = false;
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ot_surveys_activity);
		setupUI(findViewById(R.id.parent_view));
        questions = (ArrayList<Questions>) getIntent().getSerializableExtra(BUNDLE_QUESTIONS);
		offerId = getIntent().getExtras().getString(BUNDLE_QUESTION_SURVEY);
		final TextView headerTitleView = findViewById(R.id.header_title);
		findViewById(R.id.ok_btn).setOnClickListener(this);
        findViewById(R.id.header_close_btn).setOnClickListener(this);

        pageNumberText = findViewById(R.id.page_number_txt);

		// The list must hold at least one question, because setUiPage(0) reads index 0. With a
		// single question, the counter is hidden and the first page is the last.
		if(questions.size() == 1){
            pageNumberText.setVisibility(View.GONE);
            ((Button) findViewById(R.id.ok_btn)).setText("FINISH");
		}else{
            pageNumberText.setVisibility(View.VISIBLE);
		}
		headerTitleView.setText(getResources().getString(R.string.ot_intro_title));
        setUiPage(0);
	}

    @Override
	public void onClick(View view) {
		if (view.getId() == R.id.ok_btn) {
            // If the current page is unanswered, nothing is recorded and the page stays.
            if(isAnswerAdd()) {
                setNextPage();
            }
		} else if (view.getId() == R.id.header_close_btn) {
			RequestHandler.getInstance().sendSurveysRequest(QuestionsActivity.this,false,offerId);
			onBackPressed();
		}
	}

    private void setUiPage(int page) {
        pageNumberText.setText("Question " + (page + 1) + " of " +questions.size());

        // A question with no type is treated as free text. NUMERIC and TEXT both use InputFragment
        // and differ only in its boolean flag.
        AnswerType type = questions.get(page).getType();
		if(type == null){
			type = AnswerType.TEXT;
		}

		switch (type) {
			case NUMERIC:
                replaceFragment(InputFragment.create(questions.get(page),true));
				break;
			case MULTI_PUNCH:
                replaceFragment(MultiSelectFragment.create(questions.get(page)));
				break;
			case SINGLE_PUNCH:
                replaceFragment(SwitchGroupFragment.create(questions.get(page)));
				break;
			case TEXT:
               replaceFragment(InputFragment.create(questions.get(page),false));
				break;
		}

	}

    /**
     * For three questions, OK on pages 0 and 1 advances, and the move to page 2 relabels OK as
     * FINISH. OK on page 2 then sends the request. The activity is not finished here.
     */
    private void setNextPage() {
        if (isLastPage(currentPage)) {
			RequestHandler.getInstance().sendSurveysRequest(QuestionsActivity.this,offerId);
        } else {
            currentPage++;
            setUiPage(currentPage);

            if (isLastPage(currentPage)) {
				Button btn = findViewById(R.id.ok_btn);
            	btn.setText("FINISH");
			}
        }
    }

	/**
	 * Reads the fragment set by the latest replaceFragment(). onCreate() guarantees one exists
	 * through setUiPage(0). Each successful call adds another answer, and nothing here removes an
	 * earlier one.
	 */
	private boolean isAnswerAdd(){
		if(mCurrentAnswerFragment.getAnswer().isAnswered()){
			AnswersData.getInstance().add(mCurrentAnswerFragment.getAnswer());
			return true;
		}else {
			return false;
		}
	}

    private void replaceFragment(BaseFragment fragment) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.surveys_container, fragment);
        ft.commit();
        // The reference changes at once, but commit() runs the transaction later, so the fragment
        // may not be attached yet when this returns.
        mCurrentAnswerFragment =  fragment;
    }

    private boolean isLastPage(int page) {
        // True when page is the last zero-based index, for example page 2 of 3 questions.
        return page + 1 == questions.size();
    }

	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager =
				(InputMethodManager) activity.getSystemService(
						Activity.INPUT_METHOD_SERVICE);
		// With no focused view there is no window token to hide the keyboard from.
		if (activity.getCurrentFocus() == null) {
			return;
		}
		inputMethodManager.hideSoftInputFromWindow(
				activity.getCurrentFocus().getWindowToken(), 0);
	}
	/**
	 * Recursively adds a touch listener to the view and every descendant except EditText fields.
	 * Touching anywhere else hides the keyboard, while touches on a field leave it open. Returning
	 * false lets each touch continue to the view's normal handling.
	 */
	public void setupUI(View view) {
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(QuestionsActivity.this);
					return false;
				}
			});
		}

		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}
	}
}
