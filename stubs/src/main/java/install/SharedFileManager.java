/*
 * Stand-in for the installer host, written from the callers in this project.
 */
package install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Keeps a use count for each shared file in a properties file, so that one run sees what another counted.
 * Paths compare as on Windows: '\' and '/' alike, case ignored. Each entry holds the count and the path
 * that was counted, which is the file deleted when the count reaches zero.
 */
public class SharedFileManager
{
	/**
	 * The file that holds the counts.
	 */
	private File countFile;

	/**
	 * Keeps the counts in the given file.
	 *
	 * @param countFile The file that holds the counts.
	 */
	public SharedFileManager(File countFile)
	{
		this.countFile = countFile;
	}

	/**
	 * Counts one more use of a file.
	 *
	 * @param path The file's path.
	 */
	public void increment(String path)
	{
		Properties counts = load();
		String entry = counts.getProperty(key(path));
		int count = (entry == null) ? 0 : Integer.parseInt(entry.substring(0, entry.indexOf(' ')));
		counts.setProperty(key(path), (count + 1) + " " + path);
		save(counts);
	}

	/**
	 * Counts one use fewer of a file, and deletes it when no use is left. A path that was never counted
	 * is left alone.
	 *
	 * @param path The file's path.
	 */
	public void decrement(String path)
	{
		Properties counts = load();
		String entry = counts.getProperty(key(path));
		if (entry == null)
		{
			return;
		}
		int space = entry.indexOf(' ');
		int count = Integer.parseInt(entry.substring(0, space)) - 1;
		if (count > 0)
		{
			counts.setProperty(key(path), count + entry.substring(space));
		}
		else
		{
			counts.remove(key(path));
			new File(entry.substring(space + 1)).delete();
		}
		save(counts);
	}

	/**
	 * The form in which paths are compared.
	 */
	private static String key(String path)
	{
		return path.replace('\\', '/').toLowerCase();
	}

	/**
	 * Reads the counts; none when the file is missing.
	 */
	private Properties load()
	{
		Properties counts = new Properties();
		try
		{
			if (countFile.exists())
			{
				InputStream in = new FileInputStream(countFile);
				counts.load(in);
				in.close();
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return counts;
	}

	/**
	 * Writes the counts.
	 */
	private void save(Properties counts)
	{
		try
		{
			countFile.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(countFile);
			counts.store(out, "shared file use counts");
			out.close();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
