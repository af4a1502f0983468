/*
 * Produces the fixed four-byte speed-measurement request: header 0xB1, extension 0xC7, length 4,
 * and slot 3 overwritten by the CRC of the array.
 */
package com.evnelor.app.blemulti.data.speed;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;

public class B1_Speed implements B1 {

	public static final byte mstCmd = (byte) 0xB1; // 命令头部
	public static final byte extCmd = (byte) 0xC7; // 扩展命令，测速

	/**
	 * Serves as both the frame length and the placeholder in slot 3 until the CRC replaces it.
	 */
	public static final byte cmdLen = 4;

	private byte reserved = 0x00;

	@Override
	public byte[] toBytes() {
		byte[] bytes = { mstCmd, extCmd, cmdLen, cmdLen };
		bytes[3] = Crc8.calcCrc8(bytes);
		return bytes;
	}

	@Override
	public byte getExtCmd() {
		return extCmd;
	}

}
