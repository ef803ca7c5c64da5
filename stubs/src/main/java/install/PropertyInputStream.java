/*
 * Stand-in for the installer host, written from the callers in this project.
 */
package install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * The stream that a properties file is read through.
 */
public class PropertyInputStream extends FileInputStream
{
	/**
	 * Opens the file for reading.
	 *
	 * @param file The properties file.
	 * @exception FileNotFoundException Thrown if the file can't be opened.
	 */
	public PropertyInputStream(File file) throws FileNotFoundException
	{
		super(file);
	}
}
