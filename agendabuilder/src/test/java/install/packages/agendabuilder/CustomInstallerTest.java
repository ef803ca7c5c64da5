/*
 * Runs the agendabuilder installer through SmartClient.main with a generated startup properties
 * file and checks what it leaves on disk: the launch file, the copied package list, the start menu
 * shortcut and the work directory. Each test gets fresh folders from the TemporaryFolder rule.
 * Several tests run install more than once, so later steps see what earlier runs left.
 */
package install.packages.agendabuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import install.SmartClient;
import install.SystemTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agendabuilder package's install, verify and uninstall, run as the host runs them.
 */
public class CustomInstallerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File home;

	File packageList;

	File crnd;

	File shortcut;

	@Before
	public void setUp() throws Exception
	{
		home = tmp.newFolder("home");
		// Must be set before any run, because the installer reads symposium.home and fails at trim
		// when it is absent.
		System.setProperty("symposium.home", home.getPath());
		System.setProperty("user.home", tmp.newFolder("user").getPath());
		packageList = write(tmp.newFile("packagelist.properties"), "agendabuilder=1\npgm=2\n");
		// Both paths repeat the installer's own: the launch file under home/properties, and the
		// menu entry name plus .url in the CentraOne start menu folder.
		crnd = new File(home, "properties/AgendaBuilder.crnd");
		shortcut = new File(SystemTools.getStartMenuDirectory() + "\\CentraOne", "CentraOne Agenda Builder.url");
	}

	static File write(File file, String text) throws Exception
	{
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file;
	}

	static Properties load(File file) throws Exception
	{
		Properties props = new Properties();
		InputStream in = new FileInputStream(file);
		props.load(in);
		in.close();
		return props;
	}

	static void store(Properties props, File file) throws Exception
	{
		OutputStream out = new FileOutputStream(file);
		props.store(out, null);
		out.close();
	}

	/**
	 * Runs the operation with startup properties that name the package list, plus the given lines.
	 */
	void run(String operation, String lines) throws Exception
	{
		// Rewritten on every run, so a session.locale given to one run does not carry into the
		// next. configURL sends the installer down the branch that copies the package list and
		// writes the launch file.
		File startup = write(new File(tmp.getRoot(), "startup.properties"),
			"smartclient.configURL=" + packageList.toURI() + "\nversion=1\n" + lines);
		SmartClient.main(new String[] { operation, "agendabuilder", startup.getPath() });
	}

	/**
	 * The shortcut's line that starts with the key.
	 */
	String shortcutLine(String key) throws Exception
	{
		BufferedReader reader = new BufferedReader(new FileReader(shortcut));
		String line;
		// The loop body is empty because the condition both reads and tests. line is null when no
		// line starts with the key.
		while ((line = reader.readLine()) != null && !line.startsWith(key))
		{
		}
		reader.close();
		return line;
	}

	@Test
	public void installWritesLaunchFileListShortcutAndWorkDirectory() throws Exception
	{
		run("install", "");
		Properties launch = load(crnd);
		File list = new File(home, "properties/builderPackagelist.properties");
		// Install points configURL at its copy under properties, and that copy holds the same
		// entries as the supplied list.
		assertEquals("file://" + list.getPath(), launch.getProperty("smartclient.configURL"));
		assertEquals(load(packageList), load(list));
		assertEquals("URL=" + crnd.getAbsolutePath(), shortcutLine("URL="));

		File work = new File(launch.getProperty("application.builder.path.work"));
		write(new File(work, "old/left.txt"), "left over");
		run("install", "");
		// The second install empties the work directory, nested folder included, then recreates
		// it, so it exists with no entries.
		assertEquals(0, work.list().length);
	}

	@Test
	public void shortcutIconByLocale() throws Exception
	{
		String images = home.getPath() + "\\resources\\images";
		String unlocalized = "IconFile=" + images + "\\Symposium.ico";
		run("install", "session.locale=en_US\n");
		assertEquals(unlocalized, shortcutLine("IconFile="));
		// On Windows File turns '/' into '\', so getPath matches the backslash path the installer
		// builds with MessageFormat.
		File english = write(new File(images + "\\en/US/Symposium.ico"), "");
		run("install", "session.locale=en_US\n");
		assertEquals("IconFile=" + english.getPath(), shortcutLine("IconFile="));

		File found = write(new File(images, "fr/FR/Symposium.ico"), "");
		File french = write(new File(images + "\\fr/FR/Symposium.ico"), "");
		run("install", "");
		assertEquals("IconFile=" + french.getPath(), shortcutLine("IconFile="));

		found.delete();
		File jar = write(new File(home, "lib/resources_it_IT.jar"), "");
		File italian = write(new File(images + "\\it/IT/Symposium.ico"), "");
		run("install", "");
		assertEquals("IconFile=" + italian.getPath(), shortcutLine("IconFile="));

		jar.delete();
		File japanese = write(new File(images + "\\ja/JP/Symposium.ico"), "");
		// The default locale is global to the JVM, so the old one is saved and restored in finally
		// even if the run throws.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.JAPAN);
		try
		{
			run("install", "");
		}
		finally
		{
			Locale.setDefault(locale);
		}
		assertEquals("IconFile=" + japanese.getPath(), shortcutLine("IconFile="));
	}

	@Test
	public void verifyReinstallsOnOtherVersionOrMissingShortcut() throws Exception
	{
		run("install", "");
		Properties launch = load(crnd);
		launch.setProperty("marker", "kept");
		store(launch, crnd);
		run("verify", "");
		// With version and shortcut intact, verify repairs nothing and the hand-added marker
		// survives.
		assertEquals("kept", load(crnd).getProperty("marker"));

		launch.setProperty("version", "9");
		store(launch, crnd);
		run("verify", "");
		// Another version makes verify reinstall from the startup properties, so version returns
		// to 1 and the marker is gone.
		assertEquals("1", load(crnd).getProperty("version"));
		assertNull(load(crnd).getProperty("marker"));

		shortcut.delete();
		run("verify", "");
		// verify returns true either way, so only the recreated shortcut shows that it
		// reinstalled.
		assertTrue(shortcut.exists());
	}

	@Test
	public void uninstallRemovesLaunchFileAndShortcut() throws Exception
	{
		run("install", "");
		run("uninstall", "");
		assertFalse(crnd.exists());
		// Uninstall prunes directories left empty, so the CentraOne folder goes too when the
		// shortcut was its only entry.
		assertFalse(shortcut.getParentFile().exists());
	}
}
