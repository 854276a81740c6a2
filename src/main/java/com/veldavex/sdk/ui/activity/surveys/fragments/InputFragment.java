/*
 * Shows one survey question with a free-text field and turns what was typed into an
 * AnswerResponse. create puts the question and a numeric flag into the arguments. onCreateView
 * reads the question and starts a fresh answer. onViewCreated fills the label and sets the field's
 * input type, and getAnswer reads the field whenever the caller asks. getAnswer can only run after
 * both view steps, because it uses the field and the answer object they set up.
 */
package com.veldavex.sdk.ui.activity.surveys.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavex.sdk.R;
import com.veldavex.sdk.model.AnswerResponse;
import com.veldavex.sdk.model.Questions;

public class InputFragment extends BaseFragment {

    private Questions question;
    public static String QUESTION_KEY = "input_question_key";
    public static String NUMERIC_TYPE_KEY = "input_numeric_type_key";
    private EditText editText;
    private AnswerResponse answer;

    /**
     * The question travels in the arguments bundle, so each page keeps its own, also when it is
     * restored.
     */
    public static InputFragment create(Questions question, boolean isNumericType) {
        InputFragment f = new InputFragment();
        Bundle args = new Bundle();
        args.putSerializable(QUESTION_KEY, question);
        args.putBoolean(NUMERIC_TYPE_KEY, isNumericType);
        f.setArguments(args);
        return f;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The question is read before any view exists so onViewCreated can use it, and each time
        // the view is rebuilt a new AnswerResponse replaces the old one.
        question = (Questions) getArguments().getSerializable(QUESTION_KEY);
        answer = new AnswerResponse(question.getQuestionId(), question.getType());
        return inflater.inflate(R.layout.ot_input_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final boolean isNumericType = getArguments().getBoolean(NUMERIC_TYPE_KEY);
        TextView txt = view.findViewById(R.id.input_question_txt);
        editText = view.findViewById(R.id.input_answer_edit);
        // TYPE_CLASS_NUMBER without signed or decimal flags gives a plain digits keyboard; any
        // other case gets an ordinary text keyboard.
        if (isNumericType) editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        else editText.setInputType(InputType.TYPE_CLASS_TEXT);
        txt.setText(question.getQuestionText());
    }

    @Override
    public AnswerResponse getAnswer() {
        // The soft keyboard is hidden through the window token of the focused view. If nothing has
        // focus this step is skipped.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Surrounding spaces are dropped, so "  42 " is stored as "42" and a field holding only
        // spaces counts as empty.
        String answerTxt = editText.getText().toString().trim();
        answer.setAnswer(answerTxt);
        // Only non-empty text sets the answered flag. Empty text leaves the flag as it already
        // was.
        if (!answerTxt.isEmpty()) {
            answer.setAnswered(true);
        }
        return answer;
    }
}
