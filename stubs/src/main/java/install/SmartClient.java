/*
 * Stand-in for the installer host, written from the callers in this project. It does the host's part
 * for one package and no more.
 */
package install;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Loads a package's installer and runs one operation on it.
 */
public final class SmartClient
{
	/**
	 * The key of the startup property that holds the package list's URL.
	 */
	private static final String CONFIG_URL = "smartclient.configURL";

	/**
	 * The packages that the host knows: package name = version.
	 */
	public static Properties packageList = new Properties();

	/**
	 * Runs: install.SmartClient &lt;install|verify|uninstall&gt; &lt;package&gt; [startup.properties]. The
	 * package list is read from the startup properties' smartclient.configURL, when there is one.
	 *
	 * @param args The operation, the package name and the optional startup properties file.
	 * @exception Exception Thrown if the installer fails.
	 */
	public static void main(String[] args) throws Exception
	{
		String operation = (args.length == 2 || args.length == 3) ? args[0] : "";
		if (!operation.equals("install") && !operation.equals("verify") && !operation.equals("uninstall"))
		{
			usage();
		}
		Properties startup = null;
		packageList = new Properties();
		if (args.length == 3)
		{
			startup = load(new FileInputStream(args[2]));
			if (startup.getProperty(CONFIG_URL) != null)
			{
				packageList = load(new URL(startup.getProperty(CONFIG_URL)).openStream());
			}
		}
		Installable installer = null;
		try
		{
			installer = (Installable) Class.forName("install.packages." + args[1] + ".CustomInstaller").newInstance();
		}
		catch (ClassNotFoundException e)
		{
			usage();
		}
		String home = System.getProperty("symposium.home");
		installer.reporter = new Reporter();
		installer.sharedFileMgr = new SharedFileManager(new File(home, "sharedfiles.properties"));
		installer.startupProperties = startup;
		installer.version = Integer.parseInt(packageList.getProperty(args[1], "0").trim());
		if (operation.equals("install"))
		{
			installer.install();
		}
		else if (operation.equals("verify"))
		{
			System.out.println(installer.verify());
		}
		else
		{
			installer.uninstall();
		}
	}

	/**
	 * Reads properties from a stream and closes it.
	 */
	private static Properties load(InputStream in) throws Exception
	{
		Properties props = new Properties();
		props.load(in);
		in.close();
		return props;
	}

	/**
	 * Prints how to run this and exits.
	 */
	private static void usage()
	{
		System.err.println("usage: install.SmartClient <install|verify|uninstall> <package> [startup.properties]");
		System.exit(2);
	}
}
