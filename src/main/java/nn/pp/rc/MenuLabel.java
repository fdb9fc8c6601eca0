/*
 * AWT label that acts as a menu button: pressing it opens a PopupMenu just below, it draws a
 * raised border while the pointer is over it, and choosing any menu entry clears that border. It
 * takes the menu's title as its text, and one shared MenuListener is attached to every item,
 * descending into submenus.
 */
package nn.pp.rc;

import java.awt.CheckboxMenuItem;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class MenuLabel extends Label implements MouseListener,MouseMotionListener
{
  /**
   * True while the pointer is over the label; paint draws the border only then.
   */
  private       boolean   over  = false;
  private       PopupMenu menu;

  public MenuLabel (PopupMenu menu)
  {
    // The menu's label becomes this label's text and is then cleared from the menu (to "": the
    // X11 popup of current JVMs fails on a null label).
    super (menu.getLabel(), Label.CENTER);
    menu.setLabel("");
    this.menu = menu;
    registerActionListener(this.menu, new MenuListener());
    // The popup is added to this label because PopupMenu.show needs its parent to contain the
    // component it is shown on.
    add (this.menu);
    setBackground (SystemColor.control);
    addMouseListener (this);
    addMouseMotionListener (this);
  }

  private void registerActionListener (Menu menu, MenuListener listener)
  {
    // Recurses into submenus, so nested entries also reset the hover state.
    for (int i=0; i<menu.getItemCount(); i++)
    {
      MenuItem item = menu.getItem(i);
      // Checkbox items report toggles as item events rather than action events, so they get the
      // item listener instead.
      if (item instanceof Menu)
        registerActionListener ((Menu) item, listener);
      else
        if (item instanceof CheckboxMenuItem)
          ((CheckboxMenuItem) item).addItemListener (listener);
        else
          item.addActionListener (listener);
    }
  }

  @Override
  public void paint (Graphics graphics)
  {
    super.paint (graphics);
    if (over)
    {
      // Highlight on top and left with shadow on bottom and right gives a raised look.
      int rightX  = getSize().width  - 1;
      int bottomY = getSize().height - 1;
      graphics.setColor (SystemColor.controlHighlight);
      graphics.drawLine (0, 0, rightX, 0);
      graphics.drawLine (0, 0, 0, bottomY);
      graphics.setColor (SystemColor.controlShadow);
      graphics.drawLine (0, bottomY, rightX, bottomY);
      graphics.drawLine (rightX, 0, rightX, bottomY);
    }
  }

  @Override
  public void update (Graphics graphics)
  {
    // Rather than clearing the whole area as the default update does, only the one-pixel edge is
    // painted in the control colour, which erases an old border before paint runs.
    graphics.setColor (SystemColor.control);
    graphics.drawRect (0, 0, getSize().width-1, getSize().height-1);
    paint (graphics);
  }

  @Override
  public void mouseEntered (MouseEvent event)
  {
    over = true;
    repaint();
  }

  @Override
  public void mouseExited (MouseEvent event)
  {
    over = false;
    repaint();
  }

  @Override
  public void mousePressed (MouseEvent event)
  {
    Label source = (Label) event.getSource();
    // The source is always this label, the only component this listener is registered on; a y
    // equal to the height opens the menu just below it.
    menu.show (source, 0, source.getSize().height);
  }

  @Override
  public void mouseReleased (MouseEvent event)
  {
  }

  @Override
  public void mouseClicked (MouseEvent event)
  {
  }

  @Override
  public void mouseDragged (MouseEvent event)
  {
  }

  @Override
  public void mouseMoved (MouseEvent event)
  {
  }

  /**
   * Shared by every menu item; after any choice it clears the hover border.
   */
  class MenuListener implements ActionListener, ItemListener
  {
    @Override
    public void actionPerformed (ActionEvent event)
    {
      over = false;
      repaint();
    }

    @Override
    public void itemStateChanged (ItemEvent event)
    {
      over = false;
      repaint();
    }
  }
}
