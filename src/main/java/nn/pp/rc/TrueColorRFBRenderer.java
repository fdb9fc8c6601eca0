/*
 * Decodes RFB framebuffer updates (raw, raw sent in 16x16 tile order, hextile and LRLE) into an
 * int ARGB array that backs a MemoryImageSource, then redraws just the changed area onto gvimg.
 * Server pixels are 16-bit 5-6-5 values, turned into ARGB through a 65536-entry table built in the
 * constructor. sendPixelMsg asks the server for that same format. setRenderSize must run before
 * any draw method, since it allocates simgmem, simgsrc and simg. Hextile and fillRect share the
 * transx/transy offset set by translate, and LRLE keeps its colour decoder across calls until the
 * sub-encoding changes.
 */
package nn.pp.rc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.io.IOException;

/**
 * Abstract because painting, scaling, interpolation, repaint and update requests are left to
 * subclasses; this class only keeps the decoded image up to date.
 */
abstract public class TrueColorRFBRenderer extends RFBRenderer implements ImageObserver {

    // Server image
    protected Image simg;
    /**
     * mysize is the framebuffer size and sets the row stride of simgmem; padsize is that size
     * rounded up to whole 16x16 tiles.
     */
    protected Dimension mysize, padsize;
    /**
     * Tile width and height used to pad the backing buffers.
     */
    static final int sw = 16;
    static final int sh = 16;
    /**
     * simgsrc exposes simgmem as an image; simgmemb is the byte staging buffer for one row of raw
     * pixel data.
     */
    private MemoryImageSource simgsrc;
    private int[] simgmem;
    private byte[] simgmemb;

    // Copy rectangle information
    private int transx = 0, transy = 0;

    // Colormaps
    private int[] intcolors;

    // Local raw encoding buffers
    private byte[] rimgmemb;
    /**
     * rimgtempb holds a tile-ordered raw block as read; rimgmemb holds the same pixels reordered
     * into plain rows.
     */
    private byte[] rimgtempb;

    // LRLE info
    private LRLEColorDecoder lrle_dec;
    /**
     * -1 means no LRLE decoder is set up yet, or the last set-up failed.
     */
    private int lrle_subenc = -1;
    private boolean lrle_debug = false;

    /**
     * One row of the LRLE table: is_map selects packed grey maps, is_compact selects index and run
     * in one byte, and is_grey makes the colour table equal to the grey table.
     */
    private class LRLEColorDecoderConf {

        public LRLEColorDecoderConf(boolean _is_map, boolean _is_compact, boolean _is_grey, int _d, int _gd) {
            is_map = _is_map;
            is_compact = _is_compact;
            is_grey = _is_grey;
            depth = _d;
            grey_depth = _gd;
        }

        public boolean is_map; // tiles are sent as packed grey level maps
        public boolean is_compact; // colour index and run length share one byte
        public boolean is_grey; // grey levels only
        public int depth; // colour depth in bits
        public int grey_depth; // grey depth in bits

        @Override
        public String toString() {
            return new String("Compact=" + is_compact +
                              ",Grey=" + is_grey +
                              ",Depth=" + depth +
                              ",GreyDepth=" + grey_depth);
        }

    };

    /**
     * Builds the grey and colour lookup tables for one LRLE sub-encoding; drawLRLERect rebuilds it
     * only when the sub-encoding changes.
     */
    private class LRLEColorDecoder {

        public LRLEColorDecoderConf conf;
        public int subenc;
        public int[] colors;
        public int[] greys;
        /**
         * Indexed by sub-encoding number, with each even/odd pair sharing one setting; numbers 14
         * and 15 fall outside the table.
         */
        private LRLEColorDecoderConf[] configs = {
                new LRLEColorDecoderConf(false,false,false, 15, 6), // 0x00
                new LRLEColorDecoderConf(false,false,false, 15, 6), // 0x01
                new LRLEColorDecoderConf(false,false,false,  7, 4), // 0x02
                new LRLEColorDecoderConf(false,false,false,  7, 4), // 0x03
                new LRLEColorDecoderConf(false,true,false, 4, 4),   // 0x04
                new LRLEColorDecoderConf(false,true,false, 4, 4),   // 0x05
                new LRLEColorDecoderConf(false,true,true, 4, 4),    // 0x06
                new LRLEColorDecoderConf(false,true,true, 4, 4),    // 0x07
                new LRLEColorDecoderConf(false,true,true, 3, 3),    // 0x08
                new LRLEColorDecoderConf(false,true,true, 3, 3),    // 0x09
                new LRLEColorDecoderConf(true,false,true, 2, 2),    // 0x0A
                new LRLEColorDecoderConf(true,false,true, 2, 2),    // 0x0B
                new LRLEColorDecoderConf(true,false,true, 1, 1),    // 0x0C
                new LRLEColorDecoderConf(true,false,true, 1, 1)     // 0x0D
        };

