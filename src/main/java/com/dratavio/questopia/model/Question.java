/*
 * A question of a game, bound by Jackson; it, its Option array and the flag arrays are
 * Serializable, so a List of questions goes into a Bundle as SelectFriendsActivity sends it.
 */
package com.dratavio.questopia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Unknown JSON properties are ignored on read. answerId and peerAnswerIds hold one flag per
 * option, 1 meaning chosen.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Question implements Serializable {
	private int id;
	private String content;
	private String imgUrl;
	private int score;
	private Option[] options;
	/**
	 * Parallel to options: answerId[i] flags options[i], so a question with three options whose
	 * second is chosen reads {0,1,0}.
	 */
	private int[] answerId;
	/**
	 * The other player's flags, in the same per-option layout as answerId.
	 */
	private int[] peerAnswerIds;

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

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public Option[] getOptions() {
		return options;
	}

	public void setOptions(Option[] options) {
		this.options = options;
	}

	public int[] getAnswerId() {
		return answerId;
	}

	public void setAnswerId(int[] answerId) {
		this.answerId = answerId;
	}

	public int[] getPeerAnswerIds() {
		return peerAnswerIds;
	}

	public void setPeerAnswerIds(int[] peerAnswerIds) {
		this.peerAnswerIds = peerAnswerIds;
	}

}
