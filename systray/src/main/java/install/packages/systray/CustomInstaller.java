/*
 * Installs and removes a system-tray component under the bin folder of the directory named by the
 * symposium.home system property. install always extracts the DLL list there; only when the
 * startup property session.systray.allowLoading is exactly "true" does it also extract the two
 * executables and run them with register and install arguments. verify repeats that
 * extract-and-register step, but only while the tray executable is missing. uninstall deletes
 * start-menu and desktop shortcuts, stops the running tray window, runs the executables with
 * unregister and uninstall arguments, then decrements shared-file counts for every name in both
 * lists. Both install and uninstall return at once on a lockdown install.
 */
package install.packages.systray;

import install.Installable;
import install.SystemTools;

import java.io.File;

/**
 * Installs the systray application.
 */
public class CustomInstaller extends Installable {
    
    private static final boolean DEBUG_MODE = false;
    
    /**
     * Startup property key; only the exact, case-sensitive value "true" enables the executables,
     * so "TRUE", an empty value or a missing key all leave them out.
     */
    private static final String INSTALL_SYSTRAY="session.systray.allowLoading";
    
    private static final String CENTRASYSTRAY_EXE="centraSystray.exe";

    private static final String IMMODULE_EXE="IMModule.exe";
      
    /**
     * Window class name, passed with WINDOW_NAME to SystemTools.shutDownApplication to identify
     * the running tray window.
     */
    private static final String CLASS_NAME="6D3F7C39-FE5E-40fc-9D68-04AF62E8DE87";

    private static final String WINDOW_NAME="CentraSystrayLauncher";

    private static final String FREE_TRIAL_OFFER_NAME="Centra Free Trial Offer";

    private static final String FREE_TRIAL_LAUNCH_NAME="Centra Free Trial Meeting";
    
    private static final String SYSTRAY_LINK="Centra Meeting";
    
    /**
     * Starts with a backslash because it is appended directly to the start-menu path with no
     * separator, so "X" becomes "X\Centra".
     */
    private static final String PRODUCTNAME_STARTMENU="\\Centra";
    
    /**
     * System property holding the install root; every path here is this value plus File.separator
     * and "bin".
     */
    private static final String SYMHOME="symposium.home";
    
    /**
     * The systray dlls that are always extracted.
     */    
    private static final String [] dllfilesToExtract = {
      "systrayPeer.dll"
    };

    /**
     * Extracted and registered only when the systray is enabled; verify also uses the presence of
     * CENTRASYSTRAY_EXE to decide whether this list must be extracted again.
     */
    private static final String [] exefilesToExtract = {
      IMMODULE_EXE,
      CENTRASYSTRAY_EXE
    };
            
    /**
     * Extract the given files into the bin directory.
     */
    private void extractDlls(String [] sysfiles)
    {
         // Builds <symposium.home><separator>bin, the same folder that verify, installSystray and
         // uninstall build for themselves.
         String destinationPath = new StringBuffer()
            .append(System.getProperty(SYMHOME))
            .append(File.separator)
            .append("bin")
            .toString(); 
           
         // Each name goes to the inherited extract with the same destination; an empty array
         // extracts nothing.
         for(int i=0;i<sysfiles.length;i++)
            extract(sysfiles[i],destinationPath);
    }
    
    /**
     * Always returns 'true'. If the systray is enabled and its executable
     * is missing, it is extracted and installed.
     */
    public boolean verify() 
    {
        // The key check and the null and equals checks together mean an absent properties object,
        // an absent key or any value other than "true" skips the whole step.
        if(startupProperties!=null &&
           startupProperties.containsKey(INSTALL_SYSTRAY)) {

            String property = startupProperties.getProperty(INSTALL_SYSTRAY);

            if (property!= null && property.equals("true")) {

                String binDir = new StringBuffer()
                    .append(System.getProperty(SYMHOME))
                    .append(File.separator)
                    .append("bin")
                    .toString(); 
           
                String exeName=new StringBuffer()
                    .append(binDir)
                    .append(File.separator)
                    .append(CENTRASYSTRAY_EXE)
                    .toString();
           
                File f = new File(exeName);
            
                // Only the tray executable's existence is tested; when it is missing, both
                // executables are extracted again and registered, while the DLLs are left alone.
                if (f.exists() == false) {
                    extractDlls(exefilesToExtract);
                    installSystray();
                }           
            }                     
        }
        
        return true;
    }

