/*
 * Checks SurveyJson against one shared template. parseSurvey turns the template into a
 * SurveyAnswers holding one Question per usable entry plus a trailing review entry. answersToJson
 * writes the user's state in either a saved form or an upload form. mergeAnswers lays saved JSON
 * back over a freshly parsed template. The round trip parses the same TEMPLATE twice, so question
 * order and indexes match between the written survey and the re-read one.
 */
package com.lanralor.survey.json;

import static org.junit.Assert.*;

import com.lanralor.survey.model.Question;
import com.lanralor.survey.model.QuestionType;
import com.lanralor.survey.model.SurveyAnswers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The template format SurveyJson reads and the answers format it writes and reads back. */
@RunWith(RobolectricTestRunner.class)
public class SurveyJsonTest
{
	/**
	 * The template is written with single quotes and turned into JSON by replacing every single
	 * quote with a double quote, so no text in it may contain an apostrophe. Each entry covers one
	 * parsing case: a question with no id, an empty answerRequiresPics map on Q3, a wildcard photo
	 * rule on Q5, and a question enabled by parameter on Q7.
	 */
	static final String TEMPLATE = ("{'meta':{'surveyTemplateId':'TPL-100','name':'Property Check','surveyUploadUri':'http://x',"
			+ "'createdBy':'default'},'questions':["
			+ "{'id':'Q1','question':'Occupied?','answerType':'yesNo','answerEnables':{'yes':['Q2']},"
			+ "'answerRequiresPics':{'No':{'minPics':2,'maxPics':20}}},"
			+ "{'id':'Q2','question':'Occupant','answerType':'text','enabledByDefault':false,'hint':'Full name'},"
			+ "{'question':'no id','answerType':'text'},"
			+ "{'id':'Q3','question':'Units','answerType':'integer','required':false,'answerRequiresPics':{}},"
			+ "{'id':'Q4','question':'Date','answerType':'date'},"
			+ "{'id':'Q5','question':'Roof','answerType':'chooseOne','options':[{'answer':'G','display':'Good'},"
			+ "{'answer':'P','display':'Poor'}],'answerRequiresPics':{'*':{'minPics':1,'maxPics':5}}},"
			+ "{'id':'Q6','question':'Damage','answerType':'chooseMultiple','options':[{'answer':'W','display':'Water'}]},"
			+ "{'id':'Q7','question':'Pool fenced?','answerType':'yesNo','enabledByDefault':false,"
			+ "'enabledByParameter':{'KEY_4':['Pool Service']}}]}").replace('\'', '"');

