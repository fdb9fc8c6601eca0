package nn.pp.rc;

/** Measures milliseconds since construction or the last start(). */
class StopWatch {
	private long t0 = System.currentTimeMillis();

	void start() {
		t0 = System.currentTimeMillis();
	}

	long stop() {
		return System.currentTimeMillis() - t0;
	}
}
