package nn.pp.rc;

/**
 * Runs the GenericTimers on one daemon thread. Timers wait in a list sorted by expirationTime
 * (linked through nextTimer; running marks queued ones). post() is called without the queue lock.
 */
class TimerQueue implements Runnable {
	private static TimerQueue instance;
	private GenericTimer first;
	private boolean stopped;

	static synchronized TimerQueue sharedInstance() {
		if (instance == null) {
			instance = new TimerQueue();
			Thread t = new Thread(instance, "TimerQueue");
			t.setDaemon(true);
			t.start();
		}
		return instance;
	}

	// stops the thread and drops the queue; a later sharedInstance() starts a new one
	static void cleanUp() {
		TimerQueue q;
		synchronized (TimerQueue.class) {
			q = instance;
			instance = null;
		}
		if (q != null)
			q.stop();
	}

	private synchronized void stop() {
		stopped = true;
		while (first != null)
			removeTimer(first);
		notifyAll();
	}

	synchronized void addTimer(GenericTimer t, long expirationTimeMillis) {
		if (t.running)
			removeTimer(t);
		t.expirationTime = expirationTimeMillis;
		GenericTimer prev = null, cur = first;
		while (cur != null && cur.expirationTime <= expirationTimeMillis) {
			prev = cur;
			cur = cur.nextTimer;
		}
		t.nextTimer = cur;
		if (prev == null)
			first = t;
		else
			prev.nextTimer = t;
		t.running = true;
		notifyAll();
	}

	synchronized void removeTimer(GenericTimer t) {
		if (!t.running)
			return;
		GenericTimer prev = null, cur = first;
		while (cur != null && cur != t) {
			prev = cur;
			cur = cur.nextTimer;
		}
		if (cur != null) {
			if (prev == null)
				first = t.nextTimer;
			else
				prev.nextTimer = t.nextTimer;
		}
		t.nextTimer = null;
		t.running = false;
		notifyAll();
	}

	synchronized boolean containsTimer(GenericTimer t) {
		return t.running;
	}

	public void run() {
		while (true) {
			GenericTimer t;
			synchronized (this) {
				if (stopped)
					return;
				long wait = first == null ? 0 : first.expirationTime - System.currentTimeMillis();
				if (first == null || wait > 0) {
					try {
						wait(wait);
					} catch (InterruptedException e) {
					}
					continue;
				}
				t = first;
				removeTimer(t);
			}
			try {
				t.post();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			synchronized (this) {
				// not if stopped or restarted meanwhile
				if (t.repeats && !t.running && !stopped)
					addTimer(t, System.currentTimeMillis() + t.delay);
			}
		}
	}
}
