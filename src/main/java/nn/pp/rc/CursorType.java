/*
 * Pairs a name with an AWT Cursor; toString returns the name, and equality depends on the name
 * alone.
 */
package nn.pp.rc;

import java.awt.Cursor;

public class CursorType {
    public String sName;
    public Cursor cursor;

    public CursorType() {
		sName = new String();
	}
	
    public CursorType(String sName, Cursor cursor) {
		this.sName = sName;
		this.cursor = cursor;
    }

	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass())
			return false;

		CursorType cursorType = (CursorType)obj;

		// Entries with the same name but different cursors count as equal.
		if (!sName.equals(cursorType.sName))
			return false;

		return true;
	}

	public String toString() {
		return sName;
	}
}
