/*
 * Shows one survey question as a column of checkboxes, one per answer option, and reports the ids
 * of the boxes that are checked. create stores the question in the arguments. onCreateView reads
 * it, starts a fresh AnswerResponse and keeps the parent container. onViewCreated then builds the
 * boxes into linearLayout, and getAnswer walks that layout later. The box at position i always
 * stands for option i of question.getAnswer(), so the layout must hold only these boxes, in this
 * order.
 */
package com.veldavex.sdk.ui.activity.surveys.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavex.sdk.R;
import com.veldavex.sdk.model.AnswerResponse;
import com.veldavex.sdk.model.Questions;
import com.veldavex.sdk.utils.SizeUtility;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectFragment extends BaseFragment {

    private Questions question;
    public static String QUESTION_KEY = "multi_question_key";
    private LinearLayout linearLayout;
    private AnswerResponse answer;
    private ViewGroup container;

    /**
     * The question travels in the arguments bundle, so each page keeps its own, also when it is
     * restored.
     */
    public static MultiSelectFragment create(Questions question) {
        MultiSelectFragment f = new MultiSelectFragment();
        Bundle args = new Bundle();
        args.putSerializable(QUESTION_KEY, question);
        f.setArguments(args);
        return f;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
            // The question is read before the view exists because onViewCreated needs it. The
            // container is kept so setAnswers can inflate each checkbox against the same parent.
            question = (Questions) getArguments().getSerializable(QUESTION_KEY);
            answer = new AnswerResponse(question.getQuestionId(), question.getType());
            this.container = container;
        return inflater.inflate(R.layout.ot_multiselect_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        linearLayout = view.findViewById(R.id.checkbox_layout);
        TextView txt = view.findViewById(R.id.multiselect_question_txt);
        txt.setText(question.getQuestionText());
        setAnswers(view);
    }


    private void setAnswers(View view) {
        // The inflater comes from the application context, so the checkboxes take the application
        // theme rather than the activity's.
        final LayoutInflater layoutInflater = (LayoutInflater) getActivity()
                .getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        int internalPadding = SizeUtility.dipToPixels(getActivity(), 5);
        for (int i = 0; i < question.getAnswer().size(); i++) {
            // The container is passed only for inflation, with attach set to false. Each box is
            // added to linearLayout further down instead.
            CheckBox cb = (CheckBox) layoutInflater.inflate(R.layout.ot_checkbox, container, false);
            cb.setText(question.getAnswer().get(i).getAnswerText());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The value SizeUtility.dipToPixels gives for 5 becomes each box's top margin, spacing
            // the options apart.
            params.setMargins(0, internalPadding, 0, 0);
            cb.setLayoutParams(params);
            linearLayout.addView(cb);
        }
    }

    @Override
    public AnswerResponse getAnswer() {
        List<String> chooseBox = new ArrayList<>();
        // Child index i is matched to option i. With options A, B, C and boxes 0 and 2 checked,
        // the list becomes the ids of A and C.
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            CheckBox view = (CheckBox) linearLayout.getChildAt(i);
            boolean isChecked = view.isChecked();
            if (isChecked) {
                chooseBox.add(question.getAnswer().get(i).getAnswerId());
            }
        }
        answer.setAnswers(chooseBox);
        // The answered flag is set only when at least one box is checked. With none checked an
        // empty list is stored and the flag is left unchanged.
        if (chooseBox.size() > 0) {
            answer.setAnswered(true);
        }
        return answer;
    }
}
