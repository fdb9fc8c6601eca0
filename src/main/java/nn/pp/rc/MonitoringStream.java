package nn.pp.rc;

/** A stream that counts its traffic for the TrafficMonitor. */
public interface MonitoringStream {
	MonitorData getAndClearIn();
	int getAndClearOut();
}
