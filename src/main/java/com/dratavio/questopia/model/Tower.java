/*
 * A tower on a city page, bound by Jackson: where it stands (areaId, index) and the Game it
 * carries.
 */
package com.dratavio.questopia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Unknown JSON properties are ignored on read. Serializable, because a tower is put in a Bundle
 * (MessageBoxActivity).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tower implements Serializable {
	private int id;
	/**
	 * 1-based, as the server counts areas: SelectFriendsActivity sends the 0-based page index plus
	 * one, so areaId 3 is page index 2.
	 */
	private int areaId;
	private int index;
	private int isDelete;
	private int isWarehouse;
	private Game game;

	// Custom fields
	private double lastLevel = 0;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAreaId() {
		return areaId;
	}

	public void setAreaId(int areaId) {
		this.areaId = areaId;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(int isDelete) {
		this.isDelete = isDelete;
	}

	public int getIsWarehouse() {
		return isWarehouse;
	}

	public void setIsWarehouse(int isWarehouse) {
		this.isWarehouse = isWarehouse;
	}

	public Game getGame() {
		return game;
	}

	public void setGame(Game game) {
		this.game = game;
	}

	/**
	 * lastLevel is kept on the client and starts at 0; as a double it can hold a fractional level,
	 * and Jackson binds it if the JSON names lastLevel.
	 */
	public double getLastLevel() {
		return lastLevel;
	}

	public void setLastLevel(double lastLevel) {
		this.lastLevel = lastLevel;
	}

}