        /**
         * After construction, conf is null if the sub-encoding is unsupported, and the tables are
         * then left null as well.
         */
        public LRLEColorDecoder(int sub) {
            subenc = sub;
            createLRLEData();
            createLRLEColorTables();
        }

        /**
         * Leaves conf null for an index past the table, and the caller checks for that.
         */
        private void createLRLEData() {
            if (subenc < configs.length) {
                conf = configs[subenc];
            } else {
                System.out.println("ERROR: unsupported color decoder type");
            }
        }

        /**
         * Scales each grey level n to 0..255 and repeats it in the red, green and blue bytes with
         * full alpha.
         */
        private void createLRLEColorTables() {
            if (conf == null) return;
            greys = new int[1 << conf.grey_depth];
            if (conf.is_grey) colors = new int[1 << conf.grey_depth];
            for (int i = 0; i < (1 << conf.grey_depth); i++) {
                greys[i] = 0xff000000;
                switch (conf.grey_depth) {
                    case 6:
                        // For 6 bits the top level 63 gives 63*65/16 = 255.
                        greys[i] |= (((i * 65) / 16) << 16) | (((i * 65) / 16) << 8) | (((i * 65) / 16));
                        break;
                    case 5:
                        greys[i] |= (((i * 33) / 4) << 16) | (((i * 33) / 4) << 8) | (((i * 33) / 4));
                        break;
                    case 4:
                        // For 4 bits the factor 17 maps 15 to 255.
                        greys[i] |= (i * 17) << 16 | (i * 17) << 8 | (i * 17);
                        break;
                    case 3:
                        // For 3 bits the top level 7 gives 7*73/2 = 255.
                        greys[i] |= (i * 73) / 2 << 16 | (i * 73) / 2 << 8 | (i * 73) / 2;
                        break;
                    case 2:
                        // For 2 bits the factor 85 maps 3 to 255.
                        greys[i] |= (i * 85) << 16 | (i * 85) << 8 | (i * 85);
                        break;
                    case 1:
                        greys[i] |= (i * 255) << 16 | (i * 255) << 8 | (i * 255);
                        break;
                    default:
                        greys[i] |= 0xff00ff;
                }
                // In grey-only modes a colour index is a grey level, so both tables hold the same
                // values.
                if (conf.is_grey) colors[i] = greys[i];
            }

            if (conf.is_grey) return;

            // Non-grey modes get a separate colour table of 2^depth entries: 32768, 128 or 16.
            colors = new int[1 << conf.depth];
            switch (conf.depth) {
                case 15:
                    for (int i = 0; i < (1 << conf.depth); i++) {
                        // 15-bit index 0RRRRRGGGGGBBBBB. Each 5-bit field is scaled by 33/4, so 31
                        // becomes 255.
                        colors[i] = (0xff000000 | (((i & 0x7C00) >> 10) * 33) / 4 << 16 | (((i & 0x03E0) >> 5) * 33) / 4 << 8 | (i & 0x001F) * 33 / 4);
                    }
                    break;
                case 7:
                    // Builds a 5x5x5 colour cube in base 5, red first. For example, i = 124 =
                    // 4*25+4*5+4 gives 0xFF in all three channels.
                    int[] lev = {0x00, 0x40, 0x80, 0xC0, 0xFF};
                    for (int i = 0; i < 125; i++) {
                        colors[i] = 0xff000000 | lev[i / 25] << 16 | lev[(i / 5) % 5] << 8 | lev[i % 5];
                    }
                    // Indices 125 to 127 lie outside the cube and get one fixed colour.
                    for (int i = 125; i < 128; i++) {
                        colors[i] = 0xffff0000;
                    }
                    break;
                case 4:
                    // 16-entry palette with dark and bright levels per channel, used by compact
                    // modes with 4-bit indices.
                    colors[0] = 0xff000000;
                    colors[1] = 0xff7f0000;
                    colors[2] = 0xff007f00;
                    colors[3] = 0xff7f7f00;
                    colors[4] = 0xff00007f;
                    colors[5] = 0xff7f007f;
                    colors[6] = 0xff007f7f;
                    colors[7] = 0xff7f7f7f;
                    colors[8] = 0xffc0c0c0;
                    colors[9] = 0xffff0000;
                    colors[10] = 0xff00ff00;
                    colors[11] = 0xffffff00;
                    colors[12] = 0xff0000ff;
                    colors[13] = 0xffff00ff;
                    colors[14] = 0xff00ffff;
                    colors[15] = 0xffffffff;
            }

        }

    };

