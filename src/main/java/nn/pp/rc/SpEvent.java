package nn.pp.rc;

import java.util.Date;

/** Event for the replay player: session times, a replay timestamp, or a player command. */
public class SpEvent {
	public static final int SESSION_TIMES = 0, TIMESTAMP = 1, COMMAND = 2;
	// player commands
	public static final int PLAY = 0, PAUSE = 1, STOP = 2;

	public int type = TIMESTAMP;
	public int command = -1;
	public Date start, end, replayTime;
	public boolean played = false;

	public SpEvent() {
	}

	public SpEvent(int command) {
		type = COMMAND;
		this.command = command;
	}

	public void setSessionTimes(Date start, Date end) {
		type = SESSION_TIMES;
		this.start = start;
		this.end = end;
	}

	// the panel has taken the session times; the event is handed over again as "played"
	public void played() {
		played = true;
	}

	public void setReplayTime(Date t) {
		type = TIMESTAMP;
		replayTime = t;
	}
}
