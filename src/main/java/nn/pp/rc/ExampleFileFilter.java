/*
 * Filters a Swing file chooser: directories always pass, and files pass when the text after their
 * last dot matches an added extension, ignoring case.
 */
package nn.pp.rc;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter: directories and files with one of the added extensions.
 */
class ExampleFileFilter extends FileFilter
{
	private Vector exts = new Vector();
	private String description;

	ExampleFileFilter() {}

	void addExtension(String ext)
	{
		exts.addElement(ext.toLowerCase());
	}

	void setDescription(String description)
	{
		this.description = description;
	}

	public boolean accept(File f)
	{
		if (f.isDirectory())
			return true;
		String n = f.getName();
		int dot = n.lastIndexOf('.');
		// dot > 0 rejects names starting with their only dot, so ".iso" fails while "a.ISO" passes
		// as "iso".
		return dot > 0 && exts.contains(n.substring(dot + 1).toLowerCase());
	}

	public String getDescription()
	{
		StringBuffer sb = new StringBuffer(description == null ? "" : description);
		sb.append(" (");
		// With "Images" and extensions iso and img, this gives "Images (.iso, .img)".
		for (int i = 0; i < exts.size(); i++)
			sb.append(i > 0 ? ", ." : ".").append(exts.elementAt(i));
		return sb.append(")").toString();
	}
}