    /**
     * Class constructor
     *
     * @param c a reference to the canvas to draw the screen
     */
    public TrueColorRFBRenderer(Component c) {
        // Precomputes ARGB for every possible 16-bit pixel, so decoding a pixel is a single array
        // lookup.
        super(c);

        // Create filter for true colour display
        DirectColorModel tcfilter;
        // 5-6-5 masks: red in bits 11-15, green in bits 5-10, blue in bits 0-4. For example,
        // 0xF800 maps to full red.
        tcfilter = new DirectColorModel(16, 0xf800, 0x07e0, 0x001f);
        intcolors = new int[65536];
        for (int i = 0; i < 65536; i++) {
            intcolors[i] = tcfilter.getRGB(i);
        }
    }

    // Call RFB function for sending pixel format
    public void sendPixelMsg() throws IOException {
        synchronized (this) {
            // Asks for 16 bits per pixel, true colour, with maxima 31/63/31 at shifts 11/5/0,
            // matching the masks of the lookup table.
            rfb.writeSetPixelFormat(16,
                    16,
                    true,
                    true,
                    31,
                    63,
                    31,
                    11,
                    5,
                    0);
        }
    }

    // Recreate the backing image for the new framebuffer size.
    public void setRenderSize(Dimension d) {
        // Every draw method indexes simgmem with mysize.width, so these fields must be replaced
        // together.
        super.setRenderSize(d);
        mysize = d;
        createSImg(d);
    }

    private void createSImg(Dimension d) {
        if (simg != null) {
            simg.flush();
        }
        // Rounds each side up to a multiple of 16. For example, width 1000 gives (62+1)*16 = 1008.
        padsize = new Dimension(d);
        if (padsize.width % sw != 0) {
            padsize.width = (padsize.width / sw + 1) * sw;
        }
        if (padsize.height % sh != 0) {
            padsize.height = (padsize.height / sh + 1) * sh;
        }
        // Both buffers are sized from the padded area, while the image source below uses the real
        // size with scan width d.width.
        simgmemb = new byte[padsize.width * 2 * padsize.height];
        simgmem = new int[padsize.width * padsize.height];
        simgsrc = new MemoryImageSource(d.width, d.height, simgmem, 0, d.width);
        // Publishes the new source through the inherited jimgsrc field.
        jimgsrc = simgsrc;
        // Animated mode lets each later newPixels call push changed regions to the image without
        // creating a new source.
        simgsrc.setAnimated(true);
        simg = comp.createImage(simgsrc);
    }

    // Make sure the raw buffer is big enough.
    void checkRawBufSize(int sz) {
        // Only grows the buffer and never shrinks it, so one buffer is reused across rectangles.
        if ((rimgmemb == null) || (rimgmemb.length < sz)) {
            rimgmemb = new byte[sz];
        }
    }

    // Make sure the temporary raw buffer is big enough.
    void checkRawTmpBufSize(int sz) {
        if ((rimgtempb == null) || (rimgtempb.length < sz)) {
            rimgtempb = new byte[sz];
        }
    }

    // Convert a buffer of 16 bit pixels into an array of RGB ints.
    private void byteToIntBuffer(byte buf[], int bufOff,
                                 int iarray[], int intOff,
                                 int intCount, boolean be) {
        int idx;

        // Combines two bytes into a 16-bit value, with the high byte first when be is set, then
        // replaces it with its ARGB value. For example, bytes 0x07,0xE0 read big-endian give
        // 0x07E0, which is full green.
        for (int i=0; i<intCount; i++) {
            idx = bufOff + 2 * i;
            iarray[intOff + i] = (be ? ((buf[idx+0] & 0xff) << 8) | (buf[idx+1] & 0xff) :
                                  ((buf[idx+1] & 0xff) << 8) | (buf[idx+0] & 0xff));
            iarray[intOff + i] = intcolors[iarray[intOff + i]];
        }
    }

