package com.lanralor.survey;

import com.lanralor.survey.model.Question;

/**
 * Callbacks of a question page: show a question, ask for speech input, note a change, submit.
 */
public interface QuestionNavigator {

	public abstract void onSubmit();

	public abstract void onQuestionShown(Question question);

	public abstract void onSpeechRequested(Question question);

	public abstract void onQuestionChanged(Question question);

}
