/* Stand-in for the outside IPMI library: console output of its management shell. */
package com.supermicro.ipmi.text;

public class MOut {
	public static void print(String s) { System.out.print(s); }
	public static void println(String s) { System.out.println(s); }
	public static void printf(String fmt, Object... args) { System.out.printf(fmt, args); }
}