    /**
     * Removes the links, shuts down and unregisters the systray
     * executables, and releases the shared files.
     */
    public void uninstall() 
    {
        // A lockdown install removes nothing: no links, no shutdown and no count changes.
        if (SystemTools.isLockdownInstall(reporter)) {
            return;
        }

        // The systray link goes first, so the start-menu folder holds fewer entries when
        // deletePrairieDogLink later tries to delete it.
        deleteSystrayLink();
        // delete Free Trial lnk as well btw
        deletePrairieDogLink();

        // Stops the running tray before its executables are run for unregistering and before their
        // counts are decremented.
        SystemTools.shutDownApplication(CLASS_NAME, WINDOW_NAME, reporter);

        String binDir = new StringBuffer()
            .append(System.getProperty(SYMHOME))
            .append(File.separator)
            .append("bin")
            .toString(); 

        // 1. Unregister CentraSystray.EXE
        try
        {
           String centraSystray = new StringBuffer().append(binDir)
               .append(File.separator)
               .append(CENTRASYSTRAY_EXE)
               .toString();
                                  
           // The array form of exec passes the path as a single argument even if it contains
           // spaces; waitFor blocks until the process exits, so step 2 never overlaps step 1.
           java.lang.Process process = Runtime.getRuntime().exec(new String[] { centraSystray, "/UnRegServer" });           
           process.waitFor();        
        }
        catch(Throwable e)
        {
           ; // do nothing, we dont care if the unregister was not successful            
        }            
        // 2. Uninstall IMModule.EXE
        try   
        {
           String imModule = new StringBuffer().append(binDir)
              .append(File.separator)
              .append(IMMODULE_EXE)
              .toString();
                                  
           java.lang.Process process = Runtime.getRuntime().exec(new String[] { imModule, "uninstall" });           
           process.waitFor();        
        }
        catch(Throwable e)
        {
           ; // do nothing, we dont care if the uninstall was not successful            
        }
   
        // Counts are decremented rather than files deleted; each path is built in the same
        // <bin>/<name> form used at extraction.
        for(int i=0;i<dllfilesToExtract.length;i++)
          sharedFileMgr.decrement(new StringBuffer()
            .append(binDir)
            .append(File.separator)
            .append(dllfilesToExtract[i])
            .toString());  
          
        // Both executable names are decremented here whatever the current value of the startup
        // property.
        for(int i=0;i<exefilesToExtract.length;i++)
          sharedFileMgr.decrement(new StringBuffer()
            .append(binDir)
            .append(File.separator)
            .append(exefilesToExtract[i])
            .toString());    
         
    }
    
    private void deleteSystrayLink()
    {
        File centraSystrayLinkFile=null;
        
        // trim strips surrounding whitespace from the returned directory before the folder name is
        // appended.
        String currentUserStartMenuPath = SystemTools
                .getCurrentUserStartMenuDirectory().trim();
                      
        // Now see if the currentUserStartMenuPath has "Centra" folder.
        String productPath=new StringBuffer().append(currentUserStartMenuPath)                         
                           .append(PRODUCTNAME_STARTMENU).toString();
                           
        File productDir = new File(productPath);
        
        // Delete the start menu link
       if(productDir.exists()) 
        {
           // The link file is named SYSTRAY_LINK plus ".lnk" inside the product folder; delete's
           // boolean result is ignored.
           centraSystrayLinkFile = new File(productPath,new StringBuffer()
                .append(SYSTRAY_LINK).append(".lnk").toString());
           if(centraSystrayLinkFile.exists())
           {
              centraSystrayLinkFile.delete();                 
           }
        }  
        
        // Delete link from desktop.
        
        String currentUserDesktopPath = SystemTools.getDesktopDirectory().trim();   
        // The desktop is checked whether or not the start-menu folder existed.
        centraSystrayLinkFile  = new File(currentUserDesktopPath,                                     
                                      new StringBuffer().append(SYSTRAY_LINK)
                                      .append(".lnk").toString());   
        
       if(centraSystrayLinkFile.exists())
       {
          centraSystrayLinkFile.delete(); 
       } 
    }
    /**
     * Shuts down a running systray, extracts the systray dlls and, if the
     * systray is enabled, extracts and registers its executables.
     */
    public void install() 
    {
        // Same lockdown guard as uninstall; nothing is shut down or extracted.
        if (SystemTools.isLockdownInstall(reporter)) {
            return;
        }      

        // Stops any running tray before its files are extracted over.
        SystemTools.shutDownApplication(CLASS_NAME, WINDOW_NAME, reporter);

        // Any Throwable from extraction or the property checks is handed to reporter and not
        // rethrown, so install itself returns normally.
        try {
            // DLLs are extracted on every install, even when the executables are not.
            extractDlls(dllfilesToExtract);
            if(startupProperties!=null 
                && startupProperties.containsKey(INSTALL_SYSTRAY))
            {
              String property = startupProperties.getProperty(INSTALL_SYSTRAY);

              if (property!= null && property.equals("true")) {
              
                 extractDlls(exefilesToExtract);
                 installSystray();              
              }                    
            }
        }
        catch(Throwable t) {
            reporter.reportException(t);
        }
    }
    
