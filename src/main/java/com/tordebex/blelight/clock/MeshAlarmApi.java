/*
 * Builds byte commands for the lights' alarm clocks and time sync and hands them to
 * DataModelApi.sendData, either at once or through CommandQueue when the queue flag is set. Each
 * command begins with KEY_SERVICE_CODE and a command id. The clock setters add the clock ID, a
 * weekday byte, a time in 15-second units split low byte first, and the light state.
 */
package com.tordebex.blelight.clock;

import android.util.Log;

import com.calterex.mesh.DataModelApi;

import java.util.Calendar;

public final class MeshAlarmApi {
	private static final String TAG = "Alarm-API";

	// 禁止实例化
	private MeshAlarmApi() {
	}

	public static final String KEY_ALARM_NAME = "KEY_ALARM_NAME";

	/** 是否收到回执 */
	public static boolean acknowledge = false;

	/**
	 * 请求获取时钟ID列表(通知类型)
	 * 
	 * @param did
	 * @return handleCode
	 */
	public static int sendReturnAllAlarmIds(int did) {
		byte[] data = { AlarmData.KEY_SERVICE_CODE, AlarmData.CMDID_GET_ALL_ALARM_IDS };
		return sendDataCommand(did, data);
	}

	/** 队列发送 直接发送 */
	public static int send(int did, byte[] data, boolean queue) {
		// Queued sends return 0 because a handle code comes only from a direct sendData; queued
		// bytes go out later when CommandQueue.autoSendAll runs.
		if (queue) {
			sendDataCommandToQueue(did, data);
		} else {
			return sendDataCommand(did, data);
		}
		return 0;
	}

	/** 设置时钟回执 */
	public static void setAcknowledge(boolean ack) {
		MeshAlarmApi.acknowledge = ack;
	}

	/** 获取时钟回执状态 */
	public static boolean isAcknowledge() {
		return MeshAlarmApi.acknowledge;
	}

	/**
	 * 重复时钟（White）
	 * 
	 * @param did
	 *            设备ID
	 * @param clockId
	 *            时钟ID
	 * @param secondTime
	 *            距离0点的秒数
	 * @param week
	 *            重复星期(0表示不保留时钟)
	 * @param white
	 *            亮度
	 * @param temp
	 *            色温
	 */
	public static int setRepeatClock(int did, int clockId, int secondTime, byte week, int white, int temp,
			boolean isQueue) {
		// An out-of-range clock ID returns -1 and sends nothing, while a bad brightness or colour
		// temperature is replaced by the maximum rather than rejected.
		if (clockId > AlarmData.MAX_INDEX_OF_CLOCK || clockId < 0)
			return -1;
		if (white > AlarmData.MAX_BRIGHTNESS || white < AlarmData.MIN_BRIGHTNESS) {
			white = AlarmData.MAX_BRIGHTNESS;
		}
		if (temp > AlarmData.MAX_LIGHT_TEMPERATURE || temp < AlarmData.MIN_LIGHT_TEMPERATURE) {
			temp = AlarmData.MAX_LIGHT_TEMPERATURE;
		}

		byte[] data = new byte[AlarmData.DATA_LENGTH];
		data[0] = AlarmData.KEY_SERVICE_CODE;
		data[1] = AlarmData.CMDID_SET;
		data[2] = (byte) clockId;
		data[3] = week;
		// Example: 07:30 is 27000 s, and /15 gives 1800 = 0x0708, so data[4]=0x08 and
		// data[5]=0x07; leftover seconds below 15 are dropped.
		int time = secondTime/15;//时钟单位为15秒
		data[4] = (byte) (time & 0xFF);
		data[5] = (byte) ((time >> 8) & 0xFF);
		data[7] = (byte) white;
		// The byte cast keeps only bit 0 of temp, placing it in bit 7 of data[7] above the
		// brightness, and data[6] gets the rest of temp with its top bit set; for example, temp 5
		// gives data[7] bit 7 = 1 and data[6] = 0x82.
		data[7] |= (byte) (temp << 7);
		data[6] = (byte) ((byte) (temp >> 1) | (byte) 0x80);

		return send(did, data, isQueue);
	}

