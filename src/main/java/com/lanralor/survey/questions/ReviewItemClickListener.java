/*
 * On a tap in the review list, hands the question at that row to the navigator's onQuestionShown;
 * positions line up because the list's adapter is built from the same answers list.
 */
package com.lanralor.survey.questions;

import android.view.View;
import android.widget.AdapterView;

import com.lanralor.survey.model.Question;

class ReviewItemClickListener
	implements android.widget.AdapterView.OnItemClickListener
{
	final ReviewPage reviewPage;

	public void onItemClick(AdapterView listView, View view, int position, long id)
	{
		Question question = (Question)reviewPage.answers.get(position);
		reviewPage.listener.onQuestionShown(question);
	}
	
	ReviewItemClickListener(ReviewPage reviewPage)
	{
		this.reviewPage = reviewPage;
	}
}