    // Handle raw rectangle.
    public void drawRawRect(int tx, int ty, int tw, int th, boolean be)
            throws IOException {
        // Ends any buffered reading started by readBufferedByte before readFully reads the stream
        // directly. Hextile calls this method in the middle of its own buffered stream.
        finishBufferedReading(rfb.is_rect);
        checkRect(tx, ty, tw, th);

        // Each row is read into the start of simgmemb and converted straight into its place in
        // simgmem, so the staging buffer only needs one row.
        for (int h = ty; h < ty + th; h++) {
            rfb.is_rect.readFully(simgmemb, 0, 2 * tw);
            byteToIntBuffer(simgmemb, 0, simgmem, h * mysize.width + tx, tw, be);
        }

        // Marks the region changed, draws the full image clipped to it, then restores the
        // full-screen clip for later drawing.
        simgsrc.newPixels(tx, ty, tw, th);
        gvimg.setClip(tx, ty, tw, th);
        gvimg.drawImage(simg, 0, 0, null);
        gvimg.setClip(0, 0, mysize.width, mysize.height);
    }

    // Handle raw VSC rectangle (raw data possibly sent in 16x16 tile order).
    public void drawRawVSCRect(int tx, int ty, int tw, int th, boolean be)
            throws IOException {
        int tilex = 16, tiley = 16;

        // The sub-encoding byte is consumed in either case, so the plain raw path reads only pixel
        // data after it.
        int subenc = rfb.is_rect.readByte();
        if ((subenc & RFBproto.RawVscIsVsc) == 0) {
            drawRawRect(tx, ty, tw, th, be);
            return;
        }

        // Only the origin must lie inside the framebuffer; the width and height are clipped to the
        // framebuffer below. The long cast keeps 2*tw*th from overflowing int.
        if (tx < 0 || ty < 0 || tw < 0 || th < 0
                || tx > mysize.width || ty > mysize.height
                || (long) 2 * tw * th > Integer.MAX_VALUE) {
            throw new IOException(T.__("Rectangle exceeds framebuffer"));
        }

        // The whole block is read, clipped part included, so the stream stays aligned for the next
        // rectangle.
        int nbuf = 2 * tw * th;
        checkRawTmpBufSize(nbuf);
        rfb.is_rect.readFully(rimgtempb, 0, nbuf);
        int nread = nbuf;

        // Visible part of the rectangle. For example, tx = 1000 on a width of 1024 with tw = 32
        // gives mx = 24.
        int mx = Math.min(tw, mysize.width - tx);
        int my = Math.min(th, mysize.height - ty);

        nbuf = 2 * mx * my;
        checkRawBufSize(nbuf);

        // Tiles of 16x16 pixels lie one after another across each 16-row band, at 512 bytes per
        // tile. With tw = 32, row 0 takes bytes 0-31 and then 512-543, row 1 starts at 32, and the
        // second band starts at 16*32*2 = 1024.
        int stx = 0, sty = 0;
        int src = stx + sty * tilex * 2;
        int dest = 0;
        int bigx = 0;
        int hcnt = 0, vcnt = 0;
        // Walks destination pixels row by row, moving src through the tile layout.
        for (int h = 0; h < my; h++) {
            vcnt = 0;
            for (int w = 0; w < mx; w++) {
                // Stops on any source offset past the bytes actually read, which can happen when
                // the tiling does not fit tw and th.
                if (src < 0 || src + 2 > nread) {
                    throw new IOException(T.__("Rectangle exceeds framebuffer"));
                }
                rimgmemb[dest++] = rimgtempb[src++];
                rimgmemb[dest++] = rimgtempb[src++];
                vcnt++;
                // After 16 pixels, skips the other 15 rows of the current tile (15*16*2 = 480
                // bytes) to reach the same row of the next tile to the right.
                if (vcnt == tilex) { // we have reached the end of this tile row
                    src += (tiley - 1) * tilex * 2;
                    vcnt = 0;
                }
            }
            hcnt++;
            // Next row in the same band starts 32 bytes further into the band's first tile.
            src = stx + (sty + hcnt) * tilex * 2;
            if (hcnt == tiley) {
                bigx++;
                // After 16 rows, moves to the next band, which is 16 * tw * 2 bytes further on.
                stx = bigx * tiley * tw * 2;
                src = stx;
                hcnt = 0;
            }
        }

        // Now show the image
        for (int h = ty; h < ty + my; h++) {
            // Rows of rimgmemb are mx pixels wide, and each is converted into its own row of
            // simgmem; the byte order comes from the sub-encoding byte.
            byteToIntBuffer(rimgmemb, (h - ty) * mx * 2,
                            simgmem, h * mysize.width + tx, mx, (subenc & RFBproto.RawVscBigEndian) == RFBproto.RawVscBigEndian);
        }

        // Only the clipped area is marked changed and redrawn.
        simgsrc.newPixels(tx, ty, mx, my);
        gvimg.setClip(tx, ty, mx, my);
        gvimg.drawImage(simg, 0, 0, null);
        gvimg.setClip(0, 0, mysize.width, mysize.height);
    }

