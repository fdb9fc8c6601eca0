/*
 * Keeps the catalogue of RFB encoding choices (modes, predefined link presets, compression levels
 * and colour depths) together with the current selection. It also turns that selection into the
 * encoding numbers a client announces to the server. The init_ arrays are copied into four Vectors
 * at construction, and every lookup walks one of those Vectors by id, display name or short name.
 * The setters change the current compression, colour and lossy flag and report whether anything
 * changed; getRFBEncodings and needsTrueColor then read that state. The hardware flag is fixed at
 * construction and steers both the encoding word and which colour depths are allowed.
 */
package nn.pp.rc;

import java.util.Enumeration;
import java.util.Vector;

public class RFBEncoding {
	//
	// Modes
	//
	protected static final int modeAuto = 0;
	protected static final int modeFix	= 1;
	protected static final int modeAdvanced = 2;
	protected static final int modeDefault = modeAuto;
	/**
	 * Each entry holds an id, a translated display name and an untranslated short name; the
	 * five-argument constructor matches short names, while the set and isColorPossible methods
	 * match display names.
	 */
	protected encMode[] init_modes = {
		new encMode(modeAuto,T.__("Automatic"),"auto"),
		new encMode(modeFix,T.__("Predefined"),"preconf"),
		new encMode(modeAdvanced,T.__("Advanced"),"manual")
	};
	//
	// FixEncods
	//
	protected static final int fixVideoHi 	  = 0;
	protected static final int fixVideo	 	  = 1;
	protected static final int fixLanHi		  = 2;
	protected static final int fixLan		  = 3;
	protected static final int fixDsl		  = 4;
	protected static final int fixUmts		  = 5;
	protected static final int fixIsdn		  = 6;
	protected static final int fixModem	 	  = 7;
	protected static final int fixGprs		  = 8;
	protected static final int fixGsm 		  = 9;
	/**
	 * Used when the requested preset short name matches nothing, so an unknown preset becomes LAN
	 * Hicolor.
	 */
	protected static final int fixDefault	  = fixLanHi;
	/**
	 * Each preset names a compression id, a colour id and the lossy flag that setFixEncoding
	 * copies into the current selection; the last four presets turn lossy on. The comprX and
	 * colorX ids declared further down can be used here because they are compile-time constants.
	 */
	protected encFix[] init_fixEncs = {
		new encFix(fixVideoHi,T.__("Video Optimized Hicolor"),"videohi",comprVideo,colorDefault,false),
		new encFix(fixVideo,T.__("Video Optimized"),"video",comprVideo,color8Bit,false),
		new encFix(fixLanHi,T.__("LAN Hicolor"),"lanhi",comprNone,colorDefault,false),
		new encFix(fixLan,T.__("LAN"),"lan",comprNone,color8Bit,false),
		new encFix(fixDsl,T.__("DSL"),"dsl",comprLevel2,color8Bit,false),
		new encFix(fixUmts,T.__("UMTS"),"umts",comprLevel4,color8Bit,true),
		new encFix(fixIsdn,T.__("ISDN"),"isdn",comprLevel6,color4Bit,true),
		new encFix(fixModem,T.__("Modem"),"modem",comprLevel7,color2Grey,true),
		new encFix(fixGprs,T.__("GPRS"),"gprs",comprLevel8,color2Grey,true),
		new encFix(fixGsm,T.__("GSM"),"gsm",comprLevel9,color1Grey,true)
	};
	//
	// Compression algorithms
	//
	protected static final int comprVideo   = 0; //video
	protected static final int comprNone 	= 1; //0 - no compression
	protected static final int comprLevel1  = 2; //1
	protected static final int comprLevel2  = 3; //2
	protected static final int comprLevel3  = 4; //3
	protected static final int comprLevel4  = 5; //4
	protected static final int comprLevel5  = 6; //5
	protected static final int comprLevel6  = 7; //6
	protected static final int comprLevel7  = 8; //7
	protected static final int comprLevel8  = 9; //8
	protected static final int comprLevel9  = 10;//9
	/**
	 * Fallback for an unknown compression short name in the five-argument constructor: level 0,
	 * Hextile.
	 */
	protected static final int comprDefault = comprNone;
	/**
	 * Colour ids a compression accepts in software mode; setCompression falls back to the first
	 * entry, so 16 Bit replaces an unlisted colour for video and uncompressed, and 8 Bit does so
	 * for the Tight levels.
	 */
	protected int[] colorDepths16_8 = {color16Bit,color8Bit};
	protected int[] colorDepths8421 = {color8Bit,color4Bit,color4Grey,color2Grey,color1Grey};
	/**
	 * After the short name come the RFB encoding, the zlib level that is shifted into the encoding
	 * word, the allowed colours, whether the Tight cache is requested (levels 6 to 9 only) and
	 * whether the hardware LRLE path may be used.
	 */
	protected encCompression[] init_comps = {
		new encCompression(comprVideo,T.__("Video Optimized"),"video",RFBproto.EncodingRawVSC,0,colorDepths16_8,false,true),
		new encCompression(comprNone,T.__("0 - none"),"uncompressed",RFBproto.EncodingHextile,0,colorDepths16_8,false,true),
		new encCompression(comprLevel1,T.__("1 - fastest"),"comp1",RFBproto.EncodingTight,1,colorDepths8421,false,true),
		new encCompression(comprLevel2,T.__("2"),"comp2",RFBproto.EncodingTight,2,colorDepths8421,false,true),
		new encCompression(comprLevel3,T.__("3"),"comp3",RFBproto.EncodingTight,3,colorDepths8421,false,true),
		new encCompression(comprLevel4,T.__("4"),"comp4",RFBproto.EncodingTight,4,colorDepths8421,false,true),
		new encCompression(comprLevel5,T.__("5"),"comp5",RFBproto.EncodingTight,5,colorDepths8421,false,true),
		new encCompression(comprLevel6,T.__("6"),"comp6",RFBproto.EncodingTight,6,colorDepths8421,true,true),
		new encCompression(comprLevel7,T.__("7"),"comp7",RFBproto.EncodingTight,7,colorDepths8421,true,true),
		new encCompression(comprLevel8,T.__("8"),"comp8",RFBproto.EncodingTight,8,colorDepths8421,true,true),
		new encCompression(comprLevel9,T.__("9 - best"),"comp9",RFBproto.EncodingTight,9,colorDepths8421,true,true)
	};
	//
	// Colordepths
	//
	protected static final int color16Bit 	=	0;
	protected static final int color8Bit	=	1;
	protected static final int color4Bit	=	2;
	protected static final int color4Grey	=   3;
	protected static final int color3Grey	=   4;
	protected static final int color2Grey	=	5;	
	protected static final int color1Grey	=	6;	
	protected static final int colorDefault = 	color16Bit;
	/**
	 * Each depth carries the Tight subformat used in software mode and the lossy and lossless LRLE
	 * subencodings used in hardware mode; only 16 Bit needs a true-colour renderer, and its Tight
	 * subformat is 0.
	 */
	protected encColorDepth[] init_colors = {
		new encColorDepth(color16Bit,T.__("16 Bit Hicolor"),"color_16bpp",0,RFBproto.LRLESubenc15bitDirectLossy,RFBproto.LRLESubenc15bitDirectLossless,true),
		new encColorDepth(color8Bit,T.__("8 Bit - 256 Colors"),"color_8bpp",RFBproto.Tight8Bit256Colors,RFBproto.LRLESubenc7bitDirectLossy,RFBproto.LRLESubenc7bitDirectLossless,false),
		new encColorDepth(color4Bit,T.__("4 Bit - 16 Colors"),"color_4bpp",RFBproto.Tight4Bit16Colors,RFBproto.LRLESubenc4bitPaletteLossy,RFBproto.LRLESubenc4bitPaletteLossless,false),
		new encColorDepth(color4Grey,T.__("4 Bit - Grayscale"),"grey_4bpp",RFBproto.Tight4BitGrayscale,RFBproto.LRLESubenc4bitGreyLossy,RFBproto.LRLESubenc4bitGreyLossless,false),
		new encColorDepth(color2Grey,T.__("2 Bit - Grayscale"),"grey_2bpp",RFBproto.Tight2BitGrayscale,RFBproto.LRLESubenc2bitGreyLossy,RFBproto.LRLESubenc2bitGreyLossless,false),
		new encColorDepth(color1Grey,T.__("1 Bit - Black/White"),"grey_1bpp",RFBproto.Tight1BitBlackWhite,RFBproto.LRLESubenc1bitGreyLossy,RFBproto.LRLESubenc1bitGreyLossless,false)
   };
	
