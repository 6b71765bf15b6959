/*
 * A question of a speed build game, bound by Jackson; unlike Question it has no options, and the
 * answer is free text.
 */
package com.dratavio.questopia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Unknown JSON properties are ignored on read. Serializable, since it travels inside
 * SpeedBuildGame.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SpeedQuestion implements Serializable {
	private int id;
	private String content;
	private String answer;
	private int score;

	// Custom fields
	private String whoseAnswer;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	/**
	 * whoseAnswer stays null until setWhoseAnswer is called, though Jackson fills it too if the
	 * JSON has a whoseAnswer property.
	 */
	public String getWhoseAnswer() {
		return whoseAnswer;
	}

	public void setWhoseAnswer(String whoseAnswer) {
		this.whoseAnswer = whoseAnswer;
	}

}
