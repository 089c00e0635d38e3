/*
 * Exercises a question's photo-count rules. isValidCount counts picture rows in UploadsProvider
 * that match the survey's uuid and the question's id, then checks that count against the rule for
 * the selected answer. getMinCount and getMaxCount give the limits shown to the user. Rows are
 * never removed, so each check sees the running total of every row added so far in the test.
 */
package com.lanralor.survey.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.survey.json.SurveyJson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Photo-count rules: how many photos a question's answer needs, counted from the upload rows. */
@RunWith(RobolectricTestRunner.class)
public class QuestionTest
{
	@Test
	public void photoCountRules() throws Exception
	{
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// Q1 needs 2 to 3 photos when the answer is No. Q2 has rules for A (1 to 4), B (3 to 6)
		// and the wildcard (exactly 1), and none for C.
		SurveyAnswers s = SurveyJson.parseSurvey("{\"meta\":{\"surveyTemplateId\":\"T\",\"name\":\"N\"},\"questions\":["
				+ "{\"id\":\"Q1\",\"question\":\"?\",\"answerType\":\"yesNo\",\"answerRequiresPics\":{\"No\":{\"minPics\":2,\"maxPics\":3}}},"
				+ "{\"id\":\"Q2\",\"question\":\"?\",\"answerType\":\"chooseMultiple\",\"options\":[{\"answer\":\"A\",\"display\":\"A\"},"
				+ "{\"answer\":\"B\",\"display\":\"B\"},{\"answer\":\"C\",\"display\":\"C\"}],"
				+ "\"answerRequiresPics\":{\"*\":{\"minPics\":1,\"maxPics\":1},\"A\":{\"minPics\":1,\"maxPics\":4},\"B\":{\"minPics\":3,\"maxPics\":6}}}]}");
		Question yesNo = s.questions.get(0), multi = s.questions.get(1);

		// no answer yet: any count passes
		assertTrue(yesNo.isValidCount(cr));
		// the template's "No" matches the stored answer "no"; bounds are inclusive
		yesNo.setSelected("no");
		// photos of another survey do not count
		addPhotos(cr, "other-survey", "Q1", 2);
		// Only the other survey's two rows exist, so Q1 counts 0 photos, below the minimum of 2.
		assertFalse(yesNo.isValidCount(cr));
		addPhotos(cr, s.getUuid(), "Q1", 2);
		// 2 photos, exactly the minimum.
		assertTrue(yesNo.isValidCount(cr));
		addPhotos(cr, s.getUuid(), "Q1", 1);
		// 3 photos, exactly the maximum.
		assertTrue(yesNo.isValidCount(cr));
		addPhotos(cr, s.getUuid(), "Q1", 1);
		// 4 photos, one over the maximum.
		assertFalse(yesNo.isValidCount(cr));
		yesNo.setSelected("yes");
		// "yes" has no rule, so 4 photos pass.
		assertTrue(yesNo.isValidCount(cr));

		// the shown limits take the largest minimum and maximum over the answers ...
		multi.addSelected("A");
		multi.addSelected("B");
		// The largest minimum of A's 1 and B's 3 is 3; the largest maximum of 4 and 6 is 6.
		assertEquals(3, multi.getMinCount());
		assertEquals(6, multi.getMaxCount());
		// ... while the check uses the first answer's range, then "*"
		addPhotos(cr, s.getUuid(), "Q2", 2);
		// Two Q2 photos fall inside A's range of 1 to 4 and pass, even though B alone would need
		// 3.
		assertTrue(multi.isValidCount(cr));
		multi.setSelected("C");
		// C has no rule of its own, so the wildcard's range of exactly 1 applies and 2 photos
		// fail.
		assertFalse(multi.isValidCount(cr));
		// The shown minimum ignores the wildcard: C has no rule, so the minimum is 0.
		assertEquals(0, multi.getMinCount());
	}

	/**
	 * Inserts n picture rows waiting for survey completion, keyed by survey uuid and question id,
	 * which is how the count query finds them.
	 */
	private static void addPhotos(ContentResolver cr, String surveyId, String questionId, int n)
	{
		for (int i = 0; i < n; i++) {
			ContentValues cv = new ContentValues();
			cv.put("fileType", "picture");
			cv.put("uploadStatus", "PENDING_SURVEY_COMPLETE");
			cv.put("parentId", surveyId);
			cv.put("surveyQuestionId", questionId);
			cr.insert(UploadsProvider.contentUri, cv);
		}
	}
}
