/*
 * Tests the systray package through SmartClient.main, exactly as the host calls it. Each test
 * writes a startup properties file that sets session.systray.allowLoading, runs install, verify or
 * uninstall, then checks the files in the home's bin folder and the menu and desktop links. The
 * symposium.home and user.home system properties are shared state, so they are reset before each
 * test.
 */
package install.packages.systray;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import install.SmartClient;
import install.SystemTools;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The systray package's install, verify and uninstall, run as the host runs them.
 */
public class CustomInstallerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File bin;

	@Before
	public void setUp() throws Exception
	{
		// Each test gets fresh home and user folders, so files installed by one test never reach
		// another.
		File home = tmp.newFolder("home");
		System.setProperty("symposium.home", home.getPath());
		System.setProperty("user.home", tmp.newFolder("user").getPath());
		bin = new File(home, "bin");
	}

	@After
	public void tearDown()
	{
		// The lockdown property is global to the JVM, so it is cleared here or it would block
		// installs in later tests.
		System.clearProperty("install.lockdown");
	}

	void run(String operation, String allowLoading) throws Exception
	{
		File startup = new File(tmp.getRoot(), "startup.properties");
		FileWriter writer = new FileWriter(startup);
		writer.write("session.systray.allowLoading=" + allowLoading + "\n");
		writer.close();
		// The arguments are the operation, the package name, then the startup properties path.
		SmartClient.main(new String[] { operation, "systray", startup.getPath() });
	}

	String[] installed()
	{
		String[] names = bin.list();
		// bin.list() returns null when the bin folder does not exist, as after a lockdown install,
		// so this gives an empty result instead.
		if (names == null)
		{
			return new String[0];
		}
		// Sorting makes the comparison order-independent; uppercase sorts first, so "IMModule.exe"
		// comes before "centraSystray.exe".
		Arrays.sort(names);
		return names;
	}

	File[] links() throws Exception
	{
		File menu = new File(SystemTools.getCurrentUserStartMenuDirectory() + "\\Centra");
		File desktop = new File(SystemTools.getDesktopDirectory());
		menu.mkdirs();
		desktop.mkdirs();
		// These four empty files stand in for the shortcuts that uninstall is expected to delete.
		File[] links = { new File(menu, "Centra Meeting.lnk"), new File(menu, "Centra Free Trial Offer.lnk"),
			new File(desktop, "Centra Meeting.lnk"), new File(desktop, "Centra Free Trial Meeting.lnk") };
		for (int i = 0; i < links.length; ++i)
		{
			links[i].createNewFile();
		}
		return links;
	}

	@Test
	public void installEnabledAndVerifyRepairs() throws Exception
	{
		run("install", "true");
		assertArrayEquals(new String[] { "IMModule.exe", "centraSystray.exe", "systrayPeer.dll" }, installed());
		new File(bin, "centraSystray.exe").delete();
		run("verify", "true");
		assertTrue(new File(bin, "centraSystray.exe").exists());
	}

	@Test
	public void installNotEnabledExtractsOnlyThePeerDll() throws Exception
	{
		// Only the exact lowercase "true" enables loading; "TRUE" leaves the peer DLL as the only
		// file.
		run("install", "TRUE");
		assertArrayEquals(new String[] { "systrayPeer.dll" }, installed());
	}

	@Test
	public void lockdownLeavesEverything() throws Exception
	{
		System.setProperty("install.lockdown", "true");
		run("install", "true");
		assertArrayEquals(new String[0], installed());
		File[] links = links();
		run("uninstall", "true");
		for (int i = 0; i < links.length; ++i)
		{
			assertTrue(links[i].getName(), links[i].exists());
		}
	}

	@Test
	public void uninstallRemovesLinksAndFiles() throws Exception
	{
		run("install", "true");
		File[] links = links();
		run("uninstall", "true");
		for (int i = 0; i < links.length; ++i)
		{
			assertFalse(links[i].getPath(), links[i].exists());
		}
		// Uninstall must also remove the emptied Centra menu folder, not only the links inside it.
		assertFalse(links[0].getParentFile().exists());
		assertArrayEquals(new String[0], installed());
	}

	@Test
	public void uninstallRunsTheExecutablesFromAHomeWithASpace() throws Exception
	{
		File home = tmp.newFolder("sym home");
		System.setProperty("symposium.home", home.getPath());
		bin = new File(home, "bin");
		run("install", "true");
		String[] names = { "centraSystray.exe", "IMModule.exe" };
		for (int i = 0; i < names.length; ++i)
		{
			FileWriter writer = new FileWriter(new File(bin, names[i]));
			// Each script writes its first argument to a file named after itself plus ".ran",
			// which records how uninstall called it.
			writer.write("#!/bin/sh\necho \"$1\" > \"$0.ran\"\n");
			writer.close();
			new File(bin, names[i]).setExecutable(true);
		}
		run("uninstall", "true");
		assertEquals("/UnRegServer\n", new String(Files.readAllBytes(new File(bin, "centraSystray.exe.ran").toPath())));
		assertEquals("uninstall\n", new String(Files.readAllBytes(new File(bin, "IMModule.exe.ran").toPath())));
	}
}
