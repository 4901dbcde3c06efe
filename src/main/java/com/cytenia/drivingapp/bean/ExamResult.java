/*
 * Holds the graded answer for one question, parsed from a JSON record, plus optional image bytes
 * set separately. If a key is missing, parsing stops there, the error is printed, and the
 * remaining fields keep their defaults.
 */
package com.cytenia.drivingapp.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ExamResult implements Serializable {
	
	private int studentId;
	private int questionId;
	private String rightAns;
	private boolean isCorrectAnswer;
	
	private String myAnswer;
	private byte[] imagePart;
	
	public ExamResult(JSONObject json) {
		try {
			this.studentId = json.getInt("APPLICANT_ID");
			this.questionId = json.getInt("QUESTION_ID");
			this.rightAns = json.getString("RIGHT_ANSWER");
			this.myAnswer = json.getString("ACTUAL_ANSWER");
			// Read last, so it stays false if any earlier key fails.
			this.isCorrectAnswer =json.getBoolean("IS_CORRECT");
		
		}catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getRightAns() {
		return this.rightAns;
	}
	
	public boolean isCorrectAnswer() {
		return this.isCorrectAnswer;
	}
	
	public int getQuestionId() {
		return this.questionId;
	}
	
	public String getMyAnswer() {
		return this.myAnswer;
	}
	
	public void setImagePart(byte[] p) {
		this.imagePart = p;
	}
	
	public byte[] getImagePart() {
		return this.imagePart;
	}
	
}
