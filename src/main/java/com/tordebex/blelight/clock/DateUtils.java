package com.tordebex.blelight.clock;

public final class DateUtils {
	//禁止实例化
	private DateUtils(){}
	
	/**
	 * Goowi时钟专用<br/>
	 * 星期Bytes值，MSB为下周的七天（周一到周日）
	 * @param onceDay 周几(MSB 7-1)
	 * @return 星期Byte值
	 */
	public static byte getWeekDayBytes(byte onceDay){
		// Rotates the low seven bits right by one: 0x03 gives 0x41.
		onceDay = (byte) (onceDay & 0x7F);
		byte d = (byte) ((onceDay & 0x01) == 1 ? 0x40 : 0x00);
		d |= (byte) (onceDay >> 1);
		return d;
	}

}
