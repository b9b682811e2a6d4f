/*
 * A Realm-stored alarm for one device or group, keyed by an id packed from deviceId and alarmId.
 * Every read and write, even inside this class, goes through the realmGet$/realmSet$ accessors of
 * AlarmClockRealmProxyInterface, and both constructors first call realm$injectObjectContext when
 * the instance is a RealmObjectProxy. The id is derived only in updateId, so updateId must be
 * rerun after changing deviceId or alarmId.
 */
package com.calterex.mesh.clock;

import android.graphics.Color;

import io.realm.AlarmClockRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.util.Arrays;

public class AlarmClock extends RealmObject implements AlarmClockRealmProxyInterface {
	@PrimaryKey
	public int id;
	public int deviceId, groupId, gaid;
	public String name;
	public boolean isDuration;
	public int alarmId;
	public byte[] alarmData;
	public int color;

	public AlarmClock() {
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	public AlarmClock(int deviceId, String name, boolean isDuration, int alarmId, byte[] alarmData) {
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
		realmSet$deviceId(deviceId);
		// ids below 32768 are group ids
		realmSet$groupId(deviceId >= 32768 ? -1 : deviceId);
		realmSet$name(name);
		realmSet$isDuration(isDuration);
		realmSet$alarmId(alarmId);
		realmSet$alarmData(alarmData);
		// New alarms start red; toNewAlarmClock later overwrites this with the source colour.
		realmSet$color(Color.RED);
		updateId();
	}

	/**
	 * Shifts alarmId up by 24 bits and ORs in deviceId: deviceId 32769 with alarmId 3 gives
	 * 0x03000000 | 0x8001 = 50364417. Keys stay distinct only while deviceId fits in 24 bits, and
	 * an alarmId of 128 or more sets the sign bit.
	 */
	public void updateId() {
		realmSet$id(realmGet$deviceId() | (realmGet$alarmId() << 24));
	}

	/**
	 * Reads byte 2 of alarmData rather than alarmId, so alarmData must hold at least three bytes.
	 */
	public byte getAlarmID() {
		return realmGet$alarmData()[2];
	}

	/**
	 * Builds a detached copy with its own name string and alarmData array; the constructor
	 * recomputes groupId, so the source groupId, gaid and colour are copied over afterwards.
	 */
	public AlarmClock toNewAlarmClock() {
		AlarmClock clock = new AlarmClock(realmGet$deviceId(), String.valueOf(realmGet$name().toCharArray()), realmGet$isDuration(),
				realmGet$alarmId(), Arrays.copyOf(realmGet$alarmData(), realmGet$alarmData().length));
		clock.realmSet$groupId(realmGet$groupId());
		clock.realmSet$gaid(realmGet$gaid());
		clock.realmSet$color(realmGet$color());
		return clock;
	}

	@Override
	public String toString() {
		return "AlarmClock{" +
				"deviceId=" + realmGet$deviceId() +
				", name='" + realmGet$name() + '\'' +
				", isDuration=" + realmGet$isDuration() +
				", alarmId=" + realmGet$alarmId() +
				'}';
	}

	@Override
	public byte[] realmGet$alarmData() {
		return alarmData;
	}

	@Override
	public int realmGet$alarmId() {
		return alarmId;
	}

	@Override
	public int realmGet$color() {
		return color;
	}

	@Override
	public int realmGet$deviceId() {
		return deviceId;
	}

	@Override
	public int realmGet$gaid() {
		return gaid;
	}

	@Override
	public int realmGet$groupId() {
		return groupId;
	}

	@Override
	public int realmGet$id() {
		return id;
	}

	@Override
	public boolean realmGet$isDuration() {
		return isDuration;
	}

	@Override
	public String realmGet$name() {
		return name;
	}

	@Override
	public void realmSet$alarmData(byte[] alarmData) {
		this.alarmData = alarmData;
	}

	@Override
	public void realmSet$alarmId(int alarmId) {
		this.alarmId = alarmId;
	}

	@Override
	public void realmSet$color(int color) {
		this.color = color;
	}

	@Override
	public void realmSet$deviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public void realmSet$gaid(int gaid) {
		this.gaid = gaid;
	}

	@Override
	public void realmSet$groupId(int groupId) {
		this.groupId = groupId;
	}

	@Override
	public void realmSet$id(int id) {
		this.id = id;
	}

	@Override
	public void realmSet$isDuration(boolean isDuration) {
		this.isDuration = isDuration;
	}

	@Override
	public void realmSet$name(String name) {
		this.name = name;
	}
}
