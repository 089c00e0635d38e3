/*
 * Holds one filled-in survey: its questions, its current position and a random uuid that also
 * serves as the parent id of the question uploads. buildUpload finds the uploads whose parent id
 * is that uuid and adds each upload's uuid to the answers of the matching question. It then
 * serialises the whole object to JSON, signs that JSON with a SHA-256 hex digest and packs
 * everything into content values with file type "survey". Use setUuid to change the id so that the
 * questions' parent ids follow it.
 */
package com.lanralor.survey.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.util.CryptoUtil;
import com.lanralor.survey.json.SurveyJson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SurveyAnswers {

	public String parentId;
	public String surveyTemplateId;
	public String title;
	public String createdBy;
	public String error;

	
	public String uploadUri;
	public List<Question> questions;
	public int currentIndex = -1;
	public int enabledCount=0;

	private String uuid;

	public SurveyAnswers() {
		this.uuid = UUID.randomUUID().toString();
		// Sets the index to 0, overriding the field's initial -1.
		currentIndex = 0;
	}	
	
	/**
	 * Attaches the upload uuids to their questions and builds the content values of the survey upload
	 */
	public ContentValues buildUpload(ContentResolver contentResolver, UploadVO upload) {

		// get all questions files	

		String[] qFields = { "_id",
				"surveyQuestionId", "uuid" };

		String[] args = { uuid };

		Cursor cursor = contentResolver.query(UploadsProvider.contentUri,
				qFields,
				"parentId=?",
				args, null);

		// add all answers to questions
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				
				for(Question question : questions) {
					String qid = cursor.getString(1);
					// Question ids are matched ignoring case, and an upload row with no matching
					// question is skipped.
					if (!question.surveyQuestionId.equalsIgnoreCase(qid)) continue;
					
					if ( question.answers == null) question.answers = new ArrayList();
					question.answers.add(cursor.getString(2));
					break;
				}
				cursor.moveToNext();
			}
			cursor.close();
		}		
		
		// serialize survey answers to JSON
		String jsonUpload = SurveyJson.answersToJson(this,true).toString();					
		// compute signature
		upload.securitySignature = CryptoUtil.sha256Hex(jsonUpload.getBytes());	

		// create survey uploadVO
		upload.setUUID(uuid);
		upload.surveyTemplateId = surveyTemplateId;
		
		ContentValues values = UploadVO.uploadToContentValues(upload);
		values.put("fileType",
				"survey");
		values.put("surveyAnswerJSON",
				jsonUpload);		
		
		return values;		
		
	}
	
	public String getUuid() {
		return uuid;
	}	
	
	public void setUuid(String uuid) {
		this.uuid = uuid;
		
		// set question uploads parent id
		if (this.questions != null) {
			for (Question question : this.questions) {
				question.parentId = this.uuid;
			}
		}
	}	
	

    public void setCurrentQuestion(Question question) {
    	// indexOf gives -1 for a question that is not in the list, and getCurrentQuestion then
    	// throws an IndexOutOfBoundsException.
    	this.currentIndex = this.questions.indexOf(question);
    }
    
    public Question getCurrentQuestion() {
    	return questions.get(currentIndex);
    }
	
}
