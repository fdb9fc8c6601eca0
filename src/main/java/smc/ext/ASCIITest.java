/*
 * Prints each char value from 0 through 254 to standard output, one per line.
 */
package smc.ext;

public class ASCIITest {
	public static void main(String[] args) {
		for(int i=0; i<255; i++){
			System.out.println((char)i);
		}
		
	}
}
