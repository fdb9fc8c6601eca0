package nn.pp.rc;

/** Cached tile contents for cached Tight, one per 16x16 tile. Slots (0..127) are allocated on demand. */
class TightCacheTile {
	private byte[][] slots;
	private int tileBytes;

	TightCacheTile(int slotNumbers, int tileBytes) {
		slots = new byte[Math.max(slotNumbers, 128)][];
		this.tileBytes = tileBytes;
	}

	private byte[] slot(int slot) {
		if (slots[slot] == null)
			slots[slot] = new byte[tileBytes];
		return slots[slot];
	}

	void saveDataStream(int slot, int offsetInTile, int len, byte[] src, int srcPos) {
		System.arraycopy(src, srcPos, slot(slot), offsetInTile, len);
	}

	void restoreDataStream(int slot, int offsetInTile, int len, byte[] dst, int dstPos) {
		System.arraycopy(slot(slot), offsetInTile, dst, dstPos, len);
	}
}
