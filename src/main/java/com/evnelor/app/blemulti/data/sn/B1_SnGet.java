/*
 * Sends the four-byte serial-number request. It decodes the 11 bytes that follow the reply's
 * four-byte header as a String, using the platform default charset.
 */
package com.evnelor.app.blemulti.data.sn;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1_BB;

public class B1_SnGet implements B1_BB {

	public static final byte mstCmd = (byte) 0xB1; // 命令头部
	public static final byte extCmd = (byte) 0xCB; // 扩展命令，获取序列号

	String sn;

	private byte dataLen = (byte) 0x04;
	private byte reserved = 0x04;

	@Override
	public byte[] toBytes() {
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
		// The reply needs at least 15 bytes. Any zero padding inside the 11 bytes stays in the
		// resulting string.
		byte[] _sn = new byte[11];
		System.arraycopy(bytes, 4, _sn, 0, 11);
		sn = new String(_sn);
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

}
