/*
 * One purchasable coin bundle from ServerResponse.coinPackages, filled by Jackson through its
 * setters; it holds data only.
 */
package com.dratavio.questopia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are ignored on read. priceAndroid is the Google Play product id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CoinPackage {
	private int id;
	private int coins;
	/**
	 * Kept as a plain number beside priceAndroid; nothing here converts, rounds or formats it for
	 * display.
	 */
	private double price;
	private String priceAndroid;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCoins() {
		return coins;
	}

	public void setCoins(int coins) {
		this.coins = coins;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getPriceAndroid() {
		return priceAndroid;
	}

	public void setPriceAndroid(String priceAndroid) {
		this.priceAndroid = priceAndroid;
	}

}