    // Handle copy rectangle
    public void drawCopyRect(int sx, int sy, int tx, int ty, int tw, int th)
            throws IOException {
        throw new IOException(T.__("True color CopyRect encoding not implemented"));
    }

    // Handle hextile rectangle
    public void drawHextileRect(int tx, int ty, int tw, int th, boolean be) throws IOException {
        // Walks the rectangle in 16x16 tiles, and the last column and row may be narrower. For
        // example, tw = 40 gives tile widths 16, 16 and 8.
        final int hextile_tile_w = 16, hextile_tile_h = 16;
        checkRect(tx, ty, tw, th);

        // bg and fg carry over from tile to tile within this rectangle when a tile does not send a
        // new value.
        int bg = 0;
        int fg = 0;
        // nt counts one per tile header byte, one per subrectangle count, and two per
        // subrectangle, and is passed to rfb.min.increaseCounters at the end.
        int nt = 0;

        for (int h = ty; h < ty + th; h += hextile_tile_h) {
            for (int w = tx; w < tx + tw; w += hextile_tile_w) {
                int tilew = hextile_tile_w, tileh = hextile_tile_h;
                if (tx + tw - w < hextile_tile_w) {
                    tilew = tx + tw - w;
                }
                if (ty + th - h < hextile_tile_h) {
                    tileh = ty + th - h;
                }

                int subenc = readBufferedByte(rfb.is_rect);
                nt++;

                // Raw tiles are read and drawn at once by drawRawRect, which also ends buffered
                // reading.
                if ((subenc & RFBproto.HextileRaw) != 0) { // Raw
                    drawRawRect(w, h, tilew, tileh, be);
                } else {
                    // Reads a 16-bit colour in the given byte order and converts it to ARGB.
                    if ((subenc & RFBproto.HextileBackgroundSpecified) != 0) { // Background
                        if (be) {
                            bg = ((readBufferedByte(rfb.is_rect) & 0xff) << 8) |
                                 (readBufferedByte(rfb.is_rect) & 0xff);
                        } else {
                            bg = (readBufferedByte(rfb.is_rect) & 0xff) |
                                 ((readBufferedByte(rfb.is_rect) & 0xff) << 8);
                        }
                        bg = intcolors[bg];
                    }
                    // The background is painted on every non-raw tile, using the previous bg when
                    // none was sent.
                    fillRect(bg, w, h, tilew, tileh);

                    if ((subenc & RFBproto.HextileForegroundSpecified) != 0) { // Foreground
                        if (be) {
                            fg = ((readBufferedByte(rfb.is_rect) & 0xff) << 8) |
                                 (readBufferedByte(rfb.is_rect) & 0xff);
                        } else {
                            fg = (readBufferedByte(rfb.is_rect) & 0xff) |
                                 ((readBufferedByte(rfb.is_rect) & 0xff) << 8);
                        }
                        fg = intcolors[fg];
                    }

                    // translate shifts fillRect to the tile origin, so subrectangle coordinates
                    // stay relative to the tile.
                    if ((subenc & RFBproto.HextileAnySubrects) != 0) { // Subrectangles
                        int nsub = readBufferedByte(rfb.is_rect);
                        nt++;

                        translate(w, h);
                        // The finally block undoes the offset even when a subrectangle fails, so
                        // later fills are not shifted.
                        try {
                            if ((subenc & RFBproto.HextileSubrectsColoured) != 0) {
                                // Color per subrectangle, it becomes the new foreground
                                int color_data;
                                for (int i = 0; i < nsub; i++) {
                                    if (be) {
                                        color_data = ((readBufferedByte(rfb.is_rect) & 0xff) << 8) |
                                                     (readBufferedByte(rfb.is_rect) & 0xff);
                                    } else {
                                        color_data = (readBufferedByte(rfb.is_rect) & 0xff) |
                                                     ((readBufferedByte(rfb.is_rect) & 0xff) << 8);
                                    }
                                    fg = intcolors[color_data];

                                    // Read and draw the subrectangle.
                                    int sxy = readBufferedByte(rfb.is_rect);
                                    int swh = readBufferedByte(rfb.is_rect);
                                    // Each subrectangle is two bytes: x and y nibbles, then
                                    // width-1 and height-1 nibbles.
                                    fillSubrect(fg, sxy, swh, tilew, tileh);
                                }
                                nt += 2 * nsub;
                            } else {
                                // All subrectangles use the current foreground
                                for (int i = 0; i < nsub; i++) {
                                    // Read and draw the subrectangle.
                                    int sxy = readBufferedByte(rfb.is_rect);
                                    int swh = readBufferedByte(rfb.is_rect);
                                    fillSubrect(fg, sxy, swh, tilew, tileh);
                                }
                                nt += 2 * nsub;
                            }
                        } finally {
                            translate(-w, -h);
                        }
                    }
                }
            }
        }

        // Ends buffered reading before the stream is used elsewhere.
        finishBufferedReading(rfb.is_rect); // need to purge the buffer before drawing the image
        rfb.min.increaseCounters(nt);               // increase the counters

        simgsrc.newPixels(tx, ty, tw, th);
        gvimg.setClip(tx, ty, tw, th);
        gvimg.drawImage(simg, 0, 0, null);
        // Restores the full clip so later drawing on gvimg is not limited to this rectangle.
        gvimg.setClip(0, 0, mysize.width, mysize.height);
    }

