/*
 * Builds the fixed four-byte request that asks the device for its sleep and shutdown times, and
 * parses the reply into two raw four-byte fields and their int values. The caller sends toBytes()
 * first. It then passes the device's answer to bytes2Obj before reading any getter.
 */
package com.evnelor.app.blemulti.data.sleep;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1_BB;
import com.evnelor.app.blemulti.util.ByteUtil;

public class B1_SleepGet implements B1_BB {

	public static final byte mstCmd = (byte) 0xB1; // 命令头部
	public static final byte extCmd = (byte) 0xD8; // 扩展命令，获取休眠和关机时间

	private byte dataLen = (byte) 0x04;
	private byte reserved = 0x05;

	private byte[] sleep = new byte[4];
	private byte[] down = new byte[4];

	private int intDown;
	private int intSleep;

	@Override
	public byte[] toBytes() {
		// Slot 3 briefly holds the length as a placeholder. Once the array has its full size, the
		// CRC computed from it overwrites that slot.
		byte[] bytes = { mstCmd, extCmd, dataLen, dataLen };
		bytes[3] = Crc8.calcCrc8(bytes);
		return bytes;
	}

	@Override
	public byte getExtCmd() {
		return extCmd;
	}

	@Override
	public void bytes2Obj(byte[] bytes) {
		// The reply must be at least 12 bytes long, or arraycopy throws. Bytes 4–7 are the sleep
		// time and bytes 8–11 the shutdown time, converted by ByteUtil.
		System.arraycopy(bytes, 4, sleep, 0, 4);
		System.arraycopy(bytes, 8, down, 0, 4);
		intSleep = ByteUtil.bytes2int(sleep);
		intDown = ByteUtil.bytes2int(down);
	}

	/**
	 * Returns the internal array itself, so writes by the caller change this object's stored
	 * bytes.
	 */
	public byte[] getSleep() {
		return sleep;
	}

	public void setSleep(byte[] sleep) {
		this.sleep = sleep;
	}

	public byte[] getDown() {
		return down;
	}

	public void setDown(byte[] down) {
		this.down = down;
	}

	public int getIntDown() {
		return intDown;
	}

	public void setIntDown(int intDown) {
		this.intDown = intDown;
	}

	public int getIntSleep() {
		return intSleep;
	}

	public void setIntSleep(int intSleep) {
		this.intSleep = intSleep;
	}

}
