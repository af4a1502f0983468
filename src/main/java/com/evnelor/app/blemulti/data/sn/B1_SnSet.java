/*
 * Builds the 15-byte command that writes an 11-byte serial number: four header bytes (with the CRC
 * in slot 3), then the serial bytes at offsets 4–14.
 */
package com.evnelor.app.blemulti.data.sn;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;

public class B1_SnSet implements B1 {

	public static final byte mstCmd = (byte) 0xB1; // 命令头部
	public static final byte extCmd = (byte) 0xCA; // 扩展命令，设置序列号

	private byte[] sn = new byte[11];

	private byte dataLen = (byte) 15;
	private byte reserved = 0x15;

	public B1_SnSet(byte[] sn) {
		// Exactly 11 bytes fill the 15-byte frame after its four header bytes.
		if (sn.length != 11) {
			throw new IllegalArgumentException("sn's length must =11");
		}
		// The array is kept by reference, so changes the caller makes before toBytes() end up in
		// the frame.
		this.sn = sn;
	}

	@Override
	public byte[] toBytes() {
		byte[] bytes = new byte[15];
		bytes[0] = mstCmd;
		bytes[1] = extCmd;
		bytes[2] = dataLen;
		bytes[3] = dataLen;
		System.arraycopy(sn, 0, bytes, 4, sn.length);
		bytes[3] = Crc8.calcCrc8(bytes);
		return bytes;
	}

	@Override
	public byte getExtCmd() {
		return extCmd;
	}

}