    // Handle tight rectangle.
    public void drawTightRect(int tx, int ty, int tw, int th) throws IOException {
        throw new IOException(T.__("True color tight encoding not implemented"));
    }

    // Handle tight rectangle.
    public void drawTightCachedRect(int tx, int ty, int tw, int th) throws IOException {
        throw new IOException(T.__("True color tight encoding not implemented"));
    }

    public abstract void paint(Graphics g, boolean scaled, Dimension size);

    /**
     * Does nothing here: this renderer has no tight cache.
     */
    public void setNewTightCacheSize() {
    }

    public void enableTightCache(boolean x) {
    }

    public abstract void setInterpol(boolean interpolate);

    public abstract void repaint();

    public abstract void sendUpdateMsg() throws IOException;

    /**
     * Releases the image's resources; simg is still null if no framebuffer size was ever set.
     */
    public void dispose() {
        // no image before a connection (closing after a failed login)
        if (simg != null) simg.flush();
    }

    /**
     * Writes ARGB values at positions offset by transx/transy, with row stride mysize.width. It
     * has no bounds check of its own; hextile checks through checkRect and fillSubrect before
     * calling it.
     */
    public void fillRect(int color, int x, int y, int width, int height) {
        for (int h = y; h < y + height; h++)
            for (int w = x; w < x + width; w++)
                simgmem[((transy + h) * mysize.width) + (transx + w)] = color;
    }

    /**
     * Offsets add up, so each call must be undone by the opposite call.
     */
    public void translate(int x, int y) {
        transx += x;
        transy += y;
    }

    /**
     * Written as x > width - w rather than x + w > width, so large values cannot overflow.
     * Zero-sized rectangles pass.
     */
    private void checkRect(int x, int y, int w, int h) throws IOException {
        if (x < 0 || y < 0 || w < 0 || h < 0
                || x > mysize.width - w || y > mysize.height - h) {
            throw new IOException(T.__("Rectangle exceeds framebuffer"));
        }
    }

    private void fillSubrect(int color, int sxy, int swh, int tilew, int tileh) throws IOException {
        // For example, sxy = 0x23 and swh = 0x41 give x = 2, y = 3, width 5, height 2, which must
        // fit inside the current tile.
        int sx = sxy >> 4, sy = sxy & 0xf;
        int sw = (swh >> 4) + 1, sht = (swh & 0xf) + 1;
        if (sx < 0 || sw < 1 || sx + sw > tilew || sy + sht > tileh) {
            throw new IOException(T.__("Rectangle exceeds framebuffer"));
        }
        fillRect(color, sx, sy, sw, sht);
    }

