/*
 * Declares only the abstract getAnswer, so each subclass builds its own view and decides how the
 * input becomes an AnswerResponse.
 */
package com.veldavex.sdk.ui.activity.surveys.fragments;

import android.app.Fragment;

import com.veldavex.sdk.model.AnswerResponse;

/**
 * A page of QuestionsActivity showing one question; getAnswer reads what the user entered.
 */
public abstract class BaseFragment extends Fragment {

    public abstract AnswerResponse getAnswer();
}
