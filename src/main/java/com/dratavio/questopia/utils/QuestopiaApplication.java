package com.dratavio.questopia.utils;

import android.app.Application;

import com.dratavio.questopia.model.Area;
import com.dratavio.questopia.model.CoinPackage;
import com.dratavio.questopia.model.Decoration;
import com.dratavio.questopia.model.DecorationInfo;
import com.dratavio.questopia.model.Message;
import com.dratavio.questopia.model.SpeedBuildGame;
import com.dratavio.questopia.model.Tower;
import com.dratavio.questopia.model.User;

import java.util.ArrayList;

/**
 * Holds the data shared by all screens and tasks while the app runs: the server base url, the
 * logged-in user and what the server last sent. Lists stay null until the server sends them.
 */
public class QuestopiaApplication extends Application {
	private String urlMessage;
	private User user;
	private ArrayList<Area> areas;
	private ArrayList<CoinPackage> coinPackages;
	private ArrayList<DecorationInfo> decorationInfo;
	private ArrayList<Decoration> decorations;
	private ArrayList<User> friends;
	private ArrayList<Message> messages;
	private SpeedBuildGame speedBuildGame;
	/**
	 * Server time of the last full or partial load, sent back as lastTime; 0 asks for a full load.
	 */
	private long timestamp;
	private ArrayList<Tower> towers;

	public String getUrlMessage() {
		return urlMessage;
	}

	public void setUrlMessage(String urlMessage) {
		this.urlMessage = urlMessage;
	}

	public User getCurrentUser() {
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

	public ArrayList<User> getFriends() {
		return friends;
	}

	public void setFriends(ArrayList<User> friends) {
		this.friends = friends;
	}

	public ArrayList<Message> getMessages() {
		return messages;
	}

	public void setMessages(ArrayList<Message> messages) {
		this.messages = messages;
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

	public ArrayList<Tower> getTowers() {
		return towers;
	}

	public void setTowers(ArrayList<Tower> towers) {
		this.towers = towers;
	}

	/**
	 * Drops what belongs to the last login, so the next load is a full one. The server url and
	 * the areas, decoration info and coin packages, which do not depend on the user, are kept.
	 */
	public void resetData() {
		user = null;
		decorations = null;
		friends = null;
		messages = null;
		speedBuildGame = null;
		timestamp = 0;
		towers = null;
	}

}