    /**
     * Rejects indices outside the table, because non-compact codes can carry values larger than
     * the grey or colour table.
     */
    private int lrleLookup(int[] table, int index) throws IOException {
        if (index < 0 || index >= table.length) {
            throw new IOException(T.__("Invalid LRLE color index"));
        }
        return table[index];
    }

    /**
     * Draws a tile sent as packed grey levels, 8/grey_depth pixels per byte, with each row
     * starting on a new byte. The first pixel sits in the high bits: with depth 2, byte 0x1B gives
     * levels 0, 1, 2, 3 from left to right.
     */
    private void drawLRLEMap(int base, int x0, int y0, int w, int h) throws IOException {
        int nbytes, rest;
        int data;
        int n_per_byte = 8 / lrle_dec.conf.grey_depth;
        int mask = (1 << lrle_dec.conf.grey_depth) - 1;

        nbytes = w / n_per_byte;
        rest   = w % n_per_byte;

        for (int hh = 0; hh < h; hh++) {
            for (int wh = 0; wh < nbytes; wh++) {
                data = readBufferedByte(rfb.is_rect);
                for (int b = n_per_byte - 1; b >= 0; b--) {
                    simgmem[base + hh * mysize.width + (wh * n_per_byte) + b] = lrle_dec.greys[data & mask];
                    data >>= lrle_dec.conf.grey_depth;
                }
            }
            // A leftover partial byte holds the last rest pixels of the row, again high bits
            // first.
            if (rest != 0) {
                data = readBufferedByte(rfb.is_rect);
                for (int b = rest - 1; b >= 0; b--) {
                    simgmem[base + hh * mysize.width + (nbytes * n_per_byte) + b] = lrle_dec.greys[data & mask];
                    data >>= lrle_dec.conf.grey_depth;
                }
            }
        }
    }

