/*
 * Shows a pop-up text window next to a component while the mouse is over that component or any of
 * its descendants. The tip adds itself as mouse listener on the whole component tree, and as
 * container listener so children added or removed later are tracked too; dispose removes it from
 * the tree again. Its layout is built on the first mouse entry, and a shared static reference
 * guarded by a monitor makes a newly shown tip hide the one shown before.
 */
package nn.pp.rc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class ToolTip extends Window implements MouseListener, ContainerListener
{
    private final static Color lightYellow = new Color(255, 255, 204);
    
    public ToolTip(Component comp, FlowText ft, Frame parent, boolean msjvm)
    {
        super(parent);
        this.msjvm = msjvm;
        this.comp = comp;
        this.setForeground(Color.black);
        this.setBackground(lightYellow);
        this.ft = ft;
        
        // Layout is not built here; checkLayout does it on the first hover.
        ft.setOptimizeWidth(true);
        
        setLayout(new GridBagLayout());
        
        registerComponent(comp);
    }
    
    public void paint(Graphics g)
    {
        super.paint(g);
        
        Dimension d = getSize();
        
        // drawRect covers width+1 by height+1 pixels, so the size minus one keeps the border
        // inside the window.
        g.drawRect(0,0,d.width-1,d.height-1);
    }
    
    public void dispose()
    {
        unregisterComponent(comp);
        
        super.dispose();
    }
    
    private void checkLayout()
    {
        if (!layedOut)
        {
            Font f = new Font("sansserif", Font.PLAIN, getFont().getSize() );
            setFont( f );
            
            GridBagConstraints c = new GridBagConstraints();
            // The insets come from the font height: a height of 16 gives 4 above and below and 8
            // left and right.
            int topBot = getFontMetrics(f).getHeight()/4;
            int leftRight = topBot*2;
            
            c.insets = new Insets(topBot, leftRight, topBot, leftRight );
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            c.weighty = 1;
            
            ((GridBagLayout)getLayout()).setConstraints(ft, c);
            
            add(ft);
            
            // With msjvm set, the window is made 15 pixels taller than its preferred height.
            if(msjvm) {
                setSize(getPreferredSize().width, getPreferredSize().height + 15);
            } else {
                setSize(getPreferredSize());
            }
            
            // Set after the text is added so later entries do not add it a second time.
            layedOut = true;
        }

    }
    
    public Dimension getMinimumSize()
    {
        // Returning the preferred size stops a layout from shrinking the tip below its text.
        return getPreferredSize();
    }
    
    public void mouseEntered(MouseEvent e)
    {
        checkLayout();
        
        Point p = comp.getLocationOnScreen();
        Dimension s = comp.getSize();
        Dimension screen = getToolkit().getScreenSize();
        Dimension tip = getSize();
        
        // The tip starts at the component's horizontal centre, 8 pixels below it. For example, a
        // 80x20 component at (100,720) with a 120x40 tip on a 1024x768 screen gives y=748; 748+40
        // is past 768, so y becomes 720-40-8=672, while x=140 stays because 140+120 fits.
        int x = p.x + s.width/2;
        int y = p.y + s.height+8;
        
        if (y+tip.height > screen.height)
            y = p.y - tip.height - 8;
        if (x+tip.width > screen.width)
            x -= tip.width;   
        
        setLocation(x, y);

        System.out.println(
                "button: " + p.x + "/" + p.y + " " +
                "buttonsize: " + s.width + "/" + s.height + " " +
                "screensize: " + screen.width + "/" + screen.height + " " +
                "getsize: " + tip.width + "/" + tip.height + " " +
                "place: " + x + "/" + y);        

        // Under the monitor, the shared reference is switched and the new tip is shown as one
        // step, so the old tip is hidden before this one appears.
        synchronized(currentToolTipMonitor)
        {
            if (currentToolTip != null)
                currentToolTip.hideToolTip();
            currentToolTip = this;
            setVisible(true);
        }
    }
    
    public void mouseExited(MouseEvent e)
    {
        Component c = (Component)e.getSource();
        
        // Exit events also come from descendants. Moving from a child into the rest of the
        // component must not hide the tip, so the exit point is converted to the component's
        // coordinates.
        if (c == comp)
            hideToolTip();
        else
        {
            // transform the mouse location from the current component to
            // the tooltip button.
            int x = e.getX();
            int y = e.getY();
            // Adding each ancestor's location up to comp converts the child-relative point into
            // comp's coordinates.
            while(c != null && c != comp)
            {
                Point l = c.getLocation();
                x += l.x;
                y += l.y;
                c = c.getParent();
            }
            if(!comp.contains(x,y))
                hideToolTip();
        }
    }
    
    /**
     * Recursion covers nested containers, and adding the container listener keeps later children
     * covered through componentAdded.
     */
    private void registerComponent(Component c)
    {
        c.addMouseListener(this);
        if (c instanceof Container)
        {
            ((Container)c).addContainerListener(this);
            Component children[] = ((Container)c).getComponents();
            if (children != null)
                for (int i=0; i<children.length; i++)
                    registerComponent(children[i]);
        }
    }
    
    /**
     * Reverses registerComponent across the same tree, so the tip gets no more events after
     * dispose.
     */
    private void unregisterComponent(Component c)
    {
        c.removeMouseListener(this);
        if (c instanceof Container)
        {
            ((Container)c).removeContainerListener(this);
            Component children[] = ((Container)c).getComponents();
            if (children != null)
                for (int i=0; i<children.length; i++)
                    unregisterComponent(children[i]);
        }
    }
    
    public void componentAdded(ContainerEvent ce)
    {
        registerComponent(ce.getChild());
    }
    
    public void componentRemoved(ContainerEvent ce)
    {
        unregisterComponent(ce.getChild());
    }
    
    public void mouseClicked(MouseEvent e) {}
    
    public void mousePressed(MouseEvent e) {}
    
    public void mouseReleased(MouseEvent e) {}
    
    private void hideToolTip()
    {
        synchronized(currentToolTipMonitor)
        {
            // Clearing the shared reference under the same monitor that mouseEntered uses keeps
            // the two from mixing.
            setVisible(false);
            currentToolTip = null;
        }
    }
    
    private Component comp;
    private boolean layedOut;
    private FlowText ft;
    private boolean msjvm;
    
    private static ToolTip currentToolTip;
    private static Object currentToolTipMonitor = new Object();
}
