/*
 * Renders AWT components into RGB BufferedImages and saves them as PNG or JPEG through ImageIO,
 * with hex dump helpers for checking pixel values. The capture methods paint into a new image
 * sized to the component. writeimage and write choose the format from the file suffix, forcing png
 * otherwise, and return the file actually written.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

/**
 * This class writes images from Java Components.
 */
public class ComponentWriter {
    public static final char[] hex="0123456789ABCDEF".toCharArray();
    public static BufferedImage captureScreenByRCCanvasPanel(RCCanvasPanel comp)
    {
        // Size comes from comp.mysize and painting from comp.rdr with false, not from the
        // component's own paint.
        int width=comp.mysize.width;
        int height=comp.mysize.height;

        BufferedImage bi=null;
        bi=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
        Graphics2D g=bi.createGraphics();
        comp.rdr.paint(g, false, comp.mysize);
        g.dispose();
        return bi;
    }

    public static void testRead(BufferedImage bi) {
        System.out.println("testRead");
        // Samples the column at x 200 for rows 0 to 199, so the image must be at least 201 wide
        // and 200 high or getRGB throws.
        for(int i=0;i<200;i++)
        {
            int rgb=bi.getRGB(200,i);
            byte buf[]=new byte[4];
            intTo4Bytes(buf,0,rgb);
            System.out.println(bytesToHex(buf)+",");
        }
    }
    /**
     * Least significant byte first: 0x11223344 fills t[o] to t[o+3] with 44 33 22 11, so four
     * slots from o are needed.
     */
    public static void intTo4Bytes(byte[] t, int o,int v) {
        t[o+0] = (byte) (v      );
        t[o+1] = (byte) (v >>  8 );
        t[o+2] = (byte) (v >> 16 );
        t[o+3] = (byte) (v >> 24 );
    }
    /**
     * Three characters per byte, two hex digits and a space, so {0x0A, 0xFF} gives "0A FF " with a
     * trailing space.
     */
    public static String bytesToHex(byte b[]) {
        char[] buf=new char[b.length*3];
        int j=0;
        for(int i=0;i<b.length;i++)
        {
            buf[j++]=hex[(b[i]&0xf0)>>4];
            buf[j++]=hex[(b[i]&0x0f)>>0];
            buf[j++]=(' ');
        }
        return new String(buf);
    }

    public static BufferedImage captureScreen(Component comp)
    {
        int width=comp.getWidth();
        int height=comp.getHeight();
        BufferedImage bi=null;
        // A zero width or height, as in a component not yet laid out, makes this constructor throw
        // IllegalArgumentException.
        bi=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
        Graphics2D g=bi.createGraphics();
        comp.paint(g);
        g.dispose();
        return bi;
    }

    public static File writeimage(BufferedImage bi,File file)
        throws IOException {
        String suf=null;
        try {
          // No dot gives png with ".png" appended; a suffix other than jpg or png, in any case,
          // also gets ".png" added. So "shot.bmp" becomes "shot.bmp.png" while "shot.JPG" is kept.
          suf=getSuffix(file);
        } catch (IOException ioe)
        {
          suf="png";
          file=new File(file.getAbsolutePath()+'.'+suf);
        }

        if(!(suf.equalsIgnoreCase("jpg")||suf.equalsIgnoreCase("png")))
        {
          suf="png";
          file=new File(file.getAbsolutePath()+'.'+suf);
        }

        // ImageIO returns false when no writer takes the format, and that is turned into an
        // IOException naming the file.
        boolean written=ImageIO.write(bi,suf,file);
        if (!written) {
            throw new IOException("No writer for "+file);
        }
        return file;
    }

    /**
     * Write a Component to a File as a JPG or PNG image.
     * If the file has no suffix, or one other than jpg or png,
     * the suffix png will be added to the file.
     */
    public static File write(Component comp, File file) throws IOException {
    // Same steps as captureScreen followed by writeimage, done inline.
    int width=comp.getWidth();
    int height=comp.getHeight();
    BufferedImage bi=null;

    bi=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);

    Graphics2D g=bi.createGraphics();
    comp.paint(g);
    g.dispose();
    String suf=null;
    try {
      suf=getSuffix(file);
    } catch (IOException ioe)
    {
      suf="png";
      file=new File(file.getAbsolutePath()+'.'+suf);
    }

    if(!(suf.equalsIgnoreCase("jpg")||suf.equalsIgnoreCase("png")))
    {
      suf="png";
      file=new File(file.getAbsolutePath()+'.'+suf);
    }

    boolean written=ImageIO.write(bi,suf,file);
    if (!written) {
        throw new IOException("No writer for "+file);
    }
    return file;
    }

    public static String getSuffix(File file) throws IOException {
    String nm=file.getName();
    // The last dot counts, so "a.tar.gz" yields "gz"; a name ending in a dot yields an empty
    // suffix, which the writers replace with png.
    int ix=nm.lastIndexOf('.');
    if (ix==-1) {
        throw new IOException("No suffix in file "+file);
    }
    return nm.substring(ix+1);
    }

    /**
     * Shows a text file in a window whose button saves the text area as test.png.
     */
    public static void main(String[] args) throws IOException {
    final JTextArea comp = new JTextArea();
    try (FileReader in = new FileReader(new File("c:\\COMMAND.TXT"))) {
        comp.read(in, null);
    }
    JToolBar toolbar = new JToolBar();
    JButton write = new JButton("write");
    write.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
        try {
            write(comp,new File("test.png"));
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        }
    });
    toolbar.add(write);

    JFrame frame = new JFrame("ComponentWriter");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    Container c = frame.getContentPane();
    c.add(new JScrollPane(comp));
    c.add(toolbar, BorderLayout.NORTH);
    frame.setSize(400, 300);
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
    }
}
