/*
 * Adapts a list of Question objects into two-line rows for a ListView, used by the review page.
 * Each row shows the question's selected text in text1, coloured red when its multiple flag is set
 * and black otherwise, with its title in text2 beneath. A null list behaves as empty: getCount
 * returns 0, so no rows are requested.
 */
package com.lanralor.survey.questions;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanralor.mobile.resources.ResourceLayouts;
import com.lanralor.survey.model.Question;

import java.util.List;

public class AnswerListAdapter extends BaseAdapter {
	private List answers;
    private Context context;

    public AnswerListAdapter(List questions, Context context) {
        this.answers = questions;
        this.context = context;
    }
	
	public int getCount() {
        return (answers != null) ? answers.size() : 0;
    }
	
    public Object getItem(int position) {
        return (answers != null) ? answers.get(position) : null;
    }
    
    public long getItemId(int position) {
        return 0;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup view = null;
        if (answers != null) {
            // The cast assumes every list element is a Question; ReviewPage fills the list only
            // with Question objects.
            Question question = (Question)answers.get(position);
            view = (ViewGroup)LayoutInflater.from(context).inflate(ResourceLayouts.question_list_item, parent, false);
            TextView tv = (TextView)view.findViewById(android.R.id.text1);
            tv.setText(question.getSelectedText());
			if(question.multiple)
			{
				tv.setTextColor(Color.RED);
			}
			else
			{
				tv.setTextColor(Color.BLACK);
			}
            tv = (TextView)view.findViewById(android.R.id.text2);
            tv.setText(question.title);
        }
        return view;
    }
}
