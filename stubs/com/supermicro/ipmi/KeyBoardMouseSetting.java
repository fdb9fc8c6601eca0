/* Stand-in for the outside IPMI library: the device's keyboard/mouse settings, in their wire order. */
package com.supermicro.ipmi;

public class KeyBoardMouseSetting {
	/** keyboard model, release timeout enabled, release timeout (ms), USB mouse type, mouse mode, mouse scale */
	final byte[] b = new byte[6];

	public byte getKeyboardModel() { return b[0]; }
	public byte getEnableKeyboardReleaseTimeout() { return b[1]; }
	public byte getKeyboardReleaseTimeout() { return b[2]; }
	public byte getUsbMouseType() { return b[3]; }
	public byte getMouseMode() { return b[4]; }
	public byte getMouseScale() { return b[5]; }
	public void setKeyboardModel(byte v) { b[0] = v; }
	public void setEnableKeyboardReleaseTimeout(byte v) { b[1] = v; }
	public void setKeyboardReleaseTimeout(byte v) { b[2] = v; }
	public void setUsbMouseType(byte v) { b[3] = v; }
	public void setMouseMode(byte v) { b[4] = v; }
	public void setMouseScale(byte v) { b[5] = v; }
}
