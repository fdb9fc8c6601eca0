package nn.pp.rc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

//-----------------------------------------------------------------------------
//
//  Decodes known rfb messages into image data.
//
//-----------------------------------------------------------------------------
public abstract class ByteColorRFBRenderer extends RFBRenderer
    implements ImageObserver {

  //---------------------------------------------------------------------------
  //  Full color hextile stuff.
  //---------------------------------------------------------------------------
  // Colors:
  private Color[] colors;
  private int intcolors[];

  //---------------------------------------------------------------------------
  //  Tight full color stuff.
  //---------------------------------------------------------------------------

  //  TIGHT FULL COLOR, BLACK+WHITE
  private int tightLUT1BitFullColorBlackWhite[];
  //  TIGHT FULL COLOR, 4 GRAYSCALES
  private int tightLUT2BitFullColorGrayscale[];
  //  TIGHT FULL COLOR, 16 GRAYSCALES
  private int tightLUT4BitFullColorGrayscale[];
  //  TIGHT FULL COLOR, 16-ENTRY PALETTE
  private int tightLUT4BitFullColor16Colors[];
  //  TIGHT FULL COLOR, 256-ENTRY PALETTE
  private int tightLUT8BitFullColor256Colors[];

  //  VNC byte color stuff:
  //---------------------------------------------------------------------------
  Image timg;
  MemoryImageSource timgsrc;
  int[] timgmemi;
  byte[] timgtempb;
  byte[] timgtempbcache;

  //  "single" hextile image:
  final static int sh = 16;
  final static int sw = 16;
  private Image simg;
  private MemoryImageSource simgsrc;
  private int[] simgmem;
  private byte[] simgmemb;

  //  Raw:
  private byte[] rimgmemb;
  private byte[] rimgtempb;

  // Constants.
  static final int tightZlibBufferSize = 512;

  Inflater[] tightInflaters;

  //---------------------------------------------------------------------------
  //  Tight cache stuff.
  //---------------------------------------------------------------------------
  public TightCacheTile[] tightCacheTiles;

  //  Abstract methods which have to be implemented in derived classes:
  //---------------------------------------------------------------------------
  public abstract void setInterpol (boolean t);
  public abstract void paint (Graphics g, boolean scaled, Dimension size);
  public abstract void repaint ();
  public abstract void sendUpdateMsg ()   throws IOException;

  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------
  public ByteColorRFBRenderer(Component c) {
    super (c);

    timg = null;
    timgmemi = null;
    timgtempb = null;
    timgtempbcache = null;

    DirectColorModel model = new DirectColorModel (8, 7, 56, 192);
    colors = new Color[256];
    intcolors = new int[256];
    for (int i = 0; i < 256; i++) {
      int rgb = model.getRGB (i);
      colors[i] = new Color (rgb);
      intcolors[i] = rgb;
    }

    simgmem = new int [sw * sh];
    simgmemb = new byte [sw * sh];
    simgsrc = new MemoryImageSource (sw, sh, simgmem, 0, sw);
    simgsrc.setAnimated (true);
    simgsrc.setFullBufferUpdates (false);
    simg = c.createImage (simgsrc);
    initTightLUTXBitFullColor();
  }

  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------
  public void sendPixelMsg () throws IOException {
    rfb.writeSetPixelFormat (8, 8,
                             false, true, 7, 7, 3, 0, 3, 6);
  }

  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------
  public void setRenderSize (Dimension mysize) {
    super.setRenderSize(mysize);
    this.mysize = mysize;
    createTImg(mysize);
  }

  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------
  void checkRawBufSize(int pixels) {
    if ((rimgmemb == null) || (rimgmemb.length < pixels))
      rimgmemb = new byte[pixels];
  }

  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------
  void checkRawTmpBufSize(int pixels) {
    if ((rimgtempb == null) || (rimgtempb.length < pixels))
      rimgtempb = new byte[pixels];
  }

  //---------------------------------------------------------------------------
  //  A rectangle has to lie inside the render area.
  //---------------------------------------------------------------------------
  private void checkRectBounds(int x, int y, int w, int h) throws IOException {
    if (x < 0 || y < 0 || w < 0 || h < 0
        || (long) x + w > mysize.width || (long) y + h > mysize.height)
      throw new IOException (T.__("Incorrect rectangle:") + " "
                             + x + "," + y + " " + w + "x" + h);
  }

  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------
  public final void drawRawRect (int x, int y, int w, int h,
                                 boolean swap)  throws IOException {
    checkRectBounds(x, y, w, h);
    int pixels = w*h;
    checkRawBufSize( pixels);
    rfb.is_rect.readFully (rimgmemb, 0, pixels);
    colorDecode (timgmemi, rimgmemb, y*mysize.width+x, w, h, mysize.width);
    // Update image:
    timgsrc.newPixels (x, y, w, h);
    gvimg.setClip (x, y, w, h);
    gvimg.drawImage (timg, 0, 0, null);
    gvimg.setClip (0, 0, mysize.width, mysize.height);
  }

  //---------------------------------------------------------------------------
  //    VSC rawrect; unwinds VSC format to RAW blocks for each line.
  //---------------------------------------------------------------------------
  public final void drawRawVSCRect(int x, int y, int w, int h, boolean swap)
      throws IOException {

    int s_i = 0,   d_i = 0; // Index in src, dest
    int tH = sh,   tW = sw; // Height, width of tile
    int rowStart = 0;       // Src index of the current row of tiles
    int tileLine = 0, tileRow = 0; // Line inside the row of tiles, row number

    // Determine if rect is VSC packed, and if not, redirect still to Raw.
    // -- the rect is packed iff bit 0 of the first byte is set
    byte subenc = rfb.is_rect.readByte();

    if ((subenc & RFBproto.RawVscIsVsc) == 0) {   //  Not packed; redirect.
      drawRawRect( x, y, w, h, swap);
      return;
    }

    // Else, read rect from the stream:
    if (w < 0 || h < 0)
      throw new IOException (T.__("Incorrect rectangle:") + " "
                             + x + "," + y + " " + w + "x" + h);
    int pixels = w*h;
    checkRawTmpBufSize( pixels);
    rfb.is_rect.readFully (rimgtempb, 0, pixels);

    // Record the dims of how much will be writen to gvimg:
    int ww = Math.min( w, mysize.width-x);
    int wh = Math.min( h, mysize.height-y);
    checkRectBounds(x, y, ww, wh);
    checkRawBufSize( ww * wh);

    // Loop through src, assigning bytes to rimgmemb in the order they'll be
    //  displayed. Each tile line of tW pixels is followed in src by the
    //  other lines of the same tile, so skip them to reach the next tile:
    //---------------------------
    for (int line = 0; line < wh; line++) {
      int blk = 0;
      for (int col = 0; col < ww; col++) {
        rimgmemb[ d_i++] = rimgtempb[ s_i++];
        if( ++blk == tW) {
          s_i += (tH-1)*tW;
          blk = 0;
        }
      }
      tileLine++;
      s_i = rowStart + tileLine*tW;
      if( tileLine == tH) { // Next row of tiles
        tileRow++;
        rowStart = tileRow*tH*w;
        s_i = rowStart;
        tileLine = 0;
      }
    }

    // Update image:
    colorDecode (timgmemi, rimgmemb, y*mysize.width+x, ww, wh, mysize.width);
    timgsrc.newPixels (x, y, ww, wh);
    gvimg.setClip (x, y, ww, wh);
    gvimg.drawImage (timg, 0, 0, null);
    gvimg.setClip (0, 0, mysize.width, mysize.height);

  }

  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------
  public final void drawHextileRawRect (int x, int y, int w, int h, boolean swap)
    throws IOException {
    int pixels = w*h;
    finishBufferedReading(rfb.is_rect);
    rfb.is_rect.readFully (simgmemb, 0, pixels);
    colorDecode (simgmem, simgmemb, 0, w, h, sw);
    // Update tile image:
    simgsrc.newPixels (0, 0, w, h);
    if ((h < sh) || (w < sw)) {
      gvimg.setClip (x, y, w, h);
      gvimg.drawImage (simg, x, y, x+w, y+h, 0, 0, w, h, null);
      gvimg.setClip (0, 0, mysize.width, mysize.height);
    } else gvimg.drawImage (simg, x, y, null);
  }

  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------
  public final void drawCopyRect (int x, int y, int dx, int dy, int w, int h)
    throws IOException {
    gvimg.copyArea (x, y, w, h, dx-x, dy-y);
  }

  //---------------------------------------------------------------------------
  // Full color hextile.
  //---------------------------------------------------------------------------
  public final void
      drawHextileRect (int rx, int ry, int rw, int rh, boolean swap)
      throws IOException {
    int st = 0;                 // encoding type
    int r,c;                    // index x & y.
    int bcol = 0;               // background color.
    int fcol = 0;               // foreground color.
    int ns_size = 0;            // number of subrects.
    int bytes = 0;              // No. of processed hextile bytes.
    RFBproto rfb = this.rfb;
    Graphics gvimg = this.gvimg;

    // Loop through tiles.
    for (r = ry; r < ry + rh; r += sh) {
      for (c = rx; c < rx + rw; c += sw) {
        int cw = sw;
        int ch = sh;

        if (rx + rw - c < sw) cw = rx + rw - c;   // Cut off right edge.
        if (ry + rh - r < sh) ch = ry + rh - r;   // Cut off bottom edge.

        // Sub encoding.
        st = readBufferedByte (rfb.is_rect);
        bytes++;

        // Check for raw hextile.
        if ((st & RFBproto.HextileRaw) != 0) {
          drawHextileRawRect (c, r, cw, ch, swap);
          continue;
        }

        // Read bg color bits, if there's been a change:
        if ((st & RFBproto.HextileBackgroundSpecified) != 0) {
          bcol = readBufferedByte (rfb.is_rect);
          bytes++;
        }

        // Draw bg:
        gvimg.setColor (colors[bcol]);
        gvimg.fillRect(c, r, cw, ch);

        // Read fg color bits, if there's been a change:
        if ((st & RFBproto.HextileForegroundSpecified) != 0) {
          fcol = readBufferedByte (rfb.is_rect);
          bytes++;
        }

        // Read and draw subrects, if any:
        if ((st & RFBproto.HextileAnySubrects) != 0) {
          ns_size = readBufferedByte (rfb.is_rect);   // Read number of subrect
          bytes ++;

          gvimg.translate(c, r);
          if ((st & RFBproto.HextileSubrectsColoured) != 0) {
            // Colored subrects.
            for (int i = 0; i < ns_size; i++) {
              fcol = readBufferedByte (rfb.is_rect);  // Read fg color.
              int xy = readBufferedByte (rfb.is_rect);
              int wh = readBufferedByte (rfb.is_rect);

              gvimg.setColor (colors[fcol]);
              gvimg.fillRect((xy >> 4) & 15, (xy) & 15,
                             ((wh >> 4) & 15) + 1, (wh & 15) + 1);
            }
            bytes += ns_size*3;
          } else {
            // Subrects in foreground color.
            gvimg.setColor (colors[fcol]);

            // Read and draw subrect values.
            for (int i = 0; i < ns_size; i++) {
              int xy = readBufferedByte (rfb.is_rect);
              int wh = readBufferedByte (rfb.is_rect);

              gvimg.fillRect((xy >> 4) & 15, (xy) & 15,
                             ((wh >> 4) & 15) + 1, (wh & 15) + 1);
            }

            bytes += ns_size*2;
          }
          gvimg.translate(-c, -r);
        }
      }
    }

    finishBufferedReading(rfb.is_rect);
    rfb.min.increaseCounters(bytes);
  }

  //------------------------------------------------------------------------
  //  Draw Tight Rect:
  //------------------------------------------------------------------------
  public final void drawTightRect (int x, int y, int w, int h) throws IOException {
    drawTightRect0 (x, y, w, h, null, 0, 0, 0);
  }

  //------------------------------------------------------------------------
  //  Tight full color encoding with CACHE.
  //------------------------------------------------------------------------
  public final void drawTightCachedRect (int x, int y, int w, int h)
    throws IOException {

    checkRectBounds(x, y, w, h);
    int comp_ctl  = rfb.is_rect.read ();
    int comp_id   = (comp_ctl >> 4) & 0x03; // which Z stream?
    int filt_id   = (comp_ctl >> 4) & 0x0C; // what filter type?
    int subenc    = comp_ctl & 0x0F;

    byte[] data;
    byte[] compressed;
    int compressedDataLen, metaLen;

    int sub_w   = sw;             //  cache tile width
    int sub_h   = sh;             //  cache tile height
                                  // some temporary variables:
    int sub_y   = 0;
    int sub_h2  = 0;

    //  which bit depth of subencoding:
    int bpp;
    int divisor;
    switch (subenc) {
      case RFBproto.Tight1BitBlackWhite:  bpp = RFBproto.Tight1BitFullColorBlackWhite; divisor = 8; break; //  1-BIT PIXEL TYPE
      case RFBproto.Tight2BitGrayscale:  bpp = RFBproto.Tight2BitFullColorGrayscale; divisor = 4; break; //  2-BIT GRAYSCALES
      case RFBproto.Tight4BitGrayscale:  bpp = RFBproto.Tight4BitFullColorGrayscale; divisor = 2; break; //  4-BIT GRAYSCALES
      case RFBproto.Tight4Bit16Colors:  bpp = RFBproto.Tight4BitFullColor16Colors; divisor = 2; break; // 16-COLOR PALETTE
      case RFBproto.Tight8Bit256Colors:  bpp = 0;  divisor = 1; break; //  8-BIT, full color
      default: return;                       //  REDIRECT ON ERROR.
    }

    if ((long) w * h / divisor > timgtempb.length)
      throw new IOException (T.__("Incorrect rectangle:") + " "
                             + x + "," + y + " " + w + "x" + h);

    if (y % sub_h != 0) {
      sub_y = (y/sub_h + 1) * sub_h - y; // cut off the uppper part.
    }
    if ((y + h) % sub_h != 0)             // cut off the bottom part.
      sub_h2 = (((y + h) / sub_h) * sub_h - y);
    else       sub_h2 = h;

    // One metarect byte per cache tile:
    metaLen = (w/sub_w) * (sub_h2/sub_h);
    data = new byte [metaLen];

    // everything has arrived w/o compression:
    if (metaLen < RFBproto.TightMinToCompress) {
      // Even if filter in action, we HAVE to read:
      rfb.is_rect.readFully (data, 0, metaLen);
    } else { // .. if compressed:
      // Read the data from the stream:
      compressedDataLen = rfb.readCompactLen();
      compressed = new byte [compressedDataLen];
      rfb.is_rect.readFully (compressed, 0, compressedDataLen);
      // Now it's time for decompression:
      if (tightInflaters[comp_id] == null)
        tightInflaters[comp_id] = new Inflater();
      Inflater myInflater = tightInflaters[comp_id];
      myInflater.setInput(compressed, 0, compressedDataLen);
      try {
        myInflater.inflate(data, 0, metaLen);
      }
      catch (DataFormatException e)  {
        throw new IOException (e.toString());
      }
    } //endif .. try to decompress

    // Now the metarect is in data[], whether it was compressed or not.

    // If tile is either completely cached or completely uncached, then:
    if (filt_id == RFBproto.TightCacheAll) {
      //  Read the cached part and uncached part of whole rectangle:
      readCacheMetaRect ( x, y, w, h, data, filt_id, sub_w, divisor);

      //  After this, just draw the drawXBitFullColor of this MetaRect:
      drawXBitFullColor (x, y, w, h, bpp);
      // Update image:
      timgsrc.newPixels (x, y, w, h);
      gvimg.setClip (x, y, w, h);
      gvimg.drawImage (timg, 0, 0, null);
      gvimg.setClip (0, 0, mysize.width, mysize.height);
    } else
      //  Not a cache rect. Just do the ordinary drawTightFullColor() thingie.
      drawTightRect0 (x, y, w, h, data, filt_id, sub_w, divisor);
  }

  //------------------------------------------------------------------------
  //  Tight full color encoding without cache.
  //------------------------------------------------------------------------
  public final void drawTightRect0
    ( int x, int y, int w, int h,
      byte[] metarect, int filt_id, int sub_w, int divisor) throws IOException {
    int st = 0;       // Subencoding
    int bytes = 1;    // counter for read bytes

    int comp_id = 0;  // Z stream used for decompression
    RFBproto rfb = this.rfb;

    int rowSize = 0;
    int palSize = 0;
    int recordRowSize = w;
    int tl = 0;
    int[] tempPalette = new int[2];
    byte[] data;
    int compressedDataLen;        // len of compressed data

    checkRectBounds(x, y, w, h);

    // Read subencoding
    st = rfb.is_rect.read ();

    // Clean out the previous Z-lib streams:
    for (int i = 0; i < 4; i++) {
      if (((st & 0x01) != 0) && (tightInflaters[i] != null)) {
        tightInflaters[i] = null;
      }
      st >>= 1;   // Discard the bit of comp_id we used.
    }

    if (st > RFBproto.TightMaxSubencoding) // It has to be 0x00 to 0x0F!
      throw new IOException ( T.__("Incorrect tight subencoding:") + " " + st);

    // If it's a "fill" subencoding, everything will be more easy.
    if ((st == RFBproto.TightFill) || ( st == RFBproto.TightFillXBit)) {
      // Read one byte depending on filter id:

      if (st == RFBproto.TightFill) {
        // read FULL COLOR value of the full rect:
        gvimg.setColor (colors[rfb.is_rect.read ()]);
        bytes++;
      }
      else { //  if st==0x0F
        // read BIT COLOR value of the full rect:

        switch (rfb.is_rect.read ()) {
          case RFBproto.Tight1BitBlackWhite: { tl = tightLUT1BitFullColorBlackWhite[rfb.is_rect.read ()];
            break; }
          case RFBproto.Tight2BitGrayscale: { tl = tightLUT2BitFullColorGrayscale[rfb.is_rect.read ()];
            break; }
          case RFBproto.Tight4BitGrayscale: { tl = tightLUT4BitFullColorGrayscale[rfb.is_rect.read ()];
            break; }
          case RFBproto.Tight4Bit16Colors: { tl = tightLUT4BitFullColor16Colors[rfb.is_rect.read ()];
            break; }
        }
        gvimg.setColor (new Color (tl));
            bytes += 2;
      }
      gvimg.fillRect (x, y, w, h);
      rfb.min.increaseCounters(bytes);
      return;
    } // end "fill"

    // Not a fill: BASIC, optionally with an explicit filter.

    tl = 0;
    if ((st | 0x03) == RFBproto.TightExplicitFilter) { // explicit filter follows
      int filter = rfb.is_rect.read ();
      bytes++;
      int filterId = filter & 0x0F;
      int palType  = (filter >> 4) & 0x0F;

      if (filterId == RFBproto.TightFilterPalette) {  // a PALETTE
        // With PALETTE, there follows the palette length value:
        palSize = rfb.is_rect.read () + 1;
        bytes++;
        if (palSize != 2)
          throw new IOException (T.__("Incorrect tight palette size:") + " " + palSize);

        switch (palType) {
          case RFBproto.Tight1BitBlackWhite: {
            tl = rfb.is_rect.read ();
            bytes++;
            tempPalette[0] = tightLUT1BitFullColorBlackWhite[tl >> 1];
            tempPalette[1] = tightLUT1BitFullColorBlackWhite[tl & 0x01];
            break; }

          case RFBproto.Tight2BitGrayscale: {
            tl = rfb.is_rect.read ();
            bytes++;
            tempPalette[0] = tightLUT2BitFullColorGrayscale[tl >> 2];
            tempPalette[1] = tightLUT2BitFullColorGrayscale[tl & 0x03];
            break; }

          case RFBproto.Tight4BitGrayscale: {
            tl = rfb.is_rect.read ();
            bytes++;
            tempPalette[0] = tightLUT4BitFullColorGrayscale[tl >> 4];
            tempPalette[1] = tightLUT4BitFullColorGrayscale[tl & 0x0F];
            break; }

          case RFBproto.Tight4Bit16Colors: {
            tl = rfb.is_rect.read ();
            bytes++;
            tempPalette[0] = tightLUT4BitFullColor16Colors[tl >> 4];
            tempPalette[1] = tightLUT4BitFullColor16Colors[tl & 0x0F];
            break; }

          default: {
            tempPalette[0] = tightLUT8BitFullColor256Colors[rfb.is_rect.read ()];
            tempPalette[1] = tightLUT8BitFullColor256Colors[rfb.is_rect.read ()];
            bytes += 2;
            break; }
        }
        // This 2-color palette will be used later:

        recordRowSize = (w + 7) / 8;
      } else if (filterId != RFBproto.TightFilterCopy) {
        throw new IOException (T.__("Incorrect tight filter id:") + " " + filterId);
      }
    } else // no explicit filter: row size depends on the bit depth
        if (st == RFBproto.Tight1BitFullColorBlackWhite) recordRowSize = (w + 7) / 8;
    else if (st == RFBproto.Tight2BitFullColorGrayscale) recordRowSize = (w +  3) / 4;
    else if (st == RFBproto.Tight4BitFullColorGrayscale || st == RFBproto.Tight4BitFullColor16Colors) recordRowSize = (w +  1) / 2;

    rowSize = recordRowSize * h;

    if (palSize != 2 && rowSize > timgtempb.length)
      throw new IOException (T.__("Incorrect rectangle:") + " "
                             + x + "," + y + " " + w + "x" + h);

    // Need we to decompress?
    if (rowSize < RFBproto.TightMinToCompress) {
      // If uncompressed, can drawn right away:
      if (palSize == 2)           // process 2color palette stream
      {
        data = new byte [rowSize];
        rfb.is_rect.readFully (data, 0, rowSize);
        drawMonoData (x, y, w, h, data, tempPalette);
      }
      else {   // process raw & litpal stream... same thing as drawing
        rfb.is_rect.readFully (timgtempb, 0, rowSize);
        drawXBitFullColor (x, y, w, h, st);
      }
    } // end of drawing uncompressed data

    else {    // --- drawing compressed data
      // Read length:
      compressedDataLen = rfb.readCompactLen();
      // now read an amount of bytes:
      data = new byte [compressedDataLen];
      rfb.is_rect.readFully (data, 0, compressedDataLen);

      // select proper stream for decompression:
      if ((st &0x08) != 0) comp_id = 0;
      else                 comp_id = (st & 0x03);

      if (tightInflaters[comp_id] == null)
          tightInflaters[comp_id] = new Inflater();

      Inflater myInflater = tightInflaters[comp_id];
      myInflater.setInput(data, 0, compressedDataLen);

      try {
        if (palSize == 2) {       // process 2color palette stream
          data = new byte [rowSize];
          myInflater.inflate(data, 0, rowSize);
          drawMonoData (x, y, w, h, data, tempPalette);
        } else {                  // process raw & litpal stream... same thing as drawing
          myInflater.inflate(timgtempb, 0, rowSize);

          if (metarect != null) {
            // read the cache metarect:
            readCacheMetaRect ( x, y, w, h, metarect,
                                filt_id, sub_w, divisor);
          }
          drawXBitFullColor(x, y, w, h, st);
        }
      } catch (DataFormatException e)
      { throw new IOException (e.toString()); }

    }  //- end of drawing compressed data

    // Update image
    timgsrc.newPixels (x, y, w, h);
    gvimg.setClip (x, y, w, h);
    gvimg.drawImage (timg, 0, 0, null);
    gvimg.setClip (0, 0, mysize.width, mysize.height);
    rfb.min.increaseCounters(bytes);
    return;
  }

  //---------------------------------------------------------------------------
  //     *****     READ CACHE META RECTANGLE     *****
  //---------------------------------------------------------------------------
  public void readCacheMetaRect ( int x, int y, int w, int h,
                           byte[] metarect, int filt_id,
                           int tile_size, int bpp_divisor) {
    int cc        = 0;  // cache slot of the current tile
    int c_w = tile_size;  // cache tile width
    int c_h = tile_size;  // cache tile height
    // a few temps~
    int i, j;
    int sub_y   = 0;
    int sub_h2  = 0;

    int j0;   //  row index in tile

    byte nb = 0;  // temp value of ONE byte of metarect

    int data_i = 0;  // index and position inside "buf" array

    if (y % tile_size != 0) {
        // cut off the upper part.
      sub_y = (y/tile_size + 1) *  tile_size - y;
    }


    if ((y + h) % tile_size != 0) // cut off the bottom part:
        sub_h2 = (((y + h)/tile_size) * tile_size - y);
    else                  sub_h2 = h;

    if (filt_id == RFBproto.TightCacheMix)  // mixed cached/uncached area
      {
        byte[] buf = timgtempb;       //  data from uncompressed rawrect
        byte[] bufcache = timgtempbcache;  //  same size - will be overwritten

        // read from beginning till first full tile line
        if (sub_y != 0) {
          System.arraycopy(buf, 0, bufcache, 0, w * sub_y/bpp_divisor );
          data_i += w*sub_y/bpp_divisor;
        }


        // now we have a Meta Rect vertically cut to a whole number of tiles
        for (j = sub_y; j < sub_h2; j += c_h) {      //  ROW of tiles:
          for (j0 = 0; j0 < c_h; j0++) {             //  line inside the tiles
            for (i = 0; i < w; i += c_w) {           //  column of tiles
              nb = metarect[(j / c_h) * (w / c_w) + i / c_w];
              cc = nb & RFBproto.TightCacheClientIndex;

              // If this particular tile has to be updated, save its line:
              if ((nb & RFBproto.TightTileCached) == 0) {
                tightCacheTiles[((y+j)/c_h) * (mysize.width /tile_size) + (x+i)/c_w].
                    saveDataStream( cc, j0 * (c_w / bpp_divisor), (c_w / bpp_divisor),
                                    buf, data_i);
                data_i += c_w / bpp_divisor;
              }
              // take the tile line from the cache:
              tightCacheTiles[((y+j)/c_h) * (mysize.width /tile_size) + (x+i)/c_w].
                  restoreDataStream(cc, j0 * (c_w / bpp_divisor), (c_w / bpp_divisor),
                                    bufcache, ((j+j0)*w + i)/bpp_divisor);
            }
          }
        }  // for every LINE of TILES


        if (sub_h2 != h) {  // uncompressed stream still has data left:
          System.arraycopy(buf, data_i, bufcache, j * w / bpp_divisor,
                           (h - sub_h2) * w / bpp_divisor);
          data_i +=  (h - sub_h2) * w / bpp_divisor;
        }

        System.arraycopy(bufcache, 0, buf, 0, w * h / bpp_divisor);

        // all data is written and buffered in buf;
        // return to main drawing function:

      } //  end: if (filt_id == 0x08)  // mixed cached/uncached area

    else // rect has filter bit 2 set: it's not mixed, it's completely cached
    if (filt_id == RFBproto.TightCacheNone)  {

      byte[] buf = timgtempb; //  data from uncompressed rawrect

      for (j = sub_y; j < sub_h2; j += c_h) {      //  ROW of tiles
        for (i = 0; i < w; i += c_w) {  //  column of tiles
            cc = metarect[(j / c_h) * (w / c_w) + i / c_w];
            cc &= RFBproto.TightCacheClientIndex;
            // save the tile to the cache, line by line
            for (j0 = 0; j0 < c_h; j0++) {
              tightCacheTiles[(y+j)/c_h * (mysize.width /tile_size) + (x+i)/c_w].
                        saveDataStream( cc, j0 * (c_w / bpp_divisor), (c_w / bpp_divisor),
                                        buf, ((j+j0)*w + i) / bpp_divisor);
            }             // loop thru tile line
        }                 // for every TILE of this tileline
      }                   // for every TILELINE of METARECT
    }                     // END: if full "cached rect"

    // rect is NOT a cache rect at all:
    else {
      byte[] buf = timgtempb; //  data from uncompressed rawrect

            // take rect from cache
      for (j = 0; j < h; j += c_h) {      //  ROW of tiles
        for (i = 0; i < w; i += c_w) {  //  column of tiles
          cc = metarect[(j / c_h) * (w / c_w) + i / c_w];
          cc &= RFBproto.TightCacheClientIndex;
          //  restore the tile, line by line:
          for (j0 = 0; j0 < c_h; j0++) {
            tightCacheTiles[(y+j)/c_h * (mysize.width /tile_size) + (x+i)/c_w].
                        restoreDataStream( cc, j0 * (c_w / bpp_divisor), (c_w / bpp_divisor),
                                           buf, ((j+j0)*w + i) / bpp_divisor);
          }           // loop thru tile line
        }             // for every TILE of this tileline
      }               // for every TILELINE of METARECT
    }                 // END: not a cache rect at all
    return;
  }                   // END : READ CACHE METAR

  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------
  public void dispose() {
    if (timg != null) timg.flush ();
    if (simg != null) simg.flush ();
    if (vimg != null) vimg.flush ();
    if (gvimg != null) gvimg.dispose ();
  }

  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------
  private final void drawMonoData(int x, int y, int w, int h, byte[] data, int[] palette)
      throws IOException {
    int[] pixd = timgmemi;
    int row_start = y * rfb.framebufferWidth + x;
    int data_i = 0;
    int i = 0, j;
    int bitCnt = 0, bit = 0;
    int pixc = 0;
    int row_lim   = (w + 7)/8;  //round it up

    for (j = 0; j < h; j++) {
      data_i = j * row_lim;
      // all full bytes of the line:
      for (i = 0; i < (w/8); i++) {
        pixc = (data[data_i + i] & 0xFF);
        for (bitCnt = 7; bitCnt >= 0; bitCnt--) {
          bit = (pixc >> bitCnt) & 1;
          pixd[row_start++] = palette[bit];
        }
      }
      // remaining pixels of the line:
      for (bitCnt = 7; bitCnt >= 8 - w % 8; bitCnt--) {
        pixc = (data[data_i + i] & 0xFF);
        bit = (pixc >> bitCnt) & 1;
        pixd[row_start++] = palette[bit];
      }
      row_start += (rfb.framebufferWidth - w);
    }    // end j
  } // end drawMonoData

  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------

  private final void drawXBitFullColor (int x, int y, int w, int h, int st)
      throws IOException {

    int pack_store_pos     = 0;
    int screen_draw_pos    = y * (rfb.framebufferWidth) + x;
    int bit                = 0;
    int tl, tl2;            // Temp values of packed byte and pixel
    int i=0, j=0, k=0;

    byte[] src = timgtempb;
    int[]  pixd = timgmemi;


    switch(st) {
      // 1-bit palette data processing
      case RFBproto.Tight1BitFullColorBlackWhite:  {    // 1-BIT BLACK+WHITE:

        int word_count1 = w / 8;    // full bytes per line
        int bit_count   = w % 8;    // pixels left over
        int[] xLUT = tightLUT1BitFullColorBlackWhite;
        while (j++ < h) {

          while (i++ < word_count1) {
            tl = (src[pack_store_pos++] & 0xFF);
            for (k = 7; k >= 0; k--) {
              bit = (tl >> k) & 1;
              tl2 = xLUT[bit];
              pixd[screen_draw_pos ++] = tl2;
            }
          }
          if (bit_count != 0) {
            tl = (src[pack_store_pos++] & 0xFF);
            for (k = 7; k > 7 - bit_count; k--) {
              bit = (tl >> k) & 1;
              tl2 = xLUT[bit];
              pixd[screen_draw_pos ++] = tl2;
            }
          }
          // Wrap up the j-th line; jump to next line
          screen_draw_pos += (rfb.framebufferWidth - w);
          i=0;
        }           // loop thru ALL lines
        break;
      }             // casexbitFC: 1-bit black+white

      // 2-bit palette data processing
      case RFBproto.Tight2BitFullColorGrayscale: {  // 2-BIT GRAYSCALES:
        int word_count1 = w / 4;    // full bytes per line
        int bit_count   = w % 4;    // pixels left over
        int[] xLUT = tightLUT2BitFullColorGrayscale;

        while (j++ < h) {

          while (i++ < word_count1) {
            tl = (src[pack_store_pos++] & 0xFF);
            for (bit = 6; bit >= 0; bit -= 2) {
              tl2 = xLUT[(tl >> bit) & 3];
              pixd[screen_draw_pos ++] = tl2;
            }
          }
          if (bit_count != 0) {
            tl = (src[pack_store_pos++] & 0xFF);
            for (bit = 6; bit > 6 - bit_count * 2; bit -= 2) {
              tl2 = xLUT[(tl >> bit) & 3];
              pixd[screen_draw_pos ++] = tl2;
            }
          }
          // Wrap up jth line; jump to next line
          screen_draw_pos += (rfb.framebufferWidth - w);
          i=0;
        }         // loop thru ALL lines
        break; }  // casexbitFC: 2-bit grayscale


        // 4-bit palette data processing
      case RFBproto.Tight4BitFullColorGrayscale:
      case RFBproto.Tight4BitFullColor16Colors: {  // 4-BIT ..

        int[] xLUT;
        if (st == RFBproto.Tight4BitFullColor16Colors)
          xLUT = tightLUT4BitFullColor16Colors;
        else
          xLUT = tightLUT4BitFullColorGrayscale;
        int word_count1 = w / 2;    // full bytes per line
        int bit_count   = w % 2;    // pixels left over
        while (j++ < h) {

          while (i++ < word_count1) {
            tl = (src[pack_store_pos++] & 0xFF);
            pixd[screen_draw_pos++] = xLUT[(tl >> 4) & 0xF];
            pixd[screen_draw_pos++] = xLUT[(tl) & 0xF];
          }
          if (bit_count != 0) {
            tl = (src[pack_store_pos++] & 0xFF);
            pixd[screen_draw_pos++] = xLUT[(tl >> 4) & 0xF];
          }
          // Wrap up jth line; jump to next line
          screen_draw_pos += (rfb.framebufferWidth - w);
          i=0;
        }         // loop thru ALL lines
        break;
      }
        // 8-BIT full colors
      default: {    // st == 0x00
        int[] xLUT = tightLUT8BitFullColor256Colors;
        while (j++ < h) {

          while (i++ < w) {
            pixd[screen_draw_pos++] = xLUT[(src[pack_store_pos++] & 0xFF)];
          }
          // Wrap up jth line; jump to next line
          screen_draw_pos += (rfb.framebufferWidth - w);
          i=0;
        }           // loop thru ALL lines
        break; }    // casexbitFC: 8-bit full colors
    }               // Switch for all stile bit encodings
    return;
  }                 // drawXBitFullColor


  //------------------------------------------------------------------------
  //  CREATE TIMG, a MemoryImageSource, which reflects the contents of
  //  integer array "timgmemi". A connected image "timg" will blit on screen.
  //------------------------------------------------------------------------
  private void createTImg (Dimension siz) {
    Dimension size = new Dimension (siz);

    if (size.width % sw != 0) {
      size.width = (size.width/sw + 1)*sw;
    }
    if (size.height % sh != 0) {
      size.height = (size.height/sh + 1)*sh;
    }

    if (tightInflaters == null) {
      tightInflaters = new Inflater[4];
      timgtempb   = new byte [64 * 1024];
      timgtempbcache  = new byte [64 * 1024];
    }

    if (timg != null)
      timg.flush ();

    timgmemi = new int [size.width * size.height];
    timgsrc = new MemoryImageSource (mysize.width, mysize.height,
        timgmemi, 0, mysize.width);
    jimgsrc = timgsrc;
    timgsrc.setAnimated (true);
    timgsrc.setFullBufferUpdates (false);
    timg = comp.createImage (timgsrc);
  }

  //------------------------------------------------------------------------
  //  To abstract from the RGB color encoding we have to leave behind the
  //  local 256-color byte palette:
  //------------------------------------------------------------------------
  private final void colorDecode (int[] pixd, byte[] pixs, int offd, int w, int h, int stride) {
    int i, j;
    int srcoff = 0;
    int tl = 0;
    for (j = offd; h-- > 0; j += stride - w) {
      for (i = w; i-- > 0;) {
        tl = intcolors[0xFF & pixs[srcoff++]];
        pixd[j++] = tl;
      }
    } // y++
  }

  //------------------------------------------------------------------------
  // Init Lookup Tables for different 1-to-4 bit Full Color
  //------------------------------------------------------------------------
  private final void initTightLUTXBitFullColor() {
  //------------------------------------------------------------------------

    tightLUT1BitFullColorBlackWhite    = new int[ 2];  //  black, white
    tightLUT2BitFullColorGrayscale     = new int[ 4];
    tightLUT4BitFullColorGrayscale     = new int[16];
    tightLUT4BitFullColor16Colors      = new int[16];
    tightLUT8BitFullColor256Colors     = intcolors     ;

    tightLUT1BitFullColorBlackWhite[ 0] = new Color (0,   0,   0  ).getRGB();
    tightLUT1BitFullColorBlackWhite[ 1] = new Color (255, 255, 255).getRGB();

            //---------------------  4 grey scales palette
    tightLUT2BitFullColorGrayscale[ 0] = new Color (0,   0,   0).getRGB();
    tightLUT2BitFullColorGrayscale[ 1] = new Color (128, 128, 128).getRGB();
    tightLUT2BitFullColorGrayscale[ 2] = new Color (192, 192, 192).getRGB();
    tightLUT2BitFullColorGrayscale[ 3] = new Color (255, 255, 255).getRGB();

            //---------------------  16 grey scales palette
    tightLUT4BitFullColorGrayscale[ 0] = new Color (0,    0,   0).getRGB();
    tightLUT4BitFullColorGrayscale[ 1] = new Color (33,  33,   33).getRGB();
    tightLUT4BitFullColorGrayscale[ 2] = new Color (50,  50,   50).getRGB();
    tightLUT4BitFullColorGrayscale[ 3] = new Color (67,  67,   67).getRGB();
    tightLUT4BitFullColorGrayscale[ 4] = new Color (92,  92,   92).getRGB();
    tightLUT4BitFullColorGrayscale[ 5] = new Color (105, 105, 105).getRGB();
    tightLUT4BitFullColorGrayscale[ 6] = new Color (117, 117, 117).getRGB();
    tightLUT4BitFullColorGrayscale[ 7] = new Color (134, 134, 134).getRGB();
    tightLUT4BitFullColorGrayscale[ 8] = new Color (151, 151, 151).getRGB();
    tightLUT4BitFullColorGrayscale[ 9] = new Color (163, 163, 163).getRGB();
    tightLUT4BitFullColorGrayscale[10] = new Color (178, 178, 178).getRGB();
    tightLUT4BitFullColorGrayscale[11] = new Color (193, 193, 193).getRGB();
    tightLUT4BitFullColorGrayscale[12] = new Color (209, 209, 209).getRGB();
    tightLUT4BitFullColorGrayscale[13] = new Color (226, 226, 226).getRGB();
    tightLUT4BitFullColorGrayscale[14] = new Color (240, 240, 240).getRGB();
    tightLUT4BitFullColorGrayscale[15] = new Color (255, 255, 255).getRGB();

            //---------------------  16 color palette
    tightLUT4BitFullColor16Colors [ 0] = new Color (0,    0,   0).getRGB();
    tightLUT4BitFullColor16Colors [ 1] = new Color (128,  0,   0).getRGB();
    tightLUT4BitFullColor16Colors [ 2] = new Color (255,  0,   0).getRGB();
    tightLUT4BitFullColor16Colors [ 3] = new Color (0,  128,   0).getRGB();
    tightLUT4BitFullColor16Colors [ 4] = new Color (128,128,   0).getRGB();
    tightLUT4BitFullColor16Colors [ 5] = new Color (255,255,   0).getRGB();
    tightLUT4BitFullColor16Colors [ 6] = new Color (0,  255,   0).getRGB();
    tightLUT4BitFullColor16Colors [ 7] = new Color (0,    0, 128).getRGB();
    tightLUT4BitFullColor16Colors [ 8] = new Color (128,  0, 128).getRGB();
    tightLUT4BitFullColor16Colors [ 9] = new Color (0,  128, 128).getRGB();
    tightLUT4BitFullColor16Colors [10] = new Color (128,128, 128).getRGB();
    tightLUT4BitFullColor16Colors [11] = new Color (192,192, 192).getRGB();
    tightLUT4BitFullColor16Colors [12] = new Color (255,  0, 255).getRGB();
    tightLUT4BitFullColor16Colors [13] = new Color (0,  255, 255).getRGB();
    tightLUT4BitFullColor16Colors [14] = new Color (255,255, 255).getRGB();
    tightLUT4BitFullColor16Colors [15] = new Color (0,    0, 255).getRGB();

  }

  //------------------------------------------------------------------------
  // Renderer interface methods:
  //------------------------------------------------------------------------
  public void setNewTightCacheSize() {
    if (rfb.profile.encoding.isTightCacheUsed ()) {
      if (tightCacheTiles != null) {
        deinitTightCache();
        System.gc();
      }
      initTightCache();
    }
  }
  // Enable/disable tight cache ability
  public void enableTightCache (boolean b) {
    if (b) {
      if (tightCacheTiles == null) initTightCache();
    } else {
      if (tightCacheTiles != null) deinitTightCache();
    }
  }

  //------------------------------------------------------------------------
  //  INIT HASH for T I G H T CACHE
  //------------------------------------------------------------------------
  public void initTightCache() {

    int tile_x = rfb.framebufferWidthPadded  / sw;
    int tile_y = rfb.framebufferHeightPadded / sh;

    tightCacheTiles = new TightCacheTile[tile_x * tile_y];

    //  Constructor:
    //    TightCacheTile( int slotNumbers, int tileBytes)
    for (int i = 0; i < tightCacheTiles.length; i++) {
      tightCacheTiles[i] =
        new TightCacheTile(RFBproto.TightCacheBufferDepth, sw*sh);
    }
  }

  //------------------------------------------------------------------------
  //  DEINIT HASH for T I G H T CACHE
  //------------------------------------------------------------------------
  public void deinitTightCache() {
    tightCacheTiles = null;
  }

  //------------------------------------------------------------------------
  //  Draw LRLE-encoded rectangle.
  //  Parameters: see RFB protocol specification.
  //------------------------------------------------------------------------
  public void drawLRLERect(long encoding, int x, int y, int w, int h)
      throws IOException {
    throw new IOException (T.__("Byte color LRLE encoding not implemented"));
  }

  //---------------------------------------------------------------------------
}
