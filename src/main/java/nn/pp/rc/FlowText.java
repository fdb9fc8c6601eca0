package nn.pp.rc;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

/**
 * Word-wrapping text. Tokens are words (Strings), T_NEWLINE (line break) and T_HRULE (horizontal
 * rule); words are laid out hs pixels apart and wrapped at the component's width.
 */
public class FlowText extends Canvas
{
	protected static final Object T_NEWLINE = new Object();
	protected static final Object T_HRULE = new Object();

	protected Vector tokens = new Vector();
	protected boolean layoutDirty = true;

	private int hs;
	private boolean optimizeWidth;
	private Dimension prefSize;

	public FlowText()
	{
		this(5);
	}

	public FlowText(int hs)
	{
		this.hs = hs;
	}

	/** Adds the word, if any, as a token and empties the buffer. */
	protected void maybeAddToken(StringBuffer word)
	{
		if (word.length() > 0) {
			tokens.addElement(word.toString());
			word.setLength(0);
		}
	}

	/** With b set, multi-word text prefers a compact width instead of one long line. */
	public void setOptimizeWidth(boolean b)
	{
		optimizeWidth = b;
		layoutDirty = true;
	}

	private FontMetrics metrics()
	{
		Font f = getFont();
		return getFontMetrics(f != null ? f : new Font("Dialog", Font.PLAIN, 12));
	}

	/**
	 * Breaks the tokens into lines no wider than w (a single long word may exceed it). Each line
	 * is a Vector of words, or T_HRULE.
	 */
	private Vector flow(FontMetrics fm, int w)
	{
		Vector out = new Vector(), line = new Vector();
		Object[] ts = tokens.toArray();	// one atomic copy: setText may run on another thread
		int x = 0;
		for (int i = 0; i < ts.length; i++) {
			Object t = ts[i];
			if (t == T_NEWLINE || t == T_HRULE) {
				if (t == T_NEWLINE || line.size() > 0)
					out.addElement(line);
				if (t == T_HRULE)
					out.addElement(T_HRULE);
				line = new Vector();
				x = 0;
				continue;
			}
			int tw = fm.stringWidth((String)t);
			if (x > 0 && x + hs + tw > w) {
				out.addElement(line);
				line = new Vector();
				x = 0;
			}
			x += (x > 0 ? hs : 0) + tw;
			line.addElement(t);
		}
		if (line.size() > 0)
			out.addElement(line);
		return out;
	}

	private int lineWidth(FontMetrics fm, Object line)
	{
		if (line == T_HRULE)
			return 0;
		Vector v = (Vector)line;
		int w = 0;
		for (int i = 0; i < v.size(); i++)
			w += (i > 0 ? hs : 0) + fm.stringWidth((String)v.elementAt(i));
		return w;
	}

	private int height(FontMetrics fm, Vector ls)
	{
		int h = 0;
		for (int i = 0; i < ls.size(); i++)
			h += ls.elementAt(i) == T_HRULE ? fm.getHeight() / 2 : fm.getHeight();
		return h;
	}

	public Dimension getPreferredSize()
	{
		if (layoutDirty || prefSize == null) {
			FontMetrics fm = metrics();
			Vector ls = flow(fm, Integer.MAX_VALUE);
			int w = 0, longest = 0;
			for (int i = 0; i < ls.size(); i++)
				w = Math.max(w, lineWidth(fm, ls.elementAt(i)));
			Object[] ts = tokens.toArray();
			for (int i = 0; i < ts.length; i++)
				if (ts[i] instanceof String)
					longest = Math.max(longest, fm.stringWidth((String)ts[i]));
			if (optimizeWidth) {
				// Lines of at most about 40 characters, then the narrowest width that still
				// needs no more lines than that.
				int hi = Math.max(longest, Math.min(w, 40 * fm.charWidth('n')));
				int n = flow(fm, hi).size(), lo = longest;
				while (lo < hi) {
					int mid = (lo + hi) / 2;
					if (flow(fm, mid).size() <= n)
						hi = mid;
					else
						lo = mid + 1;
				}
				w = hi;
			}
			prefSize = new Dimension(w, height(fm, flow(fm, w)));
			layoutDirty = false;
		}
		return new Dimension(prefSize);
	}

	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	public void paint(Graphics g)
	{
		FontMetrics fm = metrics();
		int w = getSize().width;
		Vector lines = flow(fm, w);
		g.setFont(fm.getFont());
		g.setColor(getForeground());
		int y = 0;
		for (int i = 0; i < lines.size(); i++) {
			Object l = lines.elementAt(i);
			if (l == T_HRULE) {
				int h = fm.getHeight() / 2;
				g.drawLine(0, y + h / 2, w - 1, y + h / 2);
				y += h;
				continue;
			}
			Vector v = (Vector)l;
			int x = 0;
			for (int j = 0; j < v.size(); j++) {
				String s = (String)v.elementAt(j);
				g.drawString(s, x, y + fm.getAscent());
				x += fm.stringWidth(s) + hs;
			}
			y += fm.getHeight();
		}
	}
}
