/*
 * Stand-in for the installer host, written from the callers in this project. There is no Windows shell
 * here: the start menu and the desktop are folders under user.home, and no window can be posted to.
 */
package install;

import java.io.File;

/**
 * Access to the system that the installers run on.
 */
public final class SystemTools
{
	/**
	 * Tells whether this is a lockdown install: the system property install.lockdown is "true".
	 *
	 * @param reporter Where the answer is reported.
	 * @return Whether installers must leave the system alone.
	 */
	public static boolean isLockdownInstall(Reporter reporter)
	{
		boolean lockdown = "true".equals(System.getProperty("install.lockdown"));
		reporter.reportStatus("lockdown install: " + lockdown);
		return lockdown;
	}

	/**
	 * Asks a running application to shut down. With no window system to post to, the request is only
	 * reported.
	 *
	 * @param className The window class of the application.
	 * @param windowName The window name of the application.
	 * @param reporter Where the request is reported.
	 */
	public static void shutDownApplication(String className, String windowName, Reporter reporter)
	{
		reporter.reportStatus("shut down requested: window " + windowName + " of class " + className);
	}

	/**
	 * The start menu folder.
	 *
	 * @return user.home/Start Menu.
	 */
	public static String getStartMenuDirectory()
	{
		return new File(System.getProperty("user.home"), "Start Menu").getPath();
	}

	/**
	 * The current user's start menu folder; the same as getStartMenuDirectory, with one user here.
	 *
	 * @return user.home/Start Menu.
	 */
	public static String getCurrentUserStartMenuDirectory()
	{
		return getStartMenuDirectory();
	}

	/**
	 * The desktop folder.
	 *
	 * @return user.home/Desktop.
	 */
	public static String getDesktopDirectory()
	{
		return new File(System.getProperty("user.home"), "Desktop").getPath();
	}

	/**
	 * Reads an environment variable.
	 *
	 * @param name The variable's name.
	 * @return Its value, or "" when it is unset.
	 */
	public static String getEnvironmentVariable(String name)
	{
		String value = System.getenv(name);
		return (value == null) ? "" : value;
	}

	/**
	 * Removes the empty folders below a folder, and the folder itself when it ends empty.
	 *
	 * @param dir The folder.
	 */
	public static void deleteEmptyDirectories(File dir)
	{
		File[] children = dir.listFiles();
		if (children == null)
		{
			return;
		}
		for (int i = 0; i < children.length; ++i)
		{
			if (children[i].isDirectory())
			{
				deleteEmptyDirectories(children[i]);
			}
		}
		// A folder that still holds something is not deleted.
		dir.delete();
	}
}
