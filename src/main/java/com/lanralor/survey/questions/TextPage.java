/*
 * Shows a free-text or numeric question as an EditText, plus a speech button when some activity on
 * the device handles speech recognition. Three listeners keep the stored answer in step with the
 * field, and the speech button asks the navigator for spoken input.
 */
package com.lanralor.survey.questions;

import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lanralor.survey.QuestionNavigator;
import com.lanralor.survey.model.Question;

import java.util.List;

public class TextPage extends QuestionView
{
	protected boolean numeric;
	protected EditText editText;
	protected ImageButton speechButton;

	public TextPage(Context context, QuestionNavigator listener, Question question, boolean numericIn)
	{
		super(context, listener, question);
		// Set before buildLayout because addContent reads it to choose the input type.
		numeric = numericIn;
		buildLayout();
	}

	protected void addContent(ViewGroup content)
	{
		LinearLayout horizontal = new LinearLayout(context);
		horizontal.setOrientation(LinearLayout.HORIZONTAL);
		horizontal.setGravity(Gravity.CENTER_HORIZONTAL);
		editText = new EditText(context);
		if(question.hasSelected())
			editText.setText(question.getSelected().get(0));
		if(numeric)
		{
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		// Focus, editor action and every edit all rewrite the stored answer, each clipped to
		// question.maxLength characters.
		editText.setOnFocusChangeListener(new TextFocusListener(this));
		
		editText.setOnEditorActionListener(new TextEditorActionListener(this));
		
		editText.addTextChangedListener(new TextChangeWatcher(this));
		
		if(!TextUtils.isEmpty(question.label) && question.label.equalsIgnoreCase("phone"))
		{
			// Set after the numeric type, so a "phone" label replaces it.
			editText.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		LayoutParams textParams = new LayoutParams((ViewGroup.MarginLayoutParams)layoutParams);
		textParams.width = LayoutParams.FILL_PARENT;
		// These margins, the minimum width and the button width below are raw pixels, not scaled
		// by density.
		textParams.setMargins(10, 2, 10, 2);
		// With weight 1 the field takes the row's spare width, while the speech button's weight 0
		// keeps it at its fixed 120-pixel width.
		textParams.weight = 1.0f;
		editText.setMinimumWidth(240);
		horizontal.addView(editText, textParams);
		Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		List speechActivities = context.getPackageManager().queryIntentActivities(speechIntent, 0);
		// The button is added only when queryIntentActivities finds a handler, so on devices
		// without one the field fills the row alone.
		if(speechActivities.size() != 0)
		{
			speechButton = new ImageButton(context);
			speechButton.setImageResource(android.R.drawable.ic_btn_speak_now);
			speechButton.setOnClickListener(new SpeechClickListener(this));
			LayoutParams buttonParams = new LayoutParams((ViewGroup.MarginLayoutParams)layoutParams);
			buttonParams.width = 120;
			buttonParams.setMargins(10, 2, 10, 2);
			buttonParams.weight = 0.0f;
			horizontal.addView(speechButton, buttonParams);
		}
		content.addView(horizontal, layoutParams);
	}
}
