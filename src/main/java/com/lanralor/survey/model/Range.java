package com.lanralor.survey.model;

/**
 * Inclusive lower and upper upload counts for one key of a question.
 */
public class Range {

	final Question owner;
	
	public int min = 0;
	public int max = 0;
	
	public Range(Question owner, int min, int max) {
		this.owner = owner;
		this.min = min;
		this.max = max;
	}
}