	//
	//Vector currently loaded encs
	//
	protected Vector modes;
	protected Vector fixEncs;
	protected Vector comps;
	protected Vector colors;
	//
	//Current encoding
	//
	private boolean supportHw;
	/**
	 * In hardware mode, chooses the lossy rather than the lossless LRLE subencoding of the current
	 * colour.
	 */
	private boolean lossy;
	/**
	 * The two shorter constructors leave the four current fields null; the setters assign
	 * compression and colour, and only the five-argument constructor assigns mode and preset.
	 */
	protected encMode  currentMode;
	protected encFix   currentFix;
	protected encCompression currentComp;
	protected encColorDepth currentColor;
	
	/**
	 * Common base of all catalogue entries; id is the key for lookupParamFromID, name the
	 * translated label and shortname the untranslated key.
	 */
	protected class encodingParam{
		public int id;
		public String shortname;
		public String name;
		
	 	public encodingParam(int id, String name, String shortname) {
			this.id = id;
			this.name = name;
			this.shortname = shortname;
		}
	 	
	 	public String toString() {
	 		return new String( "name="+name+"(short="+shortname+
					    		",id="+id+")");
	 	}
	}
	/**
	 * rfbEncoding and rfbCompressLevel are combined by getRFBEncodings; supportedColors limits
	 * colours only when hardware support is off.
	 */
	protected class encCompression extends encodingParam{
	    public int	 rfbEncoding;
	    public int	 rfbCompressLevel;
	    public int[] supportedColors;
	    public boolean useCache;
	    public boolean useLRLE;
	    public boolean needTrueColor;
		
