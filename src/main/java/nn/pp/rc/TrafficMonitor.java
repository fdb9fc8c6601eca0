/*
 * Puts traffic rates into the console panel's title on each action of a timer built with this
 * monitor as its listener. setStreams stores the input and output monitoring streams and starts
 * the timer, so updates begin only after it is called. Each update reads and clears the stream
 * counters, and the frame counter when FPS display is on.
 */
package nn.pp.rc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

public class TrafficMonitor implements ActionListener {
	MonitoringStream in;
	MonitoringStream out;
	ServerConsolePanelBase panel;
	GenericTimer timer;
	boolean showFPS = false;
	int fpsCount = 0;
	
	TrafficMonitor(ServerConsolePanelBase panel) {
		this.panel = panel;
		timer = new GenericTimer(1000, this);
	}
	
	public void setStreams(MonitoringStream in, MonitoringStream out) {
		this.in = in;
		this.out = out;
		timer.start();
	}
	
	public void enableFPS(boolean enable) {
		this.showFPS = enable;
	}
	
	public void increaseFPSCount() {
		// Increment and read-and-clear lock the same object, so no frame counted between the read
		// and the reset is lost.
		synchronized(this) {
			fpsCount++;
		}
	}
	
	private int getAndClearFPS() {
		int count;
		synchronized(this) {
			count = fpsCount;
			fpsCount = 0;
		}
		return count;
	}
	
	public void actionPerformed(ActionEvent e) {
		updateInfo();
	}
	
	private void updateInfo() {
		String title = "";
		// Both counters are cleared as they are read, so each title shows only the traffic since
		// the last update.
		MonitorData monitorData = in.getAndClearIn();
		int count2 = out.getAndClearOut();
		if ( showFPS ) {
			title += 
				" " + 
				T.__("Fps:") + 
				" " + 
				getAndClearFPS();
		}
		title += MessageFormat.format(
				" "+ T.__("In: {0} Out: {1}"),
				new Object[] {
						buildPart(monitorData.countC),
						buildPart(count2)
						});

		panel.setTitle(title);
	}
	
	private String buildPart(int bytes) {
		String title = "";
		// Whole kilobytes only above 1024: 1536 shows as "1 KB/s", while exactly 1024 stays "1024
		// B/s".
		if ( bytes > 1024 ) {
			title += Integer.toString(bytes / 1024) + " " + T.__("KB/s");
		}
		else {
			title += Integer.toString(bytes) + " " + T.__("B/s");
		}
		return title;
	}
}
