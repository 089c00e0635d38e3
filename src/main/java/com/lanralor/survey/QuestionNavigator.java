package com.lanralor.survey;

import com.lanralor.survey.model.Question;

/**
 * Callbacks for tracking which question is shown, hidden or changed.
 */
public interface QuestionNavigator {

	public abstract void clear();

	public abstract void onQuestionShown(Question question);

	public abstract void onQuestionHidden(Question question);

	public abstract void onQuestionChanged(Question question);

}
