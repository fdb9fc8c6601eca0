package nn.pp.rcsoftkbd;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

import nn.pp.rckbd.KeyDef;

/**
 * One key of the soft keyboard: its layout entry, label, pixel area and state (normal, mouse over,
 * pressed), which sets its colour.
 */
class Key {
	private static final Color NORMAL = new Color(220, 220, 220);
	private static final Color OVER = new Color(240, 240, 190);
	private static final Color CLICKED = new Color(150, 160, 200);

	KeyDef keydef;
	MapDef mapdef;
	Point pos;
	Dimension size;
	Color backgroundcolor = NORMAL;
	Short shortnumber;

	private SoftKbdImpl parent;
	private boolean over = false;
	private boolean clicked = false;

	Key(SoftKbdImpl parent, KeyDef def, MapDef map, Dimension size, Point pos) {
		this.parent = parent;
		this.keydef = def;
		this.mapdef = map;
		this.size = size;
		this.pos = pos;
		this.shortnumber = new Short(def.keynr);
	}

	boolean contains(Point p) {
		return p.x >= pos.x && p.y >= pos.y
			&& p.x < pos.x + size.width && p.y < pos.y + size.height;
	}

	boolean isOver() {
		return over;
	}

	/**
	 * A change queues the key for the parent's next paint.
	 */
	void setOver(boolean b) {
		if (over == b) return;
		over = b;
		changed();
	}

	boolean isClicked() {
		return clicked;
	}

	void setClicked(boolean b) {
		if (clicked == b) return;
		clicked = b;
		changed();
	}

	void changeMapDef(MapDef m) {
		mapdef = m;
	}

	private void changed() {
		backgroundcolor = clicked ? CLICKED : over ? OVER : NORMAL;
		parent.repaint(this);
	}
}
