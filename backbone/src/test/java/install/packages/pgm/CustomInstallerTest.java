/*
 * Runs the pgm installer through SmartClient.main under a temporary symposium.home and checks that
 * install puts four dlls in bin, verify prints true and uninstall empties bin. All three calls
 * share the use counts in home/sharedfiles.properties, so they must run in this order.
 */
package install.packages.pgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import install.SmartClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The pgm package's install, verify and uninstall, run as the host runs them.
 */
public class CustomInstallerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void installVerifyUninstall() throws Exception
	{
		// With only two arguments, main reads no startup properties, so the installer gets null
		// startupProperties and version 0.
		System.setProperty("symposium.home", tmp.getRoot().getPath());
		String[] dlls = { "pgmjava.dll", "pgmapi.dll", "SRLT.dll", "libpgmsnmp.dll" };
		SmartClient.main(new String[] { "install", "pgm" });
		for (int i = 0; i < dlls.length; ++i)
		{
			assertTrue(dlls[i], new File(tmp.getRoot(), "bin/" + dlls[i]).isFile());
		}

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Reporter and Log also write to standard output, so anything reported during verify would
		// be added to the printed "true" and fail the comparison.
		System.setOut(new PrintStream(printed, true));
		try
		{
			SmartClient.main(new String[] { "verify", "pgm" });
		}
		finally
		{
			// This is restored in finally so that a verify that throws does not leave later output
			// captured.
			System.setOut(out);
		}
		assertEquals("true", printed.toString().trim());

		SmartClient.main(new String[] { "uninstall", "pgm" });
		assertEquals(0, new File(tmp.getRoot(), "bin").list().length);
	}
}
