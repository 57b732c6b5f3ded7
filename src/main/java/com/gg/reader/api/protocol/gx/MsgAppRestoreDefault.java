/*
 * Builds the request for the message with type bits "0001" and id 0x14 and parses its reply. pack
 * writes the 32-bit confirmation code as the body, the byte-array constructor reads that code back
 * from a received body, and ackUnpack turns a one-byte reply into a return code, with text for
 * codes 0 and 1.
 */
package com.gg.reader.api.protocol.gx;

import com.gg.reader.api.utils.BitBuffer;

import java.util.Hashtable;

/**
 * 恢复出厂设置
 */
public class MsgAppRestoreDefault extends Message {

	private long confirmationCode = 1520805210L;

	public MsgAppRestoreDefault() {
		try {
			msgType = new MsgType();
			msgType.mt_8_11 = "0001";
			msgType.msgId = 0x14;
			dataLen = 0;
		} catch (Exception ex) {
			
		}
	}
	
	public MsgAppRestoreDefault(byte[] data) {
		this();
		try {
			if(data != null && data.length > 0) {
				BitBuffer bb = BitBuffer.wrap(data);
				bb.position(0);
				// Reads the first 32 bits as unsigned; if this read throws, the exception is
				// swallowed and the default code stays.
				confirmationCode = bb.getLongUnsigned(32);
			}
		}catch(Exception ex) {
			
		}
	}

	@Override
	public void pack() {
		BitBuffer bb = BitBuffer.allocateDynamic();
		bb.put(confirmationCode, 32);
		cData = bb.asByteArray();
		dataLen = cData.length;
	}


	@Override
	public void ackUnpack() {
		Hashtable<Byte, String> RCM = new Hashtable<Byte, String>() {{
			put((byte)0x00, "Success.");
			put((byte)0x01, "Other error.");
		}};

		if (cData != null) {
			// A reply of any other length sets no return code.
			if (cData.length == 1) {
				setRtCode(cData[0]);
				if (RCM.containsKey(cData[0]))
					setRtMsg(RCM.get(cData[0]));
			}
		}
	}

	public long getConfirmationCode() {
		return confirmationCode;
	}

	public void setConfirmationCode(long confirmationCode) {
		this.confirmationCode = confirmationCode;
	}

}
