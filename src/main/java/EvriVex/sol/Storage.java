package EvriVex.sol;

import java.util.Vector;

/**
 * Queue of byte arrays shared between threads; get blocks until an item is there.
 */
class Storage
{
	private Vector items = new Vector();

	synchronized byte[] get()
	{
		while (items.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {}
		}
		byte[] b = (byte[])items.elementAt(0);
		items.removeElementAt(0);
		return b;
	}
}
