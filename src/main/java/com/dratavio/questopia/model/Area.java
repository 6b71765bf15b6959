/*
 * Holds an area's settings as bound from JSON by Jackson, plus two counters that start at zero and
 * change only through their setters. Each getter/setter pair sets the JSON key it binds, so
 * renaming an accessor changes which key fills the field. The class has no logic: every value is
 * whatever the parser or a caller last stored, and object fields stay null until set.
 */
package com.dratavio.questopia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * Unknown keys in the incoming JSON are skipped instead of making the mapping fail, so the source
 * can add fields without breaking parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Area {
	private double price;
	private int needTower;
	private int id;
	private String name;
	private int isOpen;
	private int coin;
	private int[] buildPrice;
	private String priceAndroid;
	private String priceIphone;
	private int needRequest;
	private String description;
	private ArrayList<User> ticketUsers;

	// Custom fields
	private int currentDecorations = 0;
	private int currentTowers = 0;

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getNeedTower() {
		return needTower;
	}

	public void setNeedTower(int needTower) {
		this.needTower = needTower;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIsOpen() {
		return isOpen;
	}

	public void setIsOpen(int isOpen) {
		this.isOpen = isOpen;
	}

	public int getCoin() {
		return coin;
	}

	public void setCoin(int coin) {
		this.coin = coin;
	}

	/**
	 * Returns the stored array itself, not a copy, so writing into the returned array changes this
	 * object as well.
	 */
	public int[] getBuildPrice() {
		return buildPrice;
	}

	public void setBuildPrice(int[] buildPrice) {
		this.buildPrice = buildPrice;
	}

	public String getPriceAndroid() {
		return priceAndroid;
	}

	public void setPriceAndroid(String priceAndroid) {
		this.priceAndroid = priceAndroid;
	}

	public String getPriceIphone() {
		return priceIphone;
	}

	public void setPriceIphone(String priceIphone) {
		this.priceIphone = priceIphone;
	}

	public int getNeedRequest() {
		return needRequest;
	}

	public void setNeedRequest(int needRequest) {
		this.needRequest = needRequest;
	}

	public ArrayList<User> getTicketUsers() {
		return ticketUsers;
	}

	public void setTicketUsers(ArrayList<User> ticketUsers) {
		this.ticketUsers = ticketUsers;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Starts at zero and, like currentTowers, keeps that value unless a caller sets it or the JSON
	 * carries a key with the same name.
	 */
	public int getCurrentDecorations() {
		return currentDecorations;
	}

	public void setCurrentDecorations(int currentDecorations) {
		this.currentDecorations = currentDecorations;
	}

	public int getCurrentTowers() {
		return currentTowers;
	}

	public void setCurrentTowers(int currentTowers) {
		this.currentTowers = currentTowers;
	}

}
