package nn.pp.rc;

/** Counting semaphore: get() may be taken on one thread and post() on another. */
class Semaphore {
	private final java.util.concurrent.Semaphore sem;

	Semaphore(int permits) {
		sem = new java.util.concurrent.Semaphore(permits);
	}

	void get() {
		sem.acquireUninterruptibly();
	}

	void post() {
		sem.release();
	}
}
