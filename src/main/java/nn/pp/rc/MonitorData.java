package nn.pp.rc;

/** Bytes received since the last poll. */
public class MonitorData {
	public int countC;

	public MonitorData(int countC) {
		this.countC = countC;
	}
}
