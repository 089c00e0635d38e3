/*
 * Holds one survey question: its type, flags and texts, the option maps and the answer keys the
 * user picked. Per-key upload limits are kept in a range map, and "*" is used as a fallback key
 * during validation. isValidCount counts this question's rows in the uploads provider and checks
 * the count against the range of the first picked key. getSelectedText and getDisplayTitle turn
 * the picked keys into labels through the options, and hashCode depends only on the picked keys.
 */
package com.lanralor.survey.model;

import android.content.ContentResolver;
import android.database.Cursor;

import com.lanralor.mobile.db.UploadsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Question {

	public QuestionType type;
	public boolean required = true;
	public boolean enabledByDefault = true;
	/**
	 * The seek bar listener passes over questions whose enabled flag is false.
	 */
	public boolean enabled = true;
	public boolean multiple = false;
	public boolean hasHint = false;
	public String surveyQuestionId;
	public String parentId;
	public String title;
	public String hint;
	public String label;
	public String key;
	public int maxLength = -1;

	public HashMap<String,String[]> answerEnables;
	
	// set of pending keys
	private Set pendingValues;
		
	// map of key --> Range
	private HashMap rangeMap;
	private ArrayList<String> selected;
	
	// answers: upload uuids; options: maps with "key" and "value" entries
	public ArrayList answers;
	public ArrayList options;
	public HashMap<String,String[]> enabledByParameter;
	
	public Question(QuestionType qtype, String parentId, String surveyQuestionId) {
		this.type = qtype;
		this.parentId = parentId;
		this.surveyQuestionId = surveyQuestionId;
		// The title starts as the question id until it is set separately.
		this.title = surveyQuestionId;
		answerEnables = new HashMap();
		pendingValues = new HashSet();
		rangeMap = new HashMap();
		selected = new ArrayList();
		enabledByParameter = new HashMap();
	}
	
	/**
	 * Get the largest minimum count of upload files among the selected keys
	 * @return int
	 */
	public int getMinCount() {
		
		// An empty selection gives 0, and keys without a range count as 0. For example, picked
		// keys with minimums 2 and 0 give 2.
		int min = 0;
		if (selected != null && selected.size() != 0 ) {
			for (String key : selected)
				min = Math.max(getMin(key), min);
		}
		
		return min;
	}	

	public int getMin(String key) {
		int min = 0;
		
		// A key with no range yields 0.
		Range range = (Range)rangeMap.get(key);
		
		if (range != null)
			min = range.min;
		
		return min;
	}
	
	public void setRange(String key, int min, int max) {
		// Setting a range again for the same key replaces the earlier one.
		rangeMap.put(key, new Range(this, min, max));
	}
	

	/**
	 * Checks whether the number of uploads of this question lies within its range
	 * @param contentResolver - provider resolver
	 * @return false if the upload count is outside the range
	 */
	public boolean isValidCount(ContentResolver contentResolver) {

		boolean valid = true;
		
		// With nothing picked, the count is treated as valid.
		if (selected != null && selected.size() != 0) {
	
			// Only the first picked key is checked. For example, if the picked keys are [a, b] and
			// only b has a range, the check falls back to "*".
			Range range = (Range)rangeMap.get(selected.get(0));
	
			if (range == null) {
				range = (Range)rangeMap.get("*");
				// If neither the key nor "*" has a range, the count is valid.
				if (range == null) return true;
			}
			
			String[] qFields = { "_id"	};
	
			// Counts the uploads whose parent and question ids both match this question.
			String[] args = { parentId, surveyQuestionId };
	
			Cursor cursor = contentResolver.query(UploadsProvider.contentUri,
					qFields,
					"parentId=? AND surveyQuestionId=?",
					args, null);
	
			if (cursor != null) {
				int count = cursor.getCount();
				cursor.close();
				// Both bounds are inclusive. With a range of 1..3, a count of 0 fails and a count
				// of 3 passes.
				if (count > range.max || count < range.min)
					valid = false;
			}
		}
		
		return valid;
	}	
	
	/**
	 * Get the largest maximum count of upload files among the selected keys
	 * @return int
	 */
	public int getMaxCount() {
		// Like getMinCount, this takes the highest per-key maximum, and keys without a range count
		// as 0.
		int max = 0;
		if (selected != null && selected.size() != 0 ) {
			for (String key : selected)
				max = Math.max(getMax(key), max);
		}
		
		return max;
	}	
	
	public int getMax(String key) {
		int max = 0;
		Range range = (Range)rangeMap.get(key);
		if (range != null)
			max = range.max;
		
		return max;		
	}
	
	public boolean hasRanges() {
		return rangeMap.size() > 0;
	}		
	
	public boolean hasRange(String key) {
		return rangeMap.containsKey(key);
	}

	public ArrayList<String> getSelected() {
		// Returns the live list, so changes made by callers alter this question's selection.
		return selected;
	}	
	
	public void addSelected(String key) {
		if ( selected == null)
			selected = new ArrayList();
		selected.add(key);		
	}
	
	public void clearSelected() {
		selected.clear();
	}
	
	/**
	 * Replaces any previous selection with this single key.
	 */
	public void setSelected(String key) {
		if ( selected == null)
			selected = new ArrayList();
		else
			selected.clear();
		selected.add(key);	
		
	}
	
	/**
	 * Pending keys are held in a set, so adding a duplicate has no effect, and hasPending stays
	 * true until every added key is removed.
	 */
	public void addPending(String key) {
		pendingValues.add(key);
	}

	public boolean hasSelected() {
		return (selected != null && selected.size() > 0);
	}	
	
	public void removePending(String key) {
		pendingValues.remove(key);
	}	
	
	public boolean hasPending() {
		return !pendingValues.isEmpty();
	}	
	
	public String getDisplayTitle() {
		
		// Titles over 40 characters keep their first 40 characters and gain "...".
		String maxTitle = (title.length() > 40) ? title.substring(0, 40) + "..." : title;
		String selectedText = getSelectedText();
		
		if (selectedText.length() > 40) selectedText = selectedText.substring(0, 40) + "...";
		
		return maxTitle + " [" + selectedText + "]";
	}
	
	/**
	 * Compute hash based on the selected keys
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {

		final int prime = 17;
		int hash = 1;

		if (selected != null) {
			// A product of the key hashes plus 17, so the order of the keys does not change it.
			// For example, ["a"] gives (97+17)*1 = 114.
			for (String key : selected)
				hash = (key.hashCode() + prime) * hash;
		}

		return hash;
	}	
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getSelectedText() {
		
		String text = "";
		
		for(int i = 0; getSelected() != null && getSelected().size() > i; i++) {

			String key = getSelected().get(i);
			
			// Options are looked up only when there are two or more. Otherwise the raw keys are
			// shown, and keys with no matching option key (compared ignoring case) are dropped.
			if (options != null && options.size() > 1) {
				boolean found = false;
				Iterator it = options.iterator();
				HashMap option = null;
				while (it.hasNext()) {
					option = (HashMap)it.next();
					if (((String)option.get("key")).equalsIgnoreCase(key)) {
						found = true;
						break;
					}
				}
				if (found)
					text += (String)option.get("value") + ", ";
			} else {
				text += key + ", " ;
			}
		}
		
		// Removes the trailing ", ". For example, "Yes, No, " becomes "Yes, No".
		if(text.length() > 0)
			text = text.substring(0, text.length() - 2);
		
		return text;
		
	}

}
