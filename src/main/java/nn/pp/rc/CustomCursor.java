package nn.pp.rc;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * CustomCursor
 *
 * Holds the system cursors and the custom cursors listed in
 * nn/pp/rc/cursors.txt, keyed by name.
 */
public class CustomCursor
{

    String pixelLabel = T.__("Pixel");

    String transparentLabel = T.__("Transparent");

    String bigLabel = T.__("Big");

    String defaultLabel = T.__("Default");

    String crosshairLabel = T.__("Crosshair");


    private CursorType currentCursor;


    private int systemCursors;


    private Vector cursors;


    private Hashtable cursorHash;


    private Dimension cursorSize;


    private Integer dMaxColors;


    private boolean bSupportsCustom;


    /**
     * Constructor for CustomCursor
     *
     * @param cursorName  name of the initial cursor
     */
    public CustomCursor(String cursorName)
    {
        // Create our structure to hold cursors
        cursorHash = new Hashtable();

        dMaxColors = new Integer(0);
        
        // Add system cursors
        fillSystemCursors();
        
        // Add custom cursors if 1.2 or higher
        if (JVMVersionInfo.getJVMVersionInfo().isJava12())
        {
            fillCustomCursors();
        }

        // Set the initial value
        currentCursor = getCursor(cursorName);
        
	// Make sure this is a valid cursor name
	if (currentCursor == null)
	    currentCursor = getCursor("Default");
        
    }


    /**
     * Returns all known cursors.
     *
     * @return   The cursors value
     */
    public Object[] getCursors()
    {
        
        cursors = new Vector();
                        
        // Add it to the list
        Enumeration cursorList = cursorHash.elements();
        
        while (cursorList.hasMoreElements())
        {
            cursors.addElement(cursorList.nextElement());
        }
        
        return toArray(cursors);
    }


    /**
     * Gets the cursor attribute of the CustomCursor object
     *
     * @param cursorName  name of the cursor
     * @return            The cursor value
     */
    public CursorType getCursor(String cursorName)
    {
        if (cursorName == null)
	    return null;
        
        return (CursorType) cursorHash.get(cursorName);
    }


    /**
     * Gets the currentCursor attribute of the CustomCursor object
     *
     * @return   The currentCursor value
     */
    public CursorType getCurrentCursor()
    {
        return currentCursor;
    }


    /**
     * Sets the currentCursor attribute of the CustomCursor object
     *
     * @param currentCursor  The new currentCursor value
     */
    public void setCurrentCursor(CursorType currentCursor)
    {
        this.currentCursor = currentCursor;
    }


    private void fillSystemCursors()
    {
        // Create a system cursor
        Cursor tmpCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        CursorType tmpCursorType = new CursorType("Default",tmpCursor);
        tmpCursorType.cursor = tmpCursor;
        
        // Add it to the list
        cursorHash.put(T.N_("Default"), tmpCursorType);

	// Now Crosshair
        Cursor crosshair = new Cursor(Cursor.CROSSHAIR_CURSOR);
	CursorType crosshairType = new CursorType("Crosshair", crosshair);
        crosshairType.cursor = crosshair;
        cursorHash.put(T.N_("Crosshair"), crosshairType);
    }


    private void fillCustomCursors()
    {

        Object tmpCursor = null;
        
        BufferedReader reader = null;
        
        Method methodMaxColor = null;
       
        // Get the current toolkit
        Toolkit tk = Toolkit.getDefaultToolkit();
    
        // look up getMaximumCursorColors of the toolkit via reflection
        try
        {
            methodMaxColor = Class.forName("java.awt.Toolkit").getMethod("getMaximumCursorColors", null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            // Now get the maximum number of cursor colors
            dMaxColors = (Integer) methodMaxColor.invoke(tk, null);  

            // If is 0, return
            if (dMaxColors.intValue() == 0)
                return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        Class[] aParams = new Class[3];
        Object[] aFields = new Object[3];
        
        aParams[0] = Image.class;
        aParams[1] = Point.class;
        aParams[2] = String.class;
        
        Method methodCursor = null;
        
        try
        {
            methodCursor = Class.forName("java.awt.Toolkit").getMethod("createCustomCursor", aParams);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        try
        {
            // Get the resource as stream
            InputStream cursorInput = getClass().getClassLoader().getResourceAsStream("nn/pp/rc/cursors.txt");
            
            // Get the stream reader
            reader = new BufferedReader(new InputStreamReader(cursorInput));
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return;
        }
        
        
        try
        {
           
            String sLine = null;
            
            // Read each line
            while((sLine = reader.readLine()) != null)
            {
            
	        // Tokenizer
	        StringTokenizer st = new StringTokenizer(sLine," ");
    
	        if (st.countTokens() != 4)
		    // Continue
		    continue;
    
	        // Name of cursor
	        String name = st.nextToken();
    
	        // File
	        String sFile = st.nextToken();
    
	        // Image Hotspot x,y
	        Integer dX = new Integer(st.nextToken());
	        Integer dY = new Integer(st.nextToken());
    
	        aFields[0] = tk.getImage(getClass().getClassLoader().getResource("nn/pp/rc/" + sFile));
	        aFields[1] = new Point(dX.intValue(),dY.intValue());
                aFields[2] = name;

                // Create it
                tmpCursor = methodCursor.invoke(tk, aFields);
                CursorType tmpCursorType = new CursorType(name,(Cursor)tmpCursor);
                tmpCursorType.cursor = (Cursor)tmpCursor;
                                
	        // Add it to the list
	        cursorHash.put(name, tmpCursorType);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
                return;
        }
        finally
        {
            try { reader.close(); } catch (Exception e) {}
        }
    }
    

    /**
     * Copies the elements of a Vector into an array.
     *
     * @param vec           A Vector
     * @return   the elements of vec
     */
    private Object[] toArray(Vector vec)
    {
	Object[] aObj = new Object[vec.size()];
	
	for (int index = 0 ; index < vec.size() ; index++)
	{
	    aObj[index] = vec.elementAt(index);
	}
	
	return aObj;
    }


    /**
     * Swaps two elements of a Vector.
     *
     * @param v  the Vector
     * @param a  index of the first element
     * @param b  index of the second element
     */
    private static void swap(Vector v, int a, int b)
    {
	Object temp;

	temp = v.elementAt(a);
	v.setElementAt(v.elementAt(b), a);
	v.setElementAt(temp, b);
    }
}
