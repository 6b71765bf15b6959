/*
 * One entry of ServerResponse.messages, bound by Jackson; every field but isCheck maps to the JSON
 * property of the same name, and isCheck is selection state kept on the client.
 */
package com.dratavio.questopia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Unknown JSON properties are ignored on read. Serializable, since a list of messages is put in an
 * Intent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message implements Serializable {
	/**
	 * A long, unlike the int ids of the other models, so it holds ids past the int range.
	 */
	private long id;
	private int type;
	/**
	 * The sender, as a Serializable User, which the Intent that carries the messages needs.
	 */
	private User fromUser;
	private int requestItemType;
	private int requestItemId;
	private String requestItemName;

	// Custom fields
	private boolean isCheck = false;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public User getFromUser() {
		return fromUser;
	}

	public void setFromUser(User fromUser) {
		this.fromUser = fromUser;
	}

	public int getRequestItemType() {
		return requestItemType;
	}

	public void setRequestItemType(int requestItemType) {
		this.requestItemType = requestItemType;
	}

	public int getRequestItemId() {
		return requestItemId;
	}

	public void setRequestItemId(int requestItemId) {
		this.requestItemId = requestItemId;
	}

	public String getRequestItemName() {
		return requestItemName;
	}

	public void setRequestItemName(String requestItemName) {
		this.requestItemName = requestItemName;
	}

	/**
	 * Jackson names this pair the property check, so JSON carrying check would set it; otherwise
	 * each parsed message starts unchecked.
	 */
	public boolean isCheck() {
		return isCheck;
	}

	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}

}
