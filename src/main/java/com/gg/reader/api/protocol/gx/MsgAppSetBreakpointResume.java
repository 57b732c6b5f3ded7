/*
 * Handles message id 0x17 with type bits "0001", whose body is a single 8-bit switch value. pack
 * writes that value, the byte-array constructor reads it back from a received body, and ackUnpack
 * maps a one-byte reply to a return code, with text for codes 0 and 1.
 */
package com.gg.reader.api.protocol.gx;

import com.gg.reader.api.utils.BitBuffer;

import java.util.Hashtable;

/**
 * 设置断点续传开关
 */
public class MsgAppSetBreakpointResume extends Message {

	private int onOrOff;

	public MsgAppSetBreakpointResume() {
		try {
			msgType = new MsgType();
			msgType.mt_8_11 = "0001";
			msgType.msgId = 0x17;
			dataLen = 0;
		} catch (Exception ex) {
			
		}
	}
	
	public MsgAppSetBreakpointResume(byte[] data) {
		this();
		try {
			if(data != null && data.length > 0) {
				BitBuffer bb = BitBuffer.wrap(data);
				bb.position(0);
				// Only the first byte is read; an empty or null body leaves the value at 0.
				onOrOff = bb.getIntUnsigned(8);
			}
		}catch(Exception ex) {
			
		}
	}

	@Override
	public void pack() {
		BitBuffer bb = BitBuffer.allocateDynamic();
		// An unset field is still packed, as 0.
		bb.putInt(onOrOff, 8);
		cData = bb.asByteArray();
		dataLen = cData.length;
	}


	@Override
	public void ackUnpack() {
		Hashtable<Byte, String> RCM = new Hashtable<Byte, String>() {{
			put((byte)0x00, "Success.");
			put((byte)0x01, "Set Fail.");
		}};

		if (cData != null) {
			if (cData.length == 1) {
				setRtCode(cData[0]);
				if (RCM.containsKey(cData[0]))
					setRtMsg(RCM.get(cData[0]));
			}
		}
	}

	public int getOnOrOff() {
		return onOrOff;
	}

	public void setOnOrOff(int onOrOff) {
		this.onOrOff = onOrOff;
	}

}
