/*
 * Holds decorations, a coin count and a continueDays value bound from JSON. Unlike Award, it does
 * not implement Serializable, so writing it with ObjectOutputStream throws
 * NotSerializableException.
 */
package com.dratavio.questopia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RegistrationAward {
	private ArrayList<Decoration> decorations;
	private int coins;
	private int continueDays;

	public ArrayList<Decoration> getDecorations() {
		return decorations;
	}

	public void setDecorations(ArrayList<Decoration> decorations) {
		this.decorations = decorations;
	}

	public int getCoins() {
		return coins;
	}

	public void setCoins(int coins) {
		this.coins = coins;
	}

	public int getContinueDays() {
		return continueDays;
	}

	public void setContinueDays(int continueDays) {
		this.continueDays = continueDays;
	}

}
