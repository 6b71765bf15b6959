/*
 * The game that a Tower carries, filled by Jackson through matching getter and setter names; every
 * field type is Serializable, so the whole object graph can travel in a Bundle.
 */
package com.dratavio.questopia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Unknown JSON properties are ignored on read. Serializable together with its User and Question
 * list, since a game is put in a Bundle.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Game implements Serializable {
	private int id;
	private int status;
	private int operate;
	/**
	 * The other player, as a User, which keeps the object graph Serializable.
	 */
	private User peerUser;
	private int coinEarned;
	/**
	 * The singular name matches the JSON key although it holds a list, as ServerResponse.question
	 * does.
	 */
	private ArrayList<Question> question;
	/**
	 * A JSON string in the GuessText shape, parsed separately rather than bound as an object here.
	 */
	private String guessText;
	private String guessVoice;
	/**
	 * An int flag like Tower.isDelete, not a boolean, so it keeps whatever number the JSON
	 * carries.
	 */
	private int isDelete;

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

	public int getOperate() {
		return operate;
	}

	public void setOperate(int operate) {
		this.operate = operate;
	}

	public User getPeerUser() {
		return peerUser;
	}

	public void setPeerUser(User peerUser) {
		this.peerUser = peerUser;
	}

	public int getCoinEarned() {
		return coinEarned;
	}

	public void setCoinEarned(int coinEarned) {
		this.coinEarned = coinEarned;
	}

	public ArrayList<Question> getQuestion() {
		return question;
	}

	public void setQuestion(ArrayList<Question> question) {
		this.question = question;
	}

	public String getGuessText() {
		return guessText;
	}

	public void setGuessText(String guessText) {
		this.guessText = guessText;
	}

	public String getGuessVoice() {
		return guessVoice;
	}

	public void setGuessVoice(String guessVoice) {
		this.guessVoice = guessVoice;
	}

	public int getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(int isDelete) {
		this.isDelete = isDelete;
	}

}