	@Test
	public void parseTemplate() throws Exception
	{
		SurveyAnswers s = SurveyJson.parseSurvey(TEMPLATE);
		assertEquals("TPL-100", s.surveyTemplateId);
		assertEquals("Property Check", s.title);
		// the template's meta holds no saved-answers state
		assertNull(s.uploadUri);
		assertNull(s.createdBy);
		// the question without an id and the one with an empty rule map are dropped; review comes last
		QuestionType[] types = { QuestionType.Q_BOOLEAN, QuestionType.Q_TEXT, QuestionType.Q_DATE,
				QuestionType.Q_SINGLE_SELECTION, QuestionType.Q_MULTIPLE_SELECTION, QuestionType.Q_BOOLEAN, QuestionType.Q_ANSWERS };
		// The template has eight questions. Dropping two and appending the review entry leaves
		// seven, so the indexes shift: Q4 sits at 2, Q5 at 3, Q6 at 4 and Q7 at 5.
		assertEquals(types.length, s.questions.size());
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], s.questions.get(i).type);
		}
		// The indexes come from the shifted order above, not from the template's order.
		Question q1 = s.questions.get(0), q2 = s.questions.get(1), q5 = s.questions.get(3), q7 = s.questions.get(5);
		assertEquals("Q1", q1.surveyQuestionId);
		assertEquals("Q1", q1.getKey());
		assertEquals("Occupied?", q1.title);
		// Q1 has no enabledByDefault or required key, so a question starts out on, enabled and
		// required by default.
		assertTrue(q1.enabledByDefault && q1.enabled && q1.required);
		// answerEnables maps an answer to the question ids that answer switches on; here "yes"
		// turns on Q2.
		assertEquals(Arrays.asList("Q2"), Arrays.asList(q1.answerEnables.get("yes")));
		// yes/no answers are stored in lower case, so their photo rules are too
		assertEquals(2, q1.getMin("no"));
		assertEquals(20, q1.getMax("no"));
		// enabledByDefault false also leaves the current enabled flag off, so Q2 starts hidden.
		assertFalse(q2.enabledByDefault || q2.enabled);
		assertEquals("Full name", q2.hint);
		assertTrue(q2.hasHint);
		// Each option becomes a map whose display text sits under "value", so the second option,
		// answer P, shows Poor.
		assertEquals("Poor", ((Map<?, ?>) q5.options.get(1)).get("value"));
		// The "*" key is kept as written, giving a rule that applies to any answer, here with a
		// maximum of 5.
		assertEquals(5, q5.getMax("*"));
		assertEquals(Arrays.asList("Pool Service"), Arrays.asList(q7.enabledByParameter.get("KEY_4")));
		// "required": false: on, but it need not be answered
		Question q3 = SurveyJson.parseSurvey(TEMPLATE.replace(",\"answerRequiresPics\":{}", "")).questions.get(2);
		assertTrue(q3.enabled && !q3.required);
		try {
			// Q6's options are swapped for an unrelated key, and parsing must throw JSONException
			// rather than build a choice question with nothing to choose.
			SurveyJson.parseSurvey(TEMPLATE.replace("\"options\":[{\"answer\":\"W\",\"display\":\"Water\"}]", "\"o\":0"));
			fail("a choice question needs its options");
		}
		catch (JSONException expected) {
		}
	}

	@Test
	public void answersRoundTrip() throws Exception
	{
		SurveyAnswers s = SurveyJson.parseSurvey(TEMPLATE);
		s.parentId = "WO-1";
		s.currentIndex = 3;
		s.uploadUri = "content://up/7";
		// createdBy and error only need to survive the saved form; the upload form below leaves
		// both out.
		s.createdBy = "validationError";
		s.error = "Q5: 1 to 5 photos required [0 taken].";
		s.questions.get(0).setSelected("yes");
		// Q2 starts disabled, so it is switched on before it is answered, as Q1's "yes" would do
		// in the app.
		s.questions.get(1).enabled = true;
		s.questions.get(1).setSelected("Ann Lee");
		s.questions.get(3).setSelected("P");
		// The answers list of a photo question holds photo ids; they are written as picIds.
		s.questions.get(3).answers = new ArrayList<>(Arrays.asList("pic-1", "pic-2"));
		// switched off: not written
		s.questions.get(5).setSelected("yes");
		s.questions.get(5).enabled = false;

		JSONObject saved = SurveyJson.answersToJson(s, false);
		// Five entries out of seven are written, and Q7 is not among them because it is disabled.
		// Index 3 in the upload form carries Q5's photos, so the unanswered Q4 is still written,
		// in template order.
		assertEquals(5, saved.getJSONArray("answers").length());
		// true selects the upload form, which drops the top-level error and meta.createdBy.
		JSONObject upload = SurveyJson.answersToJson(s, true);
		assertFalse(upload.has("error") || upload.getJSONObject("meta").has("createdBy"));
		assertEquals("[\"pic-1\",\"pic-2\"]", upload.getJSONArray("answers").getJSONObject(3).getJSONArray("picIds").toString());

		// A freshly parsed template receives the saved JSON, so every value checked below must
		// have travelled through the saved string.
		SurveyAnswers back = SurveyJson.mergeAnswers(SurveyJson.parseSurvey(TEMPLATE), saved.toString());
		assertEquals(s.getUuid(), back.getUuid());
		// Questions carry the survey's uuid as their parentId; index 4 is Q6, which was never
		// answered.
		assertEquals(s.getUuid(), back.questions.get(4).parentId);
		assertEquals("WO-1", back.parentId);
		assertEquals(3, back.currentIndex);
		assertEquals("content://up/7", back.uploadUri);
		assertEquals("validationError", back.createdBy);
		assertEquals(s.error, back.error);
		assertEquals(Arrays.asList("yes"), back.questions.get(0).getSelected());
		assertTrue(back.questions.get(1).enabled);
		assertEquals(Arrays.asList("Ann Lee"), back.questions.get(1).getSelected());
		assertEquals("Full name", back.questions.get(1).hint);
		assertEquals(Arrays.asList("P"), back.questions.get(3).getSelected());
		// Q7 was answered and then disabled, so its answer was never written and the merged copy
		// has no selection.
		assertFalse(back.questions.get(5).hasSelected());
	}
}
