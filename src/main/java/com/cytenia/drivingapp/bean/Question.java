/*
 * Models one question: its text, media flags and media bytes, and its answer choices. Answers are
 * added one JSON object at a time. Each Answer carries its own selected and right flags. The id
 * lookups scan the list for the first match and return 0 when none matches.
 */
package com.cytenia.drivingapp.bean;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Question implements Serializable {
	private int questionId;
	private boolean hasImage;
	private boolean hasAudio;
	private boolean hasVideo;
	private String body;
	private String answer;
	private ArrayList<Answer> answerList;
	
	private byte[] imagePart;
	private byte[] audioPart;
	private byte[] videoPart;
	
	private int position;
	private int selectedAnsId;
	private boolean isAnswered;
	
	/**
	 * Body stays null and all media flags stay false.
	 */
	public Question(int id) {
		this.hasVideo = false;
		this.answer = null;
		this.position = 0;
		this.questionId = id;
		this.answerList = new ArrayList<Answer>(10);
	}
	
	public Question(JSONObject json) {
		this.answerList = new ArrayList<Answer>(10);
		
		try {
			  this.questionId = json.getInt("ID");
			  this.body = json.getString("BODY");
			  
			  // Only the key's presence counts, so "HAS_IMG": false still sets hasImage true.
			  if(json.has("HAS_IMG")) {
				  this.hasImage = true;
				  
			  }
			  
			  if(json.has("HAS_VIDEO")) {
				  this.hasVideo = true;
			  }
			  
			  if(json.has("HAS_AUDIO")) {
				  this.hasAudio = true;
			  }
			  
		 }catch(JSONException e) {
			 e.printStackTrace();
		 }
	}
	
	public void setAnswer(String a) {
		this.answer = a;
	}
	
	public String getAnswer() {
		return this.answer;
	}
	
	
	
	public int getQuestionId() {
		return this.questionId;
	}
	
	public String getBody() {
		return this.body;
	}
	
	public void setImagePart(byte[] i) {
		this.imagePart = i;
	}
	
	
	
	public void setVideoPart(byte[] v) {
		this.videoPart = v;
	}
	
	/**
	 * Parse errors are caught inside Answer, so a bad entry is still appended with defaults.
	 */
	public void addAnswer(JSONObject json) {
		Answer answer = new Answer(json);
		this.answerList.add(answer);
	}
	
	/**
	 * Throws IndexOutOfBoundsException for an index outside the list.
	 */
	public Answer getAnswer(int index) {
		return this.answerList.get(index);
	}
	
	public ArrayList<Answer> getAnswerList() {
		return this.answerList;
	}
	
	public boolean hasImage() {
		return hasImage;
	}
	
	public boolean hasAudio() {
		return hasAudio;
	}
	
	public boolean hasVideo() {
		return hasVideo;
	}
	
	public byte[] getImagePart() {
		return this.imagePart;
	}
	
	public int getPosition() {
		return this.position;
	}
	
	public void setPosition(int p) {
		this.position = p;
	}
	
	/**
	 * Prints every answer it checks to standard error until it finds the first selected one.
	 */
	public int getSelectedAnswerId() {
		int answerId = 0;
		
		for(Answer an : this.answerList) {
			System.err.println(" getSelectedAnswerId is "+an.getAnswerId() +" "+an.isSelected());
			if(an.isSelected() == true) {
				answerId = an.getAnswerId();
				break;
			}
		}
		
		return answerId;
	}
	
	public int getRightAnswerId() {
		int answerId = 0;
		
		for(Answer an : this.answerList) {
			if( an.isRight() == true) {
				answerId = an.getAnswerId();
				break;
			}
		}
		
		return answerId;
	}
	
	public boolean hasSelectedAnswer() {
		for(Answer an : this.answerList) {
			if(an.isSelected() == true)
				return true;
		}
		
		return false;
	}
	
	/**
	 * As an inner class, each Answer holds a reference to its enclosing Question, so serializing
	 * an Answer also serializes that Question.
	 */
	public final class Answer implements Serializable{
		private int answerId;
		private String answerBody;
		private boolean isSelected;
		private boolean isRight;
		
		public Answer(int id, String body, boolean isRight) {
			this.answerId = id;
			this.answerBody = body;
			this.isSelected = false;
			this.isRight = isRight;
		}
		
		/**
		 * isRight is preset false, so a record that fails before IS_RIGHT leaves the answer marked
		 * not right.
		 */
		public Answer(JSONObject json) {
			this.isSelected = false;
			this.isRight = false;
			
			try {
				  this.answerId = json.getInt("ID");
				  this.answerBody = json.getString("BODY");
				  this.isRight = json.getBoolean("IS_RIGHT");
				  
			 }catch(JSONException e) {
				 e.printStackTrace();
			 }
		}
		
		public int getAnswerId() {
			return this.answerId;
		}
		
		public String getAnswerBody() {
			return this.answerBody;
		}
		
		public void setSelected(boolean s) {
			System.err.println(answerId + " is selected as "+s);
			this.isSelected = s;
		}
		
		public boolean isSelected() {
			return this.isSelected;
		}
		
		public boolean isRight() {
			return this.isRight;
		}
	}

}
