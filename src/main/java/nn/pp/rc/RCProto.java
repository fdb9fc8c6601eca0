package nn.pp.rc;

import java.io.IOException;

/** Remote console protocol as seen by the handlers and mouse handlers. */
public interface RCProto {
	boolean connected();
	void close();
	void setMonitorMode(boolean on);
	void writePointerEvent(boolean relative, int x, int y, int wheel, int buttonMask) throws IOException;
	void writeKeyboardEvent(byte keyCode) throws IOException;
	void writeMouseSyncEvent(byte type) throws IOException;
}
