/*
 * Holds one decoded event: a type, time, session id and length, plus detail records that callers
 * attach through the package-private setters. The constructor maps the raw code onto one of the
 * twelve event constants. Each setter builds the matching inner-class record, such as an input
 * event whose own type comes from a second mapping of protocol input codes. The inner classes are
 * non-static, so every record belongs to an SasEvent instance.
 */
package nn.pp.rc;

import java.util.Date;

public class SasEvent
{       
        /**
         * Event types 1 to 12; the constructor keeps a code only if it equals one of these.
         */
        static final public int ExistingSession  = 1;
        static final public int ExistingKvmSession  = 2;
        static final public int UserLoginFailure = 3;
        static final public int UserSessionOpened = 4;
        static final public int UserSessionClosed = 5;
        static final public int KvmSessionOpened = 6;
        static final public int KvmSessionClosed = 7;
        static final public int KvmExclusiveOn = 8;
        static final public int KvmExclusiveOff = 9;
        static final public int Input = 10;
        static final public int KvmSwitch = 11;
        static final public int ResetSessions = 12;

        /**
         * Input kinds 1 to 4 stored in SasInputEvent.type, where 0 means the protocol code was not
         * recognised.
         */
        static final public int InputPointer = 1;
        static final public int InputPointerRelative = 2;
        static final public int InputMouseSync = 3;
        static final public int InputKeyboard = 4;


	/**
	 * Identity mapping for the known codes 1 to 12; any other value, such as 0 or 13, becomes -1.
	 */
	private int getEventType(int shiftedCode) {
		switch (shiftedCode) {
		case ExistingSession: return ExistingSession;
		case ExistingKvmSession: return ExistingKvmSession;
		case UserLoginFailure: return UserLoginFailure;
		case UserSessionOpened: return UserSessionOpened;
		case UserSessionClosed: return UserSessionClosed;
		case KvmSessionOpened: return KvmSessionOpened;
		case KvmSessionClosed: return KvmSessionClosed;
		case KvmExclusiveOn:  return KvmExclusiveOn;
		case KvmExclusiveOff: return KvmExclusiveOff;
		case Input: return Input;
		case KvmSwitch: return KvmSwitch;
		case ResetSessions: return ResetSessions;
		}
		return -1;
	}

	public int type;
	public Date time;
	public long session;
	/**
	 * Stored as given; nothing in this class reads it.
	 */
	public int len;


	public SasInputEvent inputEvent;
	public SasExistingSession exSession;
	public SasExistingKvmSession exKvmSession;
	public SasNewSession newSession;
	public SasUserInfo userInfo;
	public SasKvmSwitchEvent kvmSwitchEvent; 

	/**
	 * Stays 0 unless setCausingKvmSession is called.
	 */
	public long causingKvmSession;

	public SasEvent(int shiftedCode, Date time, long session, int len) {
		type = getEventType(shiftedCode);
		this.time = time;
		this.session = session;
		this.len = len;
	}

	/**
	 * Each input setter replaces any earlier inputEvent, so only the last call is kept.
	 */
	void setKeyEvent(int shiftedCode, int key) {
		inputEvent = new SasInputEvent(shiftedCode, key);
	}

	void setMouseEvent(int shiftedCode, int buttonMask, int x, int y, int z) {
		inputEvent = new SasInputEvent(shiftedCode, buttonMask, x, y, z);
	}
        
        /**
         * Sync types 0, 1 and 2 are named Normal, Hard and Fast; anything else is stored as
         * Unknown.
         */
        void setMouseSyncEvent(int shiftedCode, int syncType) {
                String syncTypeString;
                switch(syncType){
                    case 0: syncTypeString = "Normal"; break;
                    case 1: syncTypeString = "Hard"; break;
                    case 2: syncTypeString = "Fast"; break;
                    default: syncTypeString = "Unknown"; break;
                }
                inputEvent = new SasInputEvent(shiftedCode, syncTypeString);
        }

        void setExistingSession(boolean self, String user, String ip, Date time) {
		exSession = new SasExistingSession(self, user, ip, time);
	}

        void setExistingKvmSession(long kvmSessionId, boolean exclusive, Date time) {
		exKvmSession = new SasExistingKvmSession(kvmSessionId, exclusive, time);
	}

	void setNewSession(String user, String ip, Date time) {
		newSession = new SasNewSession(user, ip, time);
	}

	void setUserInfo(String user, String ip) {
		userInfo = new SasUserInfo(user, ip);
	}

	void setCausingKvmSession(long cause) {
		causingKvmSession = cause;
	}

	void setKvmSwitchEvent(int channel, int unit, int port) {
		kvmSwitchEvent = new SasKvmSwitchEvent(channel, unit, port);
	}


	/**
	 * Each instance fills only its own constructor's fields: a pointer event sets the mask and
	 * coordinates, a key event the keycode, and a sync event syncType. The other fields keep Java
	 * defaults.
	 */
	public class SasInputEvent {
		public int type;
		public int buttonMask;
		public int x;
		public int y;
		public int z;
                public String syncType;
		public int keycode;

		/* maps the protocol input codes to the input types */
		int getInputType(int code) {
		
			switch (code) {
			case 5: return InputPointer;
			case 147: return InputPointerRelative;
			case 134: return InputMouseSync;
			case 4: return InputKeyboard;
			}
			return 0;
		}
		SasInputEvent(int shiftedCode, int buttonMask, int x, int y, int z) {
			type = getInputType(shiftedCode);
			this.buttonMask = buttonMask;
			this.x = x;
			this.y = y;
			this.z = z;
		}

		SasInputEvent(int shiftedCode, int keycode) {
			type = getInputType(shiftedCode);
			this.keycode = keycode;
		}
                
                SasInputEvent(int shiftedCode, String syncType) {
			type = getInputType(shiftedCode);
			this.syncType = syncType;
		}

	}
	public class SasExistingSession {
		public boolean self;
		public String user;
		public String ip;
		public Date loginTime;
		SasExistingSession(boolean self, String user, String ip, Date loginTime) {
			this.self = self;
			this.user = user; this.ip = ip; this.loginTime = loginTime;
		}
	}
	
	public class SasExistingKvmSession {
		public boolean exclusive;
		public long kvmSessionId;
		public Date loginTime;
		SasExistingKvmSession(long kvmSessionId, boolean exclusive, Date loginTime) {
			this.exclusive = exclusive;
			this.kvmSessionId = kvmSessionId;
			this.loginTime = loginTime;
		}
	}

	public class SasNewSession {
		public String user; public String ip; public Date loginTime;
		SasNewSession(String user, String ip, Date loginTime) {
			this.user = user; this.ip = ip; this.loginTime = loginTime;
		}
	}

	public class SasUserInfo {
		public String user; public String ip;
		SasUserInfo(String user, String ip) {
			this.user = user; this.ip = ip;
		}
	}

	public class SasKvmSwitchEvent {
		public int channel, unit, port;
		SasKvmSwitchEvent(int channel, int unit, int port) {
			this.channel = channel; this.unit = unit; this.port = port;
		}
	}
}