		public encCompression(int id, String name, String shortname, 
							  int rfbEncoding, int rfbCompressLevel, int[] supportedColors, boolean useCache,boolean useLRLE) {
			super(id,name,shortname);
			this.rfbEncoding = rfbEncoding;
			this.rfbCompressLevel = rfbCompressLevel;
			this.supportedColors = supportedColors;
			this.useCache = useCache;
			this.useLRLE = useLRLE;
		}
	}

	/**
	 * subformat feeds the software encoding word, the two LRLE values the hardware word.
	 */
	protected class encColorDepth extends encodingParam{
		public boolean needTrueColor;
		int	subformat;
		int rfbLRLESubencLossy;
		int rfbLRLESubencLossless;
		
		public encColorDepth(int id, String name,String shortname,
									int subformat,int rfbLRLESubencLossy,int rfbLRLESubencLossless,boolean needTrueColor) {
			super(id,name,shortname);
			this.subformat = subformat;
			this.rfbLRLESubencLossy = rfbLRLESubencLossy;
			this.rfbLRLESubencLossless = rfbLRLESubencLossless;
			this.needTrueColor = needTrueColor;
		}
	}
	/**
	 * Ids of the compression and colour that setFixEncoding resolves through the lookups, plus the
	 * lossy flag it copies.
	 */
	protected class encFix extends encodingParam {
		public int	 compression;
		public int color;
		public boolean useCache;
		public boolean lossy;
				
		public encFix(int id,String name,String shortname,int compression,int color,boolean lossy) {
			super(id,name,shortname);
			
			this.compression = compression;
			this.color = color;
			this.lossy = lossy;
		}
	
	}
	protected class encMode extends encodingParam {
						
		public encMode(int id,String name,String shortname) {
			super(id,name,shortname);		
		}
	
	}
	//
	// END OF CLASS DEFINITIONS
	//
	public RFBEncoding() {
		this(true);
	}
	/**
	 * Starts with lossy off and fills the Vectors; no current selection is made here.
	 */
	public RFBEncoding(boolean supportHw) {
		this.supportHw= supportHw;
		lossy = false;
		initCompressionTypes();
	}

