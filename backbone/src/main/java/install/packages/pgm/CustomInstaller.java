/*
 * Installs the PGM native libraries: install extracts four DLLs into the bin folder under the
 * symposium.home system property, uninstall decrements the shared-file count for each, and verify
 * always returns true.
 */
package install.packages.pgm;

import install.Installable;

import java.io.File;

public class CustomInstaller extends Installable
{
    private void extractDlls()
    {
        super.reporter.reportStatus("PGM custom installer's extractDlls method called");

        // Target folder is symposium.home joined to bin with the platform separator.
        String pgmBin = System.getProperty("symposium.home") + File.separator + "bin"; 
                
        extract ( "pgmjava.dll", pgmBin );
        extract ( "pgmapi.dll", pgmBin );
        extract ( "SRLT.dll", pgmBin );
        extract ( "libpgmsnmp.dll", pgmBin );
    }

    public boolean verify()
    {
		return true;
	}


	public void uninstall()
	{
	    String home = System.getProperty ("symposium.home");

		// One decrement per library extracted in extractDlls, each path built from symposium.home.
		super.sharedFileMgr.decrement(new StringBuffer().append(home).append("\\bin\\srlt.dll").toString());
		super.sharedFileMgr.decrement(new StringBuffer().append(home).append("\\bin\\pgmapi.dll").toString());
		super.sharedFileMgr.decrement(new StringBuffer().append(home).append("\\bin\\pgmjava.dll").toString());
		super.sharedFileMgr.decrement(new StringBuffer().append(home).append("\\bin\\libpgmsnmp.dll").toString());
	}

    public void install()
    {
        extractDlls();
    }
}
