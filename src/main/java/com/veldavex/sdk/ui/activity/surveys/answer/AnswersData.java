/*
 * Keeps one process-wide, ordered list of AnswerResponse items; add appends, clear empties it, and
 * getAnswerList hands out a snapshot. All three lock the same single instance, so calls from
 * different threads do not interleave.
 */
package com.veldavex.sdk.ui.activity.surveys.answer;

import com.veldavex.sdk.model.AnswerResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the answers of the survey being filled in, in the order they were given.
 */
public class AnswersData {

    private static AnswersData instance;
    private final List<AnswerResponse> answerList = new ArrayList<>();

    private AnswersData() {
    }

    /**
     * Created on first use under the class lock, and kept for the life of the process.
     */
    public static synchronized AnswersData getInstance() {
        if (instance == null) {
            instance = new AnswersData();
        }
        return instance;
    }

    public synchronized void clear() {
        answerList.clear();
    }

    public synchronized void add(AnswerResponse answerResponse) {
        answerList.add(answerResponse);
    }

    /**
     * Returns a copy, so a send running in the background is not changed by a later clear().
     */
    public synchronized List<AnswerResponse> getAnswerList() {
        return new ArrayList<>(answerList);
    }
}
