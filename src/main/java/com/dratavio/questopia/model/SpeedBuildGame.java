/*
 * Holds one game record bound from JSON: an id, two status codes, the last highest score with its
 * user, a nextStep value, a question list and answers grouped by string key. The class adds no
 * behaviour, and lists and maps stay null when their keys are absent.
 */
package com.dratavio.questopia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SpeedBuildGame implements Serializable {
	private int id;
	private int status;
	private int lastHighestScore;
	private User lastHighestUser;
	/**
	 * nextStep is a long, so values past the int range bind without overflow.
	 */
	private long nextStep;
	private ArrayList<SpeedQuestion> questions;
	private int userStatus;
	/**
	 * Jackson reads each key of the answers JSON object as a String map key, and each value as a
	 * list of SpeedQuestion, using the generic type declared on setAnswers.
	 */
	private Map<String, ArrayList<SpeedQuestion>> answers;

	public long getNextStep() {
		return nextStep;
	}

	public void setNextStep(long nextStep) {
		this.nextStep = nextStep;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public User getLastHighestUser() {
		return lastHighestUser;
	}

	public void setLastHighestUser(User lastHighestUser) {
		this.lastHighestUser = lastHighestUser;
	}

	public int getLastHighestScore() {
		return lastHighestScore;
	}

	public void setLastHighestScore(int lastHighestScore) {
		this.lastHighestScore = lastHighestScore;
	}

	public ArrayList<SpeedQuestion> getQuestions() {
		return questions;
	}

	public void setQuestions(ArrayList<SpeedQuestion> questions) {
		this.questions = questions;
	}

	public int getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(int userStatus) {
		this.userStatus = userStatus;
	}

	public Map<String, ArrayList<SpeedQuestion>> getAnswers() {
		return answers;
	}

	public void setAnswers(Map<String, ArrayList<SpeedQuestion>> answers) {
		this.answers = answers;
	}

}
