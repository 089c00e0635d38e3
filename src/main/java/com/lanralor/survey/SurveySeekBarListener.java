package com.lanralor.survey;

import android.widget.SeekBar;

import com.lanralor.survey.model.Question;

class SurveySeekBarListener implements SeekBar.OnSeekBarChangeListener {

	final SurveyActivity activity;
	
	SurveySeekBarListener(SurveyActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	
		// Progress changes made from code are ignored, so moving the bar programmatically never
		// triggers navigation.
		if (! fromUser || activity.survey.questions == null) return;
		
		
		// Progress is used as a question index: this shows the first enabled question at or after
		// it, or does nothing if there is none.
		for(int i = progress; i < activity.survey.questions.size(); i++) {
			Question question = activity.survey.questions.get(i);
			if (question != null ) {
				if (question.enabled) {
					activity.showQuestion(question);
					break;
				}
				
				
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {		
	}

	

}
