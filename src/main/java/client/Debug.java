/*
 * Prints printf-formatted messages to standard output, each followed by a newline.
 */
package client;

public class Debug
{
	static final boolean DEBUG = true;
	
	public static void printx(String format, Object ... args) {
		System.out.printf(format, args);
		System.out.println();
	}
	
	public static void print(String format, Object ... args) {
		printx(format, args);
	}
	
	public static void main(String[] args) {
		// The format already ends in a newline, so println adds a blank line after.
		printx("%d + %d = %d\n", 2,2,4);
		printx("done");
	}
}
