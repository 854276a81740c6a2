/*
 * Shows one survey question as a radio group with one button per answer option, and reports the id
 * of the chosen option. create stores the question in the arguments. onCreateView reads it and
 * starts a fresh AnswerResponse. onViewCreated fills the label and builds the buttons, and
 * getAnswer reads the group later. The first button is checked from the start, so a non-empty
 * option list always has a selection when getAnswer runs.
 */
package com.veldavex.sdk.ui.activity.surveys.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.veldavex.sdk.R;
import com.veldavex.sdk.model.AnswerResponse;
import com.veldavex.sdk.model.Questions;
import com.veldavex.sdk.utils.SizeUtility;

public class SwitchGroupFragment extends BaseFragment {

    private Questions question;
    public static String QUESTION_KEY = "switch_question_key";
    private RadioGroup radioGroup;
    private AnswerResponse answer;
    private ViewGroup container;

    /**
     * The question travels in the arguments bundle, so each page keeps its own, also when it is
     * restored.
     */
    public static SwitchGroupFragment create(Questions question) {
        SwitchGroupFragment f = new SwitchGroupFragment();
        Bundle args = new Bundle();
        args.putSerializable(QUESTION_KEY, question);
        f.setArguments(args);
        return f;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        question = (Questions) getArguments().getSerializable(QUESTION_KEY);
        answer = new AnswerResponse(question.getQuestionId(), question.getType());
        // Kept so setAnswers can inflate each radio button against the fragment's parent without
        // attaching it there.
        this.container = container;
        return inflater.inflate(R.layout.ot_switch_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView txt = view.findViewById(R.id.switch_question_txt);
        txt.setText(question.getQuestionText());
        setAnswers(view);
    }


    private void setAnswers(View view) {
        int internalPadding = SizeUtility.dipToPixels(getActivity(), 5);
        // radioGroup is assigned here, so getAnswer can only run after onViewCreated.
        radioGroup = view.findViewById(R.id.radio_group);
        // The application context's inflater styles the buttons with the application theme, not
        // the activity's.
        final LayoutInflater layoutInflater = (LayoutInflater) getActivity()
                .getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < question.getAnswer().size(); i++) {
            RadioButton rb = (RadioButton) layoutInflater.inflate(R.layout.ot_radio_button, container, false);
            rb.setText(question.getAnswer().get(i).getAnswerText());
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, internalPadding, 0, 0);
            rb.setLayoutParams(params);
            // Because the RadioButtons are children of the RadioGroup, the group keeps at most one
            // of them checked.
            radioGroup.addView(rb);
        }
        // The first option is chosen by default. The size check keeps an empty option list from
        // reaching getChildAt(0).
        if (question.getAnswer().size() > 0) {
            ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
        }
    }

    @Override
    public AnswerResponse getAnswer() {
        // Child index i is matched to option i, so checking the third button stores the third
        // option's id.
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            RadioButton view = (RadioButton) radioGroup.getChildAt(i);
            boolean isChecked = view.isChecked();
            if (isChecked) {
                answer.setAnswer(question.getAnswer().get(i).getAnswerId());
            }
        }
        // The flag is set with no check, because a default choice is made in setAnswers.
        answer.setAnswered(true);
        return answer;
    }
}
