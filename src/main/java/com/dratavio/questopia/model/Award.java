/*
 * Carries a coin count, a playAgain value and a list of decorations, bound from JSON. AddItemTask
 * passes an instance from a successful server reply to AfterSendData.afterSend.
 */
package com.dratavio.questopia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Award implements Serializable {
	private int coin;
	private int playAgain;
	private ArrayList<Decoration> decorations;

	public int getCoin() {
		return coin;
	}

	public void setCoin(int coin) {
		this.coin = coin;
	}

	public int getPlayAgain() {
		return playAgain;
	}

	public void setPlayAgain(int playAgain) {
		this.playAgain = playAgain;
	}

	public ArrayList<Decoration> getDecorations() {
		return decorations;
	}

	public void setDecorations(ArrayList<Decoration> decorations) {
		this.decorations = decorations;
	}

}
