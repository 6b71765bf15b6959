package com.dratavio.questopia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * The guess record Game.guessText holds, as GuessActivity writes it: {"Question":[...]}. The key
 * has a capital Q, so the accessors name it explicitly. Unknown JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GuessText {
	private ArrayList<Question> question;

	@JsonProperty("Question")
	public ArrayList<Question> getQuestion() {
		return question;
	}

	@JsonProperty("Question")
	public void setQuestion(ArrayList<Question> question) {
		this.question = question;
	}

}
