package com.lanralor.survey.model;

/**
 * Lists the kinds of question a survey can hold.
 */
public enum QuestionType {
	Q_NONE,
	Q_BOOLEAN, 
	Q_TEXT, 
	Q_DATE, 
	Q_NUMERIC, 
	Q_SINGLE_SELECTION, 
	Q_MULTIPLE_SELECTION,
	Q_FINISH, 
	Q_ANSWERS;
}
