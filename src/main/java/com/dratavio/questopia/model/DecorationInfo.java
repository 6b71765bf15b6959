/*
 * Holds a decoration's price, growth time, coin value and requirement values (needArea, needTower,
 * needRequest) as bound from JSON, together with per-platform price strings and a list of users.
 * It also has an unlock flag and a held-item count that start at false and zero. The class keeps
 * no checks or logic, so any range or consistency among these values must come from the JSON
 * source or the callers. Being Serializable, its User list can be written only if User is
 * serializable as well.
 */
package com.dratavio.questopia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DecorationInfo implements Serializable {
	private int id;
	private String name;
	private long growTime;
	private double price;
	private int coin;
	/**
	 * Returns the stored array itself, not a copy, so changes made through it are visible here.
	 */
	private int[] needArea;
	private int needTower;
	private String priceAndroid;
	private String priceIphone;
	private int needRequest;
	private String description;
	private ArrayList<User> ticketUsers;

	// Custom fields
	private boolean isUnLocked = false;
	private int hadItemNum = 0;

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

	public long getGrowTime() {
		return growTime;
	}

	public void setGrowTime(long growTime) {
		this.growTime = growTime;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getCoin() {
		return coin;
	}

	public void setCoin(int coin) {
		this.coin = coin;
	}

	public int[] getNeedArea() {
		return needArea;
	}

	public void setNeedArea(int[] needArea) {
		this.needArea = needArea;
	}

	public int getNeedTower() {
		return needTower;
	}

	public void setNeedTower(int needTower) {
		this.needTower = needTower;
	}

	public int getNeedRequest() {
		return needRequest;
	}

	public void setNeedRequest(int needRequest) {
		this.needRequest = needRequest;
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

	/**
	 * Jackson names this boolean property unLocked, so a JSON key isUnLocked is skipped rather
	 * than bound, and the flag stays false.
	 */
	public boolean isUnLocked() {
		return isUnLocked;
	}

	public void setUnLocked(boolean isUnLocked) {
		this.isUnLocked = isUnLocked;
	}

	/**
	 * Starts at zero and changes only when a caller or a matching hadItemNum JSON key sets it.
	 */
	public int getHadItemNum() {
		return hadItemNum;
	}

	public void setHadItemNum(int hadItemNum) {
		this.hadItemNum = hadItemNum;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList<User> getTicketUsers() {
		return ticketUsers;
	}

	public void setTicketUsers(ArrayList<User> ticketUsers) {
		this.ticketUsers = ticketUsers;
	}

}
