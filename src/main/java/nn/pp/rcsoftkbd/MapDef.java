/*
 * Holds one key's label: its key number, the text drawn on it, and its slice index in the key
 * image, or NOIMAGE to draw the text instead.
 */
package nn.pp.rcsoftkbd;

public class MapDef {
        public short keynr;
        public String keychar;
        public short imgidx;
        public static final short NOIMAGE = -1;

                
        /**
         * The int arguments are cast to short, so values outside the short range wrap.
         */
        public MapDef(int keynr, String keychar, int image) {
			this.keynr   = (short)keynr;
			this.keychar = keychar;
			this.imgidx  = (short)image;
        }
        
        public MapDef(int keynr, String keychar) {
			this(keynr, keychar, NOIMAGE);
        }
}
