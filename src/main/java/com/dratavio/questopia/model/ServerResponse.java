/*
 * The body of a task response is parsed into this single shape and the caller reads the getters
 * its call fills, so one Jackson mapping serves every endpoint. A new JSON property needs a field
 * with a matching getter and setter here before any caller can read it, since unknown ones are
 * dropped.
 */
package com.dratavio.questopia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * The top-level object of every response the tasks parse. Each call fills only some of the
 * properties; the others stay null or 0. Unknown JSON properties are ignored on read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerResponse {
	/**
	 * Kept as a String, so codes that mix letters and digits come through unchanged.
	 */
	private String errorCode;
	/**
	 * The Award the task callbacks hand on; in SelectFriendsActivity.giveGift a null award, or one
	 * with no coins and no decorations, shows no award dialog.
	 */
	private Award award;
	private User user;
	private ArrayList<Area> areas;
	private ArrayList<CoinPackage> coinPackages;
	private ArrayList<DecorationInfo> decorationInfo;
	private ArrayList<Decoration> decorations;
	private ArrayList<Message> messages;
	private ArrayList<Tower> towers;
	private RegistrationAward registrationAward;
	private SpeedBuildGame speedBuildGame;
	/**
	 * A primitive, so a response without it reads as 0 and a caller cannot tell a missing
	 * timestamp from a zero one.
	 */
	private long timestamp;
	/**
	 * The singular name matches the JSON key although it holds a list, as in Game.
	 */
	private ArrayList<Question> question;
	/**
	 * Also primitive: a missing itemId reads as 0, the same as an id of 0.
	 */
	private int itemId;
	private ArrayList<User> friends;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public Award getAward() {
		return award;
	}

	public void setAward(Award award) {
		this.award = award;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public ArrayList<Area> getAreas() {
		return areas;
	}

	public void setAreas(ArrayList<Area> areas) {
		this.areas = areas;
	}

	public ArrayList<CoinPackage> getCoinPackages() {
		return coinPackages;
	}

	public void setCoinPackages(ArrayList<CoinPackage> coinPackages) {
		this.coinPackages = coinPackages;
	}

	public ArrayList<DecorationInfo> getDecorationInfo() {
		return decorationInfo;
	}

	public void setDecorationInfo(ArrayList<DecorationInfo> decorationInfo) {
		this.decorationInfo = decorationInfo;
	}

	public ArrayList<Decoration> getDecorations() {
		return decorations;
	}

	public void setDecorations(ArrayList<Decoration> decorations) {
		this.decorations = decorations;
	}

	public ArrayList<Message> getMessages() {
		return messages;
	}

	public void setMessages(ArrayList<Message> messages) {
		this.messages = messages;
	}

	public ArrayList<Tower> getTowers() {
		return towers;
	}

	public void setTowers(ArrayList<Tower> towers) {
		this.towers = towers;
	}

	public RegistrationAward getRegistrationAward() {
		return registrationAward;
	}

	public void setRegistrationAward(RegistrationAward registrationAward) {
		this.registrationAward = registrationAward;
	}

	public SpeedBuildGame getSpeedBuildGame() {
		return speedBuildGame;
	}

	public void setSpeedBuildGame(SpeedBuildGame speedBuildGame) {
		this.speedBuildGame = speedBuildGame;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public ArrayList<Question> getQuestion() {
		return question;
	}

	public void setQuestion(ArrayList<Question> question) {
		this.question = question;
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public ArrayList<User> getFriends() {
		return friends;
	}

	public void setFriends(ArrayList<User> friends) {
		this.friends = friends;
	}

}
