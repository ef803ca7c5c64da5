/*
 * Stand-in for the installer host, written from the callers in this project.
 */
package install;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * The base class of a package's installer. The host sets the fields, then calls install, verify or
 * uninstall.
 */
public abstract class Installable
{
	/**
	 * Where the installer reports its progress.
	 */
	protected Reporter reporter;

	/**
	 * The use counts of the files that packages share.
	 */
	protected SharedFileManager sharedFileMgr;

	/**
	 * The host's startup properties; null when it has none.
	 */
	protected Properties startupProperties;

	/**
	 * The version of the package being installed.
	 */
	protected int version;

	/**
	 * Installs the package.
	 */
	public abstract void install();

	/**
	 * Removes the package.
	 */
	public abstract void uninstall();

	/**
	 * Checks the installed package.
	 *
	 * @return Whether the package is installed.
	 */
	public abstract boolean verify();

	/**
	 * Copies an entry of the package into a folder, under the entry's last path part, and counts it as a
	 * shared file. The folder is created when missing.
	 *
	 * @param name The entry, such as "resources/AgendaBuilder.crnd".
	 * @param destDir The folder to copy it to.
	 */
	protected void extract(String name, String destDir)
	{
		InputStream in = getClass().getClassLoader().getResourceAsStream(name);
		if (in == null)
		{
			reporter.reportStatus("the package has no entry " + name);
			throw new IllegalArgumentException("no entry " + name);
		}
		File dest = new File(destDir, name.substring(name.lastIndexOf('/') + 1));
		try
		{
			new File(destDir).mkdirs();
			Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			in.close();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		sharedFileMgr.increment(dest.getPath());
	}
}
