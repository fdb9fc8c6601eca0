/*
 * Shows a bordered pale-yellow popup window holding a FlowText next to a component while the mouse
 * is over it. The constructor attaches the window as a mouse listener to the component and,
 * recursively, to each child, and as a container listener so children added or removed later are
 * tracked too. Entering lays the window out on first use, places it and makes it the single
 * visible tooltip through a shared static slot; leaving hides it once the pointer is outside the
 * component. dispose detaches those listeners again.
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

import javax.swing.JComponent;

public class MyToolTip
		extends
		Window implements
		MouseListener,
		ContainerListener
{
	private static final Color	lightYellow = new Color( 255, 255, 204 );
	/**
	 * Shared by all instances and guarded by currentToolTipMonitor, so showing one tooltip first
	 * hides the one shown before.
	 */
	private static MyToolTip	currentToolTip = null;
	private	static Object	currentToolTipMonitor = new Object();

	private JComponent	comp;
	private FlowText	ft;
	/**
	 * Set once checkLayout has added the text, so layout and sizing run only on the first mouse
	 * entry.
	 */
	private	boolean	layedOut;
	private boolean msjvm;
	public MyToolTip( JComponent	comp,	FlowText ft, Frame parent, boolean msjvm )	
	{
		super( parent );
		this.msjvm = msjvm;
		this.comp = comp;
		setForeground( Color.black );
		setBackground( lightYellow );
		this.ft = ft;
		ft.setOptimizeWidth(true);
		setLayout( new GridBagLayout() );
		registerComponent( comp);
	}
	public void paint( Graphics	g )
	{
		super.paint(g);
		Dimension	size = getSize();
		g.drawRect( 0, 0, size.width - 1, size.height - 1 );
	}
	public void dispose()
	{
		unregisterComponent( comp );
		super.dispose();
	}
	private void checkLayout()
	{
		if( !layedOut ) 
		{ 
			Font ttfont = new Font( "sansserif", Font.PLAIN, getFont().getSize() );
			setFont( ttfont ); 
			GridBagConstraints constraints = new GridBagConstraints();
			// Padding scales with the font: a 16-pixel line height gives 4 pixels above and below
			// and 8 on each side.
			int inset = getFontMetrics(ttfont).getHeight() / 4;
			constraints.insets = new Insets( inset, 2 * inset, inset, 2 * inset );
			constraints.fill = GridBagConstraints.BOTH;
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			((GridBagLayout)getLayout()).setConstraints( ft, constraints );
			add( ft );
			// With msjvm set, 15 extra pixels of height are added to the preferred size.
			if( msjvm )
				setSize( getPreferredSize().width, getPreferredSize().height+15 );
			else
				setSize( getPreferredSize() );
			layedOut = true;
		}
	}
	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}
	public void mouseEntered( MouseEvent e )
	{
		checkLayout();
		Point	loc = comp.getLocationOnScreen();
		Dimension	compSize = comp.getSize();
		Dimension	screenSize = getToolkit().getScreenSize();
		Dimension	mysize = getSize();
		// Puts the top left at the component's horizontal centre, 8 pixels below it; if that
		// overflows the screen bottom it goes 8 pixels above, and if it overflows the right edge
		// it moves left by its own width. E.g. component at y 740, 20 high, tooltip 30 high,
		// screen 768: 768+30 overflows, so y becomes 740-30-8 = 702.
		int x = loc.x + compSize.width / 2;
		int y = loc.y + compSize.height + 8;
		if( y + mysize.height > screenSize.height )
			y = loc.y - mysize.height - 8;
		if( x + mysize.width > screenSize.width )
			x -= mysize.width;
		setLocation( x, y );
		System.out.println( "button: "+loc.x+"/"+loc.y
					 +" buttonsize: "+compSize.width+"/"+compSize.height
					 +" screensize: "+screenSize.width+"/"+screenSize.height
					 +" getsize: "+mysize.width+"/"+mysize.height
				+" place: "+x+"/"+y);
		
		synchronized( currentToolTipMonitor ) {
			if( currentToolTip != null )
				currentToolTip.hideToolTip();
			currentToolTip = this;
			setVisible( true );
		}

	}
	public void mouseExited( MouseEvent e )
	{
		Component	source = (Component)e.getSource();
		if( source == comp )
			hideToolTip();
		else {
			// Events from a child carry child-relative coordinates; adding each ancestor's
			// location up to comp converts them, so moving between children inside comp keeps the
			// tooltip shown.
			int	x = e.getX();
			int	y = e.getY();
			while( source != comp && source != null ) {
				Point	loc = source.getLocation();
				x += loc.x;
				y += loc.y;
				source = source.getParent();
			}
			if( !comp.contains( x, y ) ) 
				hideToolTip();
		}
	}
	public void mousePressed( MouseEvent e ){}
	public void mouseReleased( MouseEvent e ){}
	public void mouseClicked( MouseEvent e )
	{
	}
	private void	registerComponent( Component c )
	{
		c.addMouseListener( this );
		if( c instanceof Container ) {
			((Container)c).addContainerListener( this );
			Component[] cs = ((Container)c).getComponents();
			if( cs != null )
				for( int i=0; i<cs.length; i++ )
					registerComponent( cs[i] );
		}
	}
	private void	unregisterComponent( Component c )
	{
		c.removeMouseListener( this );
		if( c instanceof Container ) {
			((Container)c).removeContainerListener( this );
			Component[] cs = ((Container)c).getComponents();
			if( cs != null )
				for( int i=0; i<cs.length; i++ )
					unregisterComponent( cs[i] );
		}
	}
	public void componentAdded( ContainerEvent e )
	{
		registerComponent( e.getChild() );
	}
	public void componentRemoved( ContainerEvent e )
	{
		unregisterComponent( e.getChild() );
	}
	private void	hideToolTip()
	{
		synchronized( currentToolTipMonitor ) {
			setVisible( false );
			currentToolTip = null;
		}
	}
}