    // Handle LRLEencoded rectangle
    public void drawLRLERect(long subenc, int x, int y, int w, int h) throws IOException {
        int data = 0;
        int nrepeat = 0;
        // Also the colour written if a run comes before any colour code.
        int pixel = 0x00ff000000; // black
        int pyhex;
        boolean repeat_pixel = false; // false = new pixel, true = copy last pixel

        // variables needed for remote blitting (to deal with tiles)
        // remu_base indicates the offset of the current tile (position (0,0)) in
        // the simgmem framebuffer
        int remu_base;
        // gremu is used to draw the image of the tile onscreen
        Graphics gremu = gvimg;

        // Checks the whole rectangle up front, so tile writes only need to stay inside their tile.
        checkRect(x, y, w, h);

        // Holds the last colour written in each column. In copy mode the column's previous pixel
        // is written again, which is the pixel above; on a tile's first row it is whatever the
        // previous tile or row left there, or 0 at the start.
        int[] tile = new int[w];

        // get subencoding type
        subenc = (subenc & 0xf000) >> 12;
        // check if decoder if already configured
        if ((lrle_subenc == -1) || (lrle_subenc != (int) subenc)) {
            lrle_subenc = (int) subenc;
            lrle_dec = new LRLEColorDecoder(lrle_subenc);
            // Resets the cached number so the next rectangle tries again instead of using a
            // decoder without a configuration.
            if (lrle_dec.conf == null) {
                lrle_subenc = -1;
                throw new IOException(T.__("Unsupported LRLE color decoder type"));
            }
        }

        // Decode
        for (int HT = y; HT < y + h; HT += 16) { // row of tiles
            for (int WT = x; WT < x + w; WT += 16) { // row cell
                // we're on the tile base pixel
                remu_base = HT * mysize.width + WT;
                // set default tile size to 16x16
                int tw = 16, th = 16;
                // if we are near the right or bottom border, size of the tile change
                if (x + w - WT < 16) tw = x + w - WT;
                if (y + h - HT < 16) th = y + h - HT;

                if (!lrle_dec.conf.is_map) {

                    // we're not doing a map, so start decoding a tile..
                    int x0 = 0, y0 = 0, col = 0, row = 0;

                    if (lrle_debug) System.out.println("Tile (" + WT + "," + HT + ")");

                    while (true) {
                        if (lrle_debug) System.out.print("(" + col + "," + row + ")");
                        // A tile ends when the column has wrapped to 0 on the row just past the
                        // tile height.
                        if ((col == 0) && (y0 + row == th)) {
                            if (lrle_debug) System.out.println(" >>END OF TILE");
                            break;
                        }
                        data = readBufferedByte(rfb.is_rect);
                        if (lrle_debug) System.out.print(" Code=0x" + Integer.toHexString(data) + " -> ");
                        // decode escape code, not repeat_pixel
                        if ((data & 0xE0) == 0xE0) {
                            // copy following pixels, next byte is the code or number if 0xFF
                            repeat_pixel = true;
                            if (data == 0xFF) {
                                data = readBufferedByte(rfb.is_rect);
                            } else {
                                data &= 0x1f;
                            }
                            nrepeat = data;
                            if (lrle_debug) System.out.println("COPY " + (nrepeat + 1));
                        } else if (lrle_dec.conf.is_compact) { // compact levels, not map
                            repeat_pixel = false;
                            if (lrle_dec.conf.depth <= 3) {
                                // 3 bit colour index, 5 bit run length
                                pyhex = data & 0x07;
                                pixel = lrle_dec.colors[pyhex];
                                nrepeat = data >> 3;
                                if (lrle_debug) System.out.println("PIXEL=0x" + Integer.toHexString(data & 7) + " (RUN=" + (nrepeat + 1) + ") -> 0x" + Integer.toHexString(pixel));
                            } else {
                                // 4 bit colour index, 4 bit run length
                                pyhex = data & 0x0f;
                                pixel = lrle_dec.colors[pyhex];
                                nrepeat = data >> 4;
                                if (lrle_debug) System.out.println("PIXEL=0x" + Integer.toHexString(data & 0xf) + " (RUN=" + (nrepeat + 1) + ") -> 0x" + Integer.toHexString(pixel));
                            }
                        } else { // non compact levels
                            // Non-compact codes are chosen by the top two bits: 10 is one grey
                            // pixel, 11 is a run, and 00/01 is one colour pixel.
                            switch ((data & 0xC0) >> 6) {
                                case 2: // 10
                                    // grey, single pixel
                                    pyhex = data & 0x3f;
                                    pixel = lrleLookup(lrle_dec.greys, pyhex);
                                    if (lrle_debug) System.out.println("GREY=0x" + Integer.toHexString(data) + " -> 0x" + Integer.toHexString(pixel));
                                    repeat_pixel = false;
                                    nrepeat = 0;
                                    break;
                                case 3: // 11
                                    // a run of a new pixel
                                    nrepeat = data & 0x1f;
                                    if (lrle_debug) System.out.println("RUN " + (nrepeat + 1));
                                    break;
                                default: // 0x,1x, colour, single pixel
                                    // 15-bit modes take a second byte. For example, 0x12 followed
                                    // by 0x34 gives index 0x1234. 7-bit modes use the byte itself.
                                    if (lrle_dec.conf.depth > 7) {
                                        data <<= 8;
                                        data |= readBufferedByte(rfb.is_rect);
                                    }
                                    pyhex = data;
                                    pixel = lrleLookup(lrle_dec.colors, pyhex);
                                    if (lrle_debug) System.out.println("PIXEL=0x" + Integer.toHexString(pyhex) + " -> 0x" + Integer.toHexString(pixel));
                                    repeat_pixel = false;
                                    nrepeat = 0;
                                    break;
                            }
                        }

                        // Write the decoded run into the tile.
                        for (int p = 0; p <= nrepeat; p++) {
                            // Stops a run that would go past the bottom of the tile.
                            if (y0 + row >= th) {
                                throw new IOException(T.__("Rectangle exceeds framebuffer"));
                            }
                            if (!repeat_pixel) tile[col] = pixel;

                            simgmem[remu_base + (y0 + row) * mysize.width + x0 + col] = tile[col];

                            // advance on x axis
                            col++;
                            // x0 and y0 stay 0, so the column wraps at the tile width.
                            if (x0 + col == tw) {
                                // advance to another row in the tile
                                col = 0; row++;
                            }
                        }
                    }
                } else {

                    // Map tiles carry no codes or runs, only packed grey levels for every pixel.
                    drawLRLEMap(remu_base, WT, HT, tw, th);

                }

            }
        }

        // Redraws the whole LRLE rectangle once, after all its tiles are decoded.
        simgsrc.newPixels(x, y, w, h);
        gremu.setClip(x, y, w, h);
        gremu.drawImage(simg, 0, 0, null);
        gremu.setClip(0, 0, mysize.width, mysize.height);

        // finish buffered reading because we can't leave the buffer full
        finishBufferedReading(rfb.is_rect);
    }

}
