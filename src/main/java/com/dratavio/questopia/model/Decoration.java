/*
 * Describes one decoration by id, type, area, index, growth timing and warehouse value, bound from
 * JSON by Jackson and also usable with Java serialization. With no serialVersionUID declared, the
 * JVM computes one from the class shape, so adding or removing fields stops older serialized
 * copies from reading back. JSON keys follow the accessor names as spelled, including
 * growStatutus.
 */
package com.dratavio.questopia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Decoration implements Serializable {
	private int id;
	private String name;
	private int type;
	/**
	 * growTime, restTime and beginGrowTime are long, so large values bind without int overflow.
	 */
	private long growTime;
	private int index;
	private int areaId;
	private long restTime;
	private long beginGrowTime;
	private int growStatutus;
	private int isWarehouse;
	private boolean isFromContinueLoginAward = false;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getRestTime() {
		return restTime;
	}

	public void setRestTime(long restTime) {
		this.restTime = restTime;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getGrowStatutus() {
		return growStatutus;
	}

	public void setGrowStatutus(int growStatutus) {
		this.growStatutus = growStatutus;
	}

	public long getGrowTime() {
		return growTime;
	}

	public void setGrowTime(long growTime) {
		this.growTime = growTime;
	}

	public long getBeginGrowTime() {
		return beginGrowTime;
	}

	public void setBeginGrowTime(long beginGrowTime) {
		this.beginGrowTime = beginGrowTime;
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

	public int getIsWarehouse() {
		return isWarehouse;
	}

	public void setIsWarehouse(int isWarehouse) {
		this.isWarehouse = isWarehouse;
	}

	/**
	 * Jackson names this boolean property fromContinueLoginAward, dropping the "is" prefix, so a
	 * JSON key isFromContinueLoginAward is skipped and the flag stays false.
	 */
	public boolean isFromContinueLoginAward() {
		return isFromContinueLoginAward;
	}

	public void setFromContinueLoginAward(boolean isFromContinueLoginAward) {
		this.isFromContinueLoginAward = isFromContinueLoginAward;
	}

}
