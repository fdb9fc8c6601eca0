/*
 * Static helpers that convert bytes to hex and binary text, hex text back to bytes, and integers
 * to and from 2- or 4-byte arrays in both byte orders. They also produce 16 random bytes and turn
 * 4 little-endian bytes of epoch seconds into date text.
 */
package nn.pp.drvredir;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ByteUtility {

	public final static char[] hex =
		"0123456789ABCDEF".toCharArray();

	/**
	 * Reads the text two characters at a time; an odd trailing character is dropped by the integer
	 * division, so "0A1" gives {0x0A}.
	 */
	public static byte[] hexToBytes(String aa){
		
		byte[] b = new byte[aa.length()/2];

       	for (int i=0; i<b.length; i++){
       		    b[i]=(byte)Integer.parseInt(aa.substring(i*2, i*2+2),16);
       	}
		
		return b;
	}
	
	/**
	 * Three characters per byte, two upper-case digits and a space, so {0x9A, 0x00} gives "9A 00 "
	 * with a trailing space.
	 */
	public static String bytesToHex(byte aa[]){
		
        char[] bb=new char[aa.length*3];
        int sum=0;

        for (int i=0; i<aa.length; i++){
            bb[sum++]=hex[(aa[i]&0xF0)>>4];
            bb[sum++]=hex[aa[i]&0x0F];
            bb[sum++]=' ';
        } 
        
        return new String(bb);
    }
	
	/**
	 * Formats only the first start bytes; start must not exceed the array length.
	 */
	public static String bytesToHex(byte aa[], int start){
		
        char[] bb=new char[start*3];
        int sum=0;

        for (int i=0; i<start; i++){
            bb[sum++]=hex[(aa[i]&0xF0)>>4];
            bb[sum++]=hex[aa[i]&0x0F];
            bb[sum++]=' ';
        } 
        
        return new String(bb);
    }

	public static  String byteToHex(byte code){
		
		    // Masking with 0xFF turns negative bytes into 0 to 255, so (byte)0x9A gives "9a" and
		    // 0x05 is padded to "05".
		    String cc = Integer.toHexString(code&0xFF);

			if(cc.length()==1) cc ="0"+cc;

			if(cc.length()>2) cc = cc.substring(cc.length()-1,cc.length());

			return cc.toUpperCase();
	}
		
	
	/**
	 * Each byte becomes eight bits followed by its hex in parentheses, so 0x9A gives
	 * "10011010(9Ah) ".
	 */
	public static String bytesToBin(byte aa[]){

		String bb="";

		for (int i=0; i<aa.length; i++){
			
			// 8 bits, most significant first
			for(int s=0; s<8;s++)
				bb +=  ((aa[i]&(128>>s))>0) ? "1" : "0";  //128 shift right

			bb+= ("("+byteToHex(aa[i]) + "h)" + " " ) ;

		}

		return bb;

	}

	/**
	 * Writes len little-endian at start, so 0x12345678 becomes 78 56 34 12; data needs start + 4
	 * bytes.
	 */
	public static void intTo4Bytes(byte data[], int start, int len)
	{
		data[0+start] = (byte)(len&0xFF); 
		data[1+start] = (byte)((len&0xFF00)>>8);
		data[2+start] = (byte)((len&0xFF0000)>>16);
		data[3+start] = (byte)((len&0xFF000000)>>24);
	}
	
	
	public static void intTo2Bytes(byte data[], int start, int len)
	{
		data[0+start] = (byte)(len&0xFF); 
		data[1+start] = (byte)((len&0xFF00)>>8);

	}
	
	
	/**
	 * Little-endian, same as twoBytesToIntLSB: {0x9A, 0x00} gives 0x009A, 154.
	 */
	public static int twoBytesToInt(byte data[])
	{
		 return (data[1]&0xFF)<<8 | (data[0]&0xFF);
	}

	
	public static int twoBytesToIntLSB(byte data[])
	{
		return (data[1]&0xFF)<<8 | (data[0]&0xFF);
	}
	
	/**
	 * Big-endian: {0x9A, 0x00} gives 0x9A00, 39424.
	 */
	public static int twoBytesToIntMSB(byte data[])
	{
		return (data[0]&0xFF)<<8 | (data[1]&0xFF);
	}
	
	
	/**
	 * Big-endian with data[0] most significant; masking keeps each byte unsigned, so the result is
	 * 0 to 0xFFFFFFFF, never negative.
	 */
	public static long fourBytesToLong(byte data[])
	{
		long num = (long)(data[3]&0xFF);
		
		num |= (long)((data[2]<<8)&0xFF00);
		
		num |= (long)((data[1]<<16)&0xFF0000);
		
		num |= ((long)(data[0]&0xFF))<<24;
		
		return num;
	}
	
	
	/**
	 * Little-endian with data[0] least significant, so {1, 0, 0, 0} gives 1.
	 */
	public static long fourBytesToLongByLSBFirst(byte data[])
	{
		long num = (long)(data[0]&0xFF);
		
		num |= (long)((data[1]<<8)&0xFF00);
		
		num |= (long)((data[2]<<16)&0xFF0000);
		
		num |= ((long)(data[3]&0xFF))<<24;
		
		return num;
	}
	
	
	public static byte[] random16Bytes()
	{
		SecureRandom sr=null;
		
		try {
			// A NoSuchAlgorithmException is swallowed, leaving sr null, so nextBytes would then
			// throw NullPointerException.
			sr = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e){}
		
		byte random[] = new byte[16];
		
		sr.nextBytes(random);
		return random;
	}

	
	public static String fourByteToDate(byte fourBytes[])
	{
		// The four bytes are little-endian seconds since the epoch, scaled to milliseconds before
		// the offset shift.
		long sec = ByteUtility.fourBytesToLongByLSBFirst(fourBytes);
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss EEE");
	    return format.format(new Date(addTimeZoneOffset(sec*1000)));
	}
	
	
	// shifts the given time in milliseconds back by the local zone and DST offset
	private static long addTimeZoneOffset(long milliseconds) {
        TimeZone timeZone = TimeZone.getDefault();
        GregorianCalendar calendar = new GregorianCalendar(timeZone);
		calendar.setTimeInMillis(milliseconds);
		long timezoneAlteredTime = 0;
		// In a zone one hour ahead with no DST, 3,600,000 ms are subtracted, cancelling the offset
		// the formatter adds, so the text shows the UTC clock of the stored value.
		timezoneAlteredTime = milliseconds - (calendar.get(calendar.ZONE_OFFSET) + calendar.get(calendar.DST_OFFSET));
        return timezoneAlteredTime;
    }
	
	/**
	 * Unlike hexToBytes, an odd length is rejected, and each pair is combined as high nibble * 16
	 * + low nibble, so "9a00" gives {0x9A, 0x00}.
	 */
	public static byte[] toBinArray(String s) {
		char[] cc = s.toCharArray();
		int si = 0;

		int clen = cc.length;
		if ((clen & 1) != 0)
			throw new IllegalArgumentException("Length must be even");

		// two hex chars make one byte
		byte[] bb = new byte[clen / 2];
		for (int bi = 0; bi < bb.length; bi++) {
			bb[bi] = (byte) (hexCharToNibble(cc[si++])*16 +hexCharToNibble(cc[si++]));
		}

		return bb;
	}

	/**
	 * Accepts both letter cases; any other character throws.
	 */
	private static int hexCharToNibble(char c) {

		if (c >= '0' && c <= '9')
			return c - '0';

		if (c >= 'a' && c <= 'f')
			return c - 'a' + 10;

		if (c >= 'A' && c <= 'F')
			return c - 'A' + 10;

		throw new IllegalArgumentException("Not a hex char - '" + c + "'");

	}


	/**
	 * Prints 154 for the little-endian pair, then twenty "00 " groups.
	 */
	public static void main(String[] args) {

		byte aa[] = {(byte) 0x9a,0x00};
		System.out.println(ByteUtility.twoBytesToInt(aa));

		byte cc[] = new byte[20];

		System.out.println(bytesToHex(cc));


	}  

}
