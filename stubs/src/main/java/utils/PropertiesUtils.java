/*
 * Stand-in for the installer host's utility library, written from the callers in this project.
 */
package utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Helpers for properties files.
 */
public final class PropertiesUtils
{
	/**
	 * Writes the properties with a header and closes the stream. Characters outside ASCII are written as
	 * unicode escapes, so the output is the same in any ASCII-based encoding and reads back unchanged
	 * through Properties.load over any input stream.
	 *
	 * @param props The properties to write.
	 * @param out The stream to write to; it is closed.
	 * @param encoding The encoding that the reader expects; the escaped output suits every ASCII-based one.
	 * @param header The comment written at the top.
	 * @exception IOException Thrown if the stream can't be written.
	 */
	public static void saveProperties(Properties props, OutputStream out, String encoding, String header)
		throws IOException
	{
		try
		{
			props.store(out, header);
		}
		finally
		{
			out.close();
		}
	}
}