    /**
     * Each step has its own catch, so a failed registration does not stop the IMModule install,
     * and neither failure is reported.
     */
    private void installSystray()
    {
    
        // 1. Register CentraSystray.EXE
        try
        {
          String centraSystray = new StringBuffer().append(System.getProperty(SYMHOME))
              .append(File.separator)
              .append("bin")
              .append(File.separator)
              .append(CENTRASYSTRAY_EXE)
              .toString();
                              
       // waitFor makes registration finish before IMModule is started.
       java.lang.Process process = Runtime.getRuntime().exec(new String[] { centraSystray, "/RegServer" });           
       process.waitFor();
        }
      catch(Throwable e)
      {
         ; // do nothing, we dont care if the register was not successful            
      }            
      // 2. Install IMModule.EXE
      try   
      {
         String imModule = new StringBuffer().append(System.getProperty(SYMHOME))
            .append(File.separator)
            .append("bin")
            .append(File.separator)
            .append(IMMODULE_EXE)
            .toString();
                                  
        java.lang.Process process = Runtime.getRuntime().exec(new String[] { imModule, "install" });           
        process.waitFor();        
      }
        catch(Throwable e)
        {
           ; // do nothing, we dont care if the install was not successful            
        }
    }
    
    private void deletePrairieDogLink()
    {
        File centraPrairieDogLinkFile=null;
        
        String currentUserStartMenuPath = SystemTools
                .getCurrentUserStartMenuDirectory().trim();
                      
        // Now see if the currentUserStartMenuPath has "Centra" folder.
        String productPath=new StringBuffer().append(currentUserStartMenuPath)                         
                           .append(PRODUCTNAME_STARTMENU).toString();
                           
        File productDir = new File(productPath);
        
        // Delete the free trial link and the product folder
        if(productDir.exists()) 
        {
            // In each location at most one free-trial link is deleted: the launch link is looked
            // for only when the offer link is absent.
            centraPrairieDogLinkFile = new File(productPath,new StringBuffer()
                 .append(FREE_TRIAL_OFFER_NAME).append(".lnk").toString());
            
            if(centraPrairieDogLinkFile.exists())
            {
                centraPrairieDogLinkFile.delete();              
            }
            else
            {
                centraPrairieDogLinkFile = new File(productPath,new StringBuffer()
                    .append(FREE_TRIAL_LAUNCH_NAME).append(".lnk").toString());
                if(centraPrairieDogLinkFile.exists())
                {
                  centraPrairieDogLinkFile.delete();              
                }           
            }
           // File.delete removes only an empty directory; its result is ignored, so the folder
           // stays when other entries remain in it.
           productDir.delete();
        } 
        
        // Delete link from desktop.
        
        String currentUserDesktopPath = SystemTools.getDesktopDirectory().trim();
        
         centraPrairieDogLinkFile  = new File(currentUserDesktopPath,                                     
                                      new StringBuffer().append(FREE_TRIAL_OFFER_NAME)
                                      .append(".lnk").toString());   
        
        // Same offer-then-launch choice as in the start-menu folder, applied to the desktop.
        if(centraPrairieDogLinkFile.exists())
        {
           centraPrairieDogLinkFile.delete();
        } 
        else
        {
            centraPrairieDogLinkFile  = new File(currentUserDesktopPath,                                     
                                      new StringBuffer().append(FREE_TRIAL_LAUNCH_NAME)
                                      .append(".lnk").toString());              
            
            if(centraPrairieDogLinkFile.exists())
            {
              centraPrairieDogLinkFile.delete(); 
            }            
        }  
    }
}