	/** Construct and use one of the default encoding types */
	public RFBEncoding(boolean supportHw,
					   String modeShortName,
					   String fixShortName,
					   String compressionShortName,
					   String colorShortName) {
		// Any short name that matches nothing, including null since equals(null) is false, falls
		// back to its default id; for example four nulls give Automatic, LAN Hicolor, 16 Bit
		// Hicolor and 0 - none.
		this(supportHw);
				
		//Mode
		currentMode = lookupModeFromShortname(modeShortName);
		if(currentMode == null) 
			currentMode = lookupModeFromID(modeDefault);

		//fixEncoding
		currentFix = lookupFixFromShortname(fixShortName);
		if(currentFix == null)
			currentFix = lookupFixFromID(fixDefault);

		//colorDepth
		currentColor = lookupColorFromShortname(colorShortName);
		if(currentColor == null)
			currentColor = lookupColorFromID(colorDefault);

		//compressionType
		currentComp = lookupCompFromShortname(compressionShortName);
		if(currentComp == null)
			currentComp = lookupCompFromID(comprDefault);
		
		// In Predefined mode the preset overrides the separately requested compression and colour
		// and sets lossy; preset gsm, for instance, yields level 9, 1 Bit and lossy on. The preset
		// is found again by its display name.
		if(currentMode.id == modeFix)
			setFixEncoding(currentFix.name);
	}

	/**
	 * initialize encoding lists
	 */

	protected void initCompressionTypes() {
		int i;
		// Entries are appended in array order, so the getXNames lists come out in declaration
		// order.
		modes = new Vector(init_modes.length);
		fixEncs = new Vector(init_fixEncs.length);
		comps = new Vector(init_comps.length);
		colors = new Vector(init_colors.length);
		for(i=0;i<init_modes.length;i++)
			modes.addElement(init_modes[i]);
		for(i=0;i<init_fixEncs.length;i++)
			fixEncs.addElement(init_fixEncs[i]);
		for(i=0;i<init_comps.length;i++)
			comps.addElement(init_comps[i]);
		for(i=0;i<init_colors.length;i++)
			colors.addElement(init_colors[i]);
	}
	/**
	 * Linear scan returning the first entry with this id, or null; the typed lookups below cast
	 * the result, which holds because each Vector is filled from one entry type.
	 */
	protected encodingParam lookupParamFromID(int id,Vector arr) {
		Enumeration e = arr.elements();
		encodingParam param;
		while (e.hasMoreElements()) {
			param = (encodingParam)e.nextElement();
			if(param.id == id)
				return param;
		}
		
		return null;
	}
	/**
	 * Exact match on the translated label, the same strings the getXNames methods return; a null
	 * name never matches.
	 */
	protected encodingParam lookupParamFromName(String paramName,Vector arr) {
		Enumeration e = arr.elements();
		encodingParam param;
		while (e.hasMoreElements()) {
			param = (encodingParam)e.nextElement();
			if(param.name.equals(paramName) )
				return param;
		}
		
		return null;
	}
	protected encodingParam lookupParamFromShortname(String shortname,Vector arr) {
		Enumeration e = arr.elements();
		encodingParam param;
		while (e.hasMoreElements()) {
			param = (encodingParam)e.nextElement();
			if(param.shortname.equals(shortname))
				return param;
		}
		
		return null;
	}
	protected encMode lookupModeFromID(int id) {
		return (encMode)lookupParamFromID(id,modes);
	}
	protected encFix lookupFixFromID(int id) {
		return (encFix)lookupParamFromID(id,fixEncs);
	}
	protected encCompression lookupCompFromID(int id) {
		return (encCompression)lookupParamFromID(id,comps);
	}
	protected encColorDepth lookupColorFromID(int id) {
		return (encColorDepth)lookupParamFromID(id,colors);
	}
	protected encMode lookupModeFromName(String modeName) {
		return (encMode)lookupParamFromName(modeName,modes);
	}
	protected encFix lookupFixFromName(String fixName) {
		return (encFix)lookupParamFromName(fixName,fixEncs);
	}
	protected encCompression lookupCompFromName(String compressionName) {
		return (encCompression)lookupParamFromName(compressionName,comps);
	}
	protected encColorDepth lookupColorFromName(String colorName) {
		return (encColorDepth)lookupParamFromName(colorName,colors);
	}
	protected encMode lookupModeFromShortname(String modeShortname) {
		return (encMode)lookupParamFromShortname(modeShortname,modes);
	}
	protected encFix lookupFixFromShortname(String fixShortname) {
		return (encFix)lookupParamFromShortname(fixShortname,fixEncs);
	}
	protected encCompression lookupCompFromShortname(String compressionShortname) {
		return (encCompression)lookupParamFromShortname(compressionShortname,comps);
	}
	protected encColorDepth lookupColorFromShortname(String colorShortname) {
		return (encColorDepth)lookupParamFromShortname(colorShortname,colors);
	}
	public String toString() {
		return new String(
		"RFBEncoding mode="+currentMode+", fix="+currentFix+
		", compression="+currentComp+", color="+currentColor
		+", lossy="+lossy);
	}
	