	/**
	 * 重复时钟（RGB）
	 * 
	 * @param did
	 *            设备ID
	 * @param clockId
	 *            时钟ID
	 * @param secondTime
	 *            距离0点的秒数
	 * @param week
	 *            重复星期
	 * @param onOff
	 *            开启状态
	 */
	public static int setRepeatClock(int did, int clockId, int secondTime, byte week, boolean onOff, boolean isQueue) {
		if (clockId > AlarmData.MAX_INDEX_OF_CLOCK || clockId < 0)
			return -1;
		byte[] data = new byte[AlarmData.DATA_LENGTH];
		data[0] = AlarmData.KEY_SERVICE_CODE;
		data[1] = AlarmData.CMDID_SET;
		data[2] = (byte) clockId;
		data[3] = week;
		int time = secondTime/15;
		data[4] = (byte) (time & 0xFF);
		data[5] = (byte) ((time >> 8) & 0xFF);
		// Unlike the white layout, data[6] has no top bit here; data[7] starts at 0 in the new
		// array, so the OR stores only the open or close code.
		data[6] = (byte) 0x00;
		if (onOff) {
			data[7] |= AlarmData.CMDID_OPEN;
		} else {
			data[7] |= AlarmData.CMDID_CLOSE;
		}

		return send(did, data, isQueue);
	}

	/**
	 * 删除单个闹钟<br/>
	 * 单闹钟靠后
	 * 
	 * @param did
	 * @param clockId
	 */
	public static int deleteAlarmClock(int did, int clockId, boolean isQueue) {
		byte[] data = { AlarmData.KEY_SERVICE_CODE, AlarmData.CMDID_DELETE, (byte) clockId };
		return send(did, data, isQueue);
	}

	/**
	 * 清除所有闹钟<br/>
	 * 直接发送
	 * 
	 * @param did
	 */
	public static int deleteAllAlarmClock(int did) {
		byte[] data = { AlarmData.KEY_SERVICE_CODE, AlarmData.CMDID_DELETE_ALL };
		return sendDataCommand(did, data);
	}

	/**
	 * 同步时钟时间()<br/>
	 * 单发
	 * 
	 * @param did
	 * @param isAcknowledge
	 * @param isSpecial 是否为设备请求的回应
	 * @return
	 */
	public static synchronized int syncTime(int did, boolean isAcknowledge,boolean isSpecial) {
		byte[] data = new byte[8];
		data[0] = AlarmData.KEY_SERVICE_CODE;
		data[1] = (byte) (isSpecial ? 0x2D : AlarmData.CMDID_SYNC); // 同步
		if (isAcknowledge) {
			data[2] = (byte) 0x00;
		} else {
			data[2] = (byte) 0xFF;
		}
		Calendar mCalendar = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), which sets bit 0 through bit 6.
		data[3] |= (byte) (0x1 << (mCalendar.get(Calendar.DAY_OF_WEEK) - 1));
		//start-15s
		int time = (mCalendar.get(Calendar.HOUR_OF_DAY) * 60 * 4)
				+ (mCalendar.get(Calendar.MINUTE) * 4) + (mCalendar.get(Calendar.SECOND)/15);
		//end-15s	
		data[4] = (byte)(time & 0xFF);
		data[5] = (byte)((time >> 8)& 0xFF);
		
		//15s内的毫秒数
		long millis = System.currentTimeMillis() % 15000L;//ms
		data[6] = (byte) (millis & 0xFF);
		data[7] = (byte) ((millis >>> 8) & 0xFF);
		
		Log.i(TAG, "MeshAlarmApi--SyncTime->"+"SendTime:"+time 
				+ "*15s"
				+"+"+millis+"ms");
		
		return DataModelApi.sendData(did, data, false);
	}

	/**
	 * Synchronized on the class, so this method and syncTime never run sendData at the same time
	 * from two threads.
	 */
	public static synchronized int sendDataCommand(int did, byte[] data) {
		return DataModelApi.sendData(did, data, false);
	}

	public static void sendDataCommandToQueue(int did, byte[] data) {
		CommandQueue.add(new CommandQueue.AlarmInfo(did, data));
	}
}
