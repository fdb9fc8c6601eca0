package EvriVex;

/**
 * Host application state of the embeddable KVMPanel: the OEM branding flags the host sets (all off
 * by default; setOEMLogo takes the first one set, in the order declared) and the memory check.
 */
class EvriVex_2
{
	private static final EvriVex_2 instance = new EvriVex_2();

	boolean pogo, seanix, transtec, boxx, inspur, clearCube, lenovo, nec, bull,
		acer, gateway, cray, zte, depo, itautec, meru, evoc;

	static EvriVex_2 getInstance()
	{
		return instance;
	}

	/** Heap the JVM can still obtain: maxMemory minus the part of the current heap in use. */
	static long availableMemory()
	{
		Runtime rt = Runtime.getRuntime();
		return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
	}
}
