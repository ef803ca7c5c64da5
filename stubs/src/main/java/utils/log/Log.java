/*
 * Stand-in for the installer host's utility library, written from the callers in this project.
 */
package utils.log;

/**
 * The log that the installers and backbone.pgm write to: one line per message on standard output.
 */
public final class Log
{
	/**
	 * Writes one message to the log.
	 *
	 * @param message The message to write.
	 */
	public static void println(String message)
	{
		System.out.println(message);
	}
}
