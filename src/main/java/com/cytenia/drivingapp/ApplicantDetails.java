/*
 * Holds the signed-in applicant's state in one shared, mutable object. Server JSON fills the
 * identity, language and exam counts. createExams then turns the counts into numbered Exam objects
 * and marks the first unpaid one as attendable. paymentDone later marks exams paid. logout clears
 * the per-user fields while keeping the other settings.
 */
package com.cytenia.drivingapp;

import com.cytenia.drivingapp.bean.Exam;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicantDetails {
	
	/**
	 * Other code reaches this instance directly, so changes made through it are seen everywhere.
	 */
	public static ApplicantDetails INSTANCE = new ApplicantDetails();
	private int userId;
	private String userName;
	
	private String licenseType;
	
	private int languageId;
	
	private ArrayList<Exam> examList;
	private Exam currentExam;
	
	private boolean isOTPVerified;
	
	private int noOfPossibleExams = 6;
	
	private int noOfPaidExams = 1;
	
	
	/**
	 * A userId of -1 means no applicant is loaded, the same value logout restores.
	 */
	public ApplicantDetails() {
		userId = -1;
		isOTPVerified = false;
		languageId = 3;
		licenseType = null;
		examList = new ArrayList<Exam>(10);
	}
	
	public int getUserId() {
		return userId;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setOTPVerified(boolean v) {
		this.isOTPVerified = v;
	}
	
	public boolean isOTPVerified() {
		return isOTPVerified;
	}
	
	public String getLicenseType() {
		return this.licenseType;
	}
	
	public void setLicenseType(String l) {
		this.licenseType = l;
	}
	
	public int getLanguageId() {
		return this.languageId;
	}
	
	public void setLanguageId(int l) {
		this.languageId = l;
	}
	
	/**
	 * Keys are read in order, so a missing or mistyped key stops at that point: earlier fields
	 * keep their new values and later ones keep their old values.
	 */
	public void fillApplicantDetails(JSONObject json)  {
		 try {
			  this.userId = json.getInt("applicantId");
			  this.userName = json.getString("user_name");
			  this.isOTPVerified = json.getBoolean("isOTPVerified");
			  this.licenseType = json.getString("license_type");
			  this.noOfPossibleExams = json.getInt("MAX_EXAMS");
			  this.languageId = json.getInt("LANG_ID");
			  this.noOfPaidExams = json.getInt("PAID_EXAMS");
		 }catch(JSONException e) {
			 e.printStackTrace();
		 }
	}
	
	public void addExam(Exam e) {
		this.examList.add(e);
	}
	
	public void clearExams() {
		this.examList.clear();
	}
	
	public ArrayList<Exam> getExams() {
		return this.examList;
	}
	
	public int getNoOfPossibleExams() {
		return this.noOfPossibleExams;
	}
	
	public int getNoOfPaidExams() {
		return this.noOfPaidExams;
	}
	
	/**
	 * Returns null rather than throwing when i is past the end; a negative i still throws from
	 * get.
	 */
	public Exam getExam(int i) {
		return this.examList.size() > i ? this.examList.get(i) : null;
	}
	
	/**
	 * Appends to the list without clearing it first. Example: with 6 possible exams and 2 paid,
	 * exams 1 to 6 are created, 1 and 2 are paid, and only exam 3 gets canAttend.
	 */
	public void createExams() {
		for(int i=0; i< noOfPossibleExams; i++) {
			boolean isPayed = (i < noOfPaidExams);
			
			Exam exam = new Exam(i+1, isPayed);
			this.examList.add(exam);
		}
		
		for(Exam exam : this.examList) {
			if(exam.isPaid() == false) {
				exam.setCanAttend(true);
				break;
			}
		}
	}
	
	public boolean canPay() {
		return noOfPaidExams < noOfPossibleExams;
	}
	
	/**
	 * The new count is stored even if the list is too short to update. Example: paymentDone(3)
	 * with six exams marks exams 1 to 3 paid, and setPaid also clears their canAttend.
	 */
	public void paymentDone(int paidexams) {
		noOfPaidExams = paidexams;
		
		if(examList == null || examList.size() < noOfPaidExams)
			return;
		
		for(int i=0; i < noOfPaidExams; i++) {
			Exam exam = this.examList.get(i);
			if(exam != null) {
				exam.setPaid(true);
			}
		}
	}
	
	public void setCurrentExam(Exam e) {
		this.currentExam = e;
	}
	
	public Exam getCurrentExam() {
		return currentExam;
	}
	
	/**
	 * Leaves licenseType, languageId and both exam counts unchanged.
	 */
	public void logout() {
		this.userId = -1;
		this.examList.clear();
		this.currentExam = null;
		this.userName = null;
		this.isOTPVerified = false;
	}
}
