package nn.pp.rc;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Label;

/**
 * Label with methods to support fixed minimum size. This is to avoid 
 * use of Insets. Requires an instance string, used to determine 
 * minimum size.
 * 
 */
public class FixedLabel
  extends Label
{

  private Dimension mydim = null;

  private String mystring;

  private boolean shrink;


  /**
   * @param minString  string whose width gives the minimum width
   * @param lname      label text
   * @param doShrink   reduce the minimum height by 4 pixels
   */
  public FixedLabel (String minString,
		     String lname,
		     boolean doShrink)
  {
    super (lname);
    mystring = minString;
    shrink = doShrink;
  }


  /**
   * @param minString  string whose width gives the minimum width
   * @param doShrink   reduce the minimum height by 4 pixels
   */
  public FixedLabel (String minString, boolean doShrink)
  {
    this (minString, "", doShrink);
  }


  /**
   * @param minString  java.lang.String
   * @param lname      java.lang.String
   */
  public FixedLabel (String minString, String lname)
  {
    this (minString, lname, false);
  }


  /**
   * @param minString  java.lang.String
   */
  public FixedLabel (String minString)
  {
    this (minString, "", false);
  }


  public Dimension getMinimumSize ()
  {
    if (mydim == null)
      {
        FontMetrics fm = getFontMetrics (getFont ());

        // get the minimum width from fm.stringWidth of the instance string.
        // get the minimum height from superclass.
        // if shrinking, reduce it by 4 pixels.

        mydim = new Dimension (fm.stringWidth (mystring),
			       super.getMinimumSize ().height -
			       ((shrink) ? 4 : 0));
      }
    return mydim;
  }


  public Dimension getPreferredSize ()
  {
    return getMinimumSize ();
  }
}
