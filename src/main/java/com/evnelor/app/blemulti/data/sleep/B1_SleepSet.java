/*
 * Builds the 12-byte command that sets the sleep and shutdown times. The constructor turns both
 * ints into bytes with ByteUtil.int2bytes. toBytes then lays out the header, the extension code,
 * the length, the CRC in slot 3, the sleep time at 4–7 and the shutdown time at 8–11.
 */
package com.evnelor.app.blemulti.data.sleep;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;
import com.evnelor.app.blemulti.util.ByteUtil;

public class B1_SleepSet implements B1 {

	public static final byte mstCmd = (byte) 0xB1; // 命令头部
	public static final byte extCmd = (byte) 0xD6; // 扩展命令，设置休眠和关机时间

	private byte[] sleep = new byte[4];
	private byte[] down = new byte[4];

	private byte dataLen = (byte) 0x0C;
	private byte reserved = 0x05;

	public B1_SleepSet(int intSleep, int intDown) {
		this.sleep = ByteUtil.int2bytes(intSleep);
		this.down = ByteUtil.int2bytes(intDown);
	}

	@Override
	public byte[] toBytes() {
		byte[] bytes = new byte[12];
		bytes[0] = mstCmd;
		bytes[1] = extCmd;
		bytes[2] = dataLen;
		bytes[3] = dataLen;
		// Each arraycopy takes four bytes, so int2bytes must return at least four.
		System.arraycopy(sleep, 0, bytes, 4, 4);
		System.arraycopy(down, 0, bytes, 8, 4);
		// The CRC is computed only after both payload fields are copied in, so it is derived from
		// the full frame.
		bytes[3] = Crc8.calcCrc8(bytes);
		return bytes;
	}

	@Override
	public byte getExtCmd() {
		return extCmd;
	}

}
