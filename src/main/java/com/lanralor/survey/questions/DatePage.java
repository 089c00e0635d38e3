/*
 * Shows a date question as a DatePicker and stores the chosen date as text in MM/dd/yyyy form. On
 * creation a stored answer is read first as milliseconds and then as a formatted date. With no
 * stored answer, today's date is stored at once, so the page counts as answered from the start.
 */
package com.lanralor.survey.questions;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.lanralor.mobile.util.DbLogger;
import com.lanralor.survey.QuestionNavigator;
import com.lanralor.survey.model.Question;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatePage extends QuestionView implements DatePicker.OnDateChangedListener
{
	private SimpleDateFormat dateFormat;
	
	protected DatePicker datePicker;

	public DatePage(Context context, QuestionNavigator listener, Question question)
	{
		super(context, listener, question);
		dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		buildLayout();
	}

	protected void addContent(ViewGroup content)
	{
		Calendar today = Calendar.getInstance();
		// A stored answer may also be a timestamp in milliseconds
		if(question.hasSelected())
		{
			// getTime returns a new Date, so changing it leaves the calendar alone until setTime
			// copies it back.
			Date defaultDate = today.getTime();
			try
			{
				defaultDate.setTime(Long.parseLong(question.getSelected().get(0)));
				today.setTime(defaultDate);
			}
			catch(Exception ignore)
			{
			}
		}
		datePicker = new DatePicker(context);
		if(question.hasSelected())
		{
			try
			{
				// On a parse failure the calendar keeps the value set above: either the parsed
				// milliseconds or the current date.
				today.setTime(dateFormat.parse(question.getSelected().get(0)));
			}
			catch(ParseException ex)
			{
				ex.printStackTrace();
			}
		} else
		{
			question.setSelected(dateFormat.format(today.getTime()));
		}
		// MONTH is zero-based, as DatePicker's month is.
		datePicker.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), this);
		content.addView(datePicker, layoutParams);
	}

	public void onDateChanged(DatePicker view, int year, int month, int day)
	{
		// The picker's month is zero-based like Calendar's, so month 0 is formatted as "01".
		GregorianCalendar selectedDate = new GregorianCalendar(year, month, day);
		try
		{
			question.setSelected(dateFormat.format(selectedDate.getTime()));
		}
		catch(IllegalArgumentException ex)
		{
			DbLogger.addLog(context.getContentResolver(), "QuestionDate exception: " + ex.getMessage());
		}
	}
}