	/**
	 * Returns a fixed four-slot array whose unfilled slots stay 0. Only when auto is true and the
	 * mode is Automatic does it send an automatic marker followed by one proposed encoding;
	 * otherwise the current compression and colour are packed into one word by shifting the
	 * subencoding and zlib level into their fields.
	 */
	public int[] getRFBEncodings(boolean auto) {
		int[] enc = new int[4];
		int idx = 0;
		if (auto && currentMode.id == modeAuto) {
			// The automatic proposal ignores the current selection: compression level 5 and 8 Bit
			// colour are fixed here.
			encCompression comp = lookupCompFromID(comprLevel5);
			encColorDepth color = lookupColorFromID(color8Bit);
			
			int encoding;
			if (supportHw)
			{
                encoding = RFBproto.EncodingLRLEHard
                | (color.rfbLRLESubencLossless<<RFBproto.EncodingParamSubencShift)
                | (comp.rfbCompressLevel<<RFBproto.EncodingParamZLIBShift);
                // Gives, for example, [EncodingAutomaticHW, LRLEHard | 7-bit lossless subencoding
                // | 5 shifted to the zlib field, 0, 0].
                enc[idx++] = RFBproto.EncodingAutomaticHW;
			}
			else 
			{
                encoding = comp.rfbEncoding
                | (color.subformat<<RFBproto.EncodingParamSubencShift)
                | (comp.rfbCompressLevel<<RFBproto.EncodingParamZLIBShift);
                // Software variant: Tight with the 8 Bit subformat and level 5, after the software
                // automatic marker.
                enc[idx++] = RFBproto.EncodingAutomaticSW;
			}
			enc[idx++] = encoding;
		}
		else {
            // Every shown compression entry sets useLRLE, so with hardware support this branch is
            // taken whenever the automatic branch is not.
            if (supportHw && currentComp.useLRLE) {
                int encoding = RFBproto.EncodingLRLEHard;
                if (lossy)
                    encoding = encoding|(currentColor.rfbLRLESubencLossy<<RFBproto.EncodingParamSubencShift);
                else
                    encoding = encoding|(currentColor.rfbLRLESubencLossless<<RFBproto.EncodingParamSubencShift);
                encoding = encoding|(currentComp.rfbCompressLevel<<RFBproto.EncodingParamZLIBShift);
                // Only the video entry adds the video-optimisation flag; its zlib level field is
                // 0.
                if (currentComp.id ==comprVideo)
                    encoding |= RFBproto.EncodingParamVideoOptMask;            
                enc[idx++] = encoding;
            }
            else {
                // For example, level 7 with 4 Bit packs Tight, Tight4Bit16Colors and 7 into one
                // word, and because level 7 asks for the cache the array becomes [that word,
                // EncodingUseTightCache, 0, 0].
                int encoding = currentComp.rfbEncoding
                | (currentColor.subformat<<RFBproto.EncodingParamSubencShift)
                | (currentComp.rfbCompressLevel<<RFBproto.EncodingParamZLIBShift);
                if (currentComp.id ==comprVideo)
                    encoding |= RFBproto.EncodingParamVideoOptMask;
                enc[idx++] = encoding;
                if (currentComp.useCache)
                	enc[idx++] = RFBproto.EncodingUseTightCache;
            }
		}
		return enc;
	}
	public boolean isTightCacheUsed() {
		return currentComp.useCache;
	}
	public boolean isModeAuto() {
		return currentMode.id==modeAuto;
	}
	/**
	 * With hardware it is true for LRLE compressions and for Automatic mode; in software only a
	 * non-automatic selection of 16 Bit needs it, so automatic software mode, which proposes 8
	 * Bit, does not.
	 */
	public boolean needsTrueColor() {
		if (supportHw)
			return currentComp.useLRLE || currentMode.id==modeAuto;
		else {
			return currentMode.id!=modeAuto && currentColor.needTrueColor;
		}
	}
	/**
	 * Labels in list order; these are the strings setFixEncoding accepts.
	 */
	public String[] getFixNames() {
		String[] ret = new String[fixEncs.size()];
		Enumeration e = fixEncs.elements();
		encFix fix;
		int i =0;
		while (e.hasMoreElements()) {
			fix = (encFix)e.nextElement();
			ret[i++] =fix.name;
		}
		return ret;
	}
	public String[] getCompressionNames() {
		String[] ret = new String[comps.size()];
		Enumeration e = comps.elements();
		encCompression comp;
		int i =0;
		while (e.hasMoreElements()) {
			comp = (encCompression)e.nextElement();
			ret[i++] =comp.name;
		}
		
		return ret;
	}
	public String[] getColorNames() {
		String[] ret = new String[colors.size()];
		Enumeration e = colors.elements();
		encColorDepth col;
		int i =0;
		while (e.hasMoreElements()) {
			col = (encColorDepth)e.nextElement();
			ret[i++] =col.name;
		}
		
		return ret;
	}
	public String getCurrentFixName() {
		return currentFix.name;
	}
	public String getCurrentCompName() {
		return currentComp.name;
	}
	public String getCurrentColorName() {
		return currentColor.name;
	}
	/**
	 * Hardware accepts any depth; in software the name must be known and listed by the current
	 * compression, so 4 Bit - 16 Colors is refused while 0 - none is selected.
	 */
	public boolean isColorPossible(String colorName) {
		int i;
		if(supportHw)
			return true;
		encColorDepth col = lookupColorFromName(colorName);
		if(col == null)
			return false;
		for(i=0;i<currentComp.supportedColors.length;i++) {
			if (currentComp.supportedColors[i] == col.id)
				return true;
		}
		return false;
	}
	public boolean isHwSupported() {
		return supportHw;
	}
	public boolean isLossy() {
		return lossy;
	}
	/**
	 * Copies the preset's compression, colour and lossy flag without touching the mode or
	 * currentFix. Returns false for an unknown name, a preset that points at a missing id, or when
	 * all three already match, and true only when something changed.
	 */
	public boolean setFixEncoding(String fixName) {
		encFix fix = lookupFixFromName(fixName);
		if(fix == null)
			return false;
		encCompression comp = lookupCompFromID(fix.compression);
		encColorDepth color = lookupColorFromID(fix.color);
		if(comp == null || color==null)
			return false;
		if(currentComp != comp || currentColor != color || fix.lossy != lossy) {
			currentComp = comp;
			currentColor = color;
			lossy = fix.lossy;
		}
		else
			return false;
		return true;
	}
	/**
	 * In software mode the colour is kept if the new compression lists it and is otherwise
	 * replaced by the first listed one; going from 0 - none with 16 Bit to level 1, for example,
	 * switches to 8 Bit. Returns false for unknown or unchanged names.
	 */
	public boolean setCompression(String compressionName) {
		int i;
		boolean colorFound;
		encCompression comp = lookupCompFromName(compressionName);
		if(comp == null)
			return false;
		if(currentComp != comp) {
			currentComp = comp;
			if(!supportHw) {
				colorFound = false;
				for(i=0;i<currentComp.supportedColors.length;i++) {
					if(currentComp.supportedColors[i]==currentColor.id) {
						colorFound = true;
					}
						
				}
				if(!colorFound) {
					currentColor = lookupColorFromID(currentComp.supportedColors[0]);
				}
			}
			return true;
		}
		else
			return false;
			
	}
	/**
	 * Accepts any known depth without consulting the current compression; isColorPossible is the
	 * separate check.
	 */
	public boolean setColorDepth(String colorName) {
		encColorDepth color = lookupColorFromName(colorName);
		if(color == null)
			return false;
		if(currentColor != color) {
			currentColor = color;
			return true;
		}
		else
			return false;
	}
	/**
	 * Returns true only when the flag actually changes.
	 */
	public boolean setLossyState(boolean lossy) {
		if(this.lossy==lossy)
			return false;
		else {
			this.lossy = lossy;
			return true;
		}
	}
}
