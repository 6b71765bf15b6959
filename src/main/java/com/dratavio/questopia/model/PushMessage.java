package com.dratavio.questopia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The JSON carried by a GCM push in its "message" extra. type is a number in a string.
 * Unknown JSON properties are ignored on read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PushMessage {
	private String type;
	private String recv_uid;
	private String body;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRecv_uid() {
		return recv_uid;
	}

	public void setRecv_uid(String recv_uid) {
		this.recv_uid = recv_uid;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

}
