/*
 * Installs, checks and removes the agenda builder's local files. It extracts the resource file
 * listed in miscfile under symposium.home, writes a launch properties file and a package list into
 * the properties directory, and creates a start-menu internet shortcut to the launch file with an
 * icon chosen by locale. install runs installBuilderFiles and then cleanTempDir;
 * installBuilderFiles ends with setupTempDir, which records the work directory that cleanTempDir
 * later empties. verify reinstalls when the extracted file's version or the shortcut is wrong, and
 * uninstall deletes the shortcut and property files and releases the resource file. Most steps
 * catch Throwable and report through reporter instead of propagating.
 */
package install.packages.agendabuilder;

import install.Installable;
import install.PropertyInputStream;
import install.SmartClient;
import install.SystemTools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.FilterInputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

import utils.PropertiesUtils;

/**
 * Implements FilenameFilter so that addToStartMenu can pass this object to File.list and find
 * resources_*.jar files in the lib directory.
 */
public class CustomInstaller extends Installable implements FilenameFilter
{
    private static final String BUILDER_MENU_NAME = "CentraOne Agenda Builder";
    private static final String BUILDER_CRND_NAME = "AgendaBuilder.crnd";
    private static final String BUILDER_PACKAGELIST_NAME = "builderPackagelist.properties";
    private static final String IMAGES_ROOT_DIR = "\\resources\\images";
    private static final String ICON_FILE = "Symposium.ico";
    /**
     * MessageFormat pattern whose {0} takes a locale subpath with a trailing separator, such as
     * "en\US\", giving "\resources\images\en\US\" plus the icon name. An empty argument selects
     * the icon directly under the images root.
     */
    private static final String SYM_ICON_FORMAT = IMAGES_ROOT_DIR + "\\{0}" + ICON_FILE;
    private static final String RESOURCES_JAR_PREFIX = "resources_";
    private static final String CONFIG_URL = "smartclient.configURL";
    private static final String SESSION_LOCALE = "session.locale";
    private static final String PRODUCTNAME_STARTMENU ="\\CentraOne";

    private static final String MISCFILE = "builderMisc";

    private static final boolean BUILDER_INSTALL_DEBUG = false;

    private static final String SYMHOME = "symposium.home";
    private static final String BINDIR = "bin";
    /**
     * Resolved when the installer is constructed, so symposium.home must already be set then, or
     * trim() throws NullPointerException.
     */
    private String installDir = System.getProperty(SYMHOME).trim() + File.separator + BINDIR;
    /**
     * Each row pairs a packaged resource path with the subdirectory of symposium.home it is
     * extracted into. The file is stored under its last path segment, so this row yields
     * properties/AgendaBuilder.crnd. That is the same file getBuilderPropertiesFile returns, later
     * overwritten with the launch properties and read for its version.
     */
    String[][] miscfile = {{ "resources/AgendaBuilder.crnd", "properties" }};

    /**
     * Acts only when the launch properties file exists and loads. It picks %TEMP%\builder, or
     * symposium.home\temp\builder when TEMP is empty, creates that directory, stores it as
     * application.builder.path.work and rewrites the file. For example, TEMP=C:\Tmp gives
     * C:\Tmp\builder.
     */
    void setupTempDir() {
        String symhome = System.getProperty(SYMHOME).trim();
        Properties prop = loadBuilderProperties();
        if (prop != null) {
          // try to find the temp dir in windows
          String dir = null;
          String temp_path = SystemTools.getEnvironmentVariable("TEMP").trim();
          if (temp_path != null && temp_path.length() > 0) {
            dir = temp_path + "\\builder";
          }
          if (dir == null) {
            // didn't find it, use the symposium home as a basis
            dir = symhome + "\\temp\\builder";
          }
          File tempDirFile = new File(dir);
          tempDirFile.mkdirs();
          prop.put("application.builder.path.work", dir);
          saveBuilderProperties(prop);
        }
    }

    /**
     * Returns false if any misc file is missing, fails to load, or has a version property
     * different from this installer's version. A missing or empty property counts as 0, so a file
     * with version=3 fails against installer version 4. An outer failure is reported but leaves
     * result unchanged.
     */
    private boolean testResourceFiles(){
      boolean result = true;
      try
      {
         String symhome = System.getProperty(SYMHOME).trim();
         // test to see if files are loaded
         for(int k = 0; k < miscfile.length; ++k)
         {
             try
             {
                String tempDir = symhome + "/" + miscfile[k][1];

                int pos = miscfile[k][0].lastIndexOf("/");
                // With no slash the whole string is used; otherwise the text after the last slash,
                // so "resources/AgendaBuilder.crnd" becomes "AgendaBuilder.crnd".
                pos = (pos == -1) ? 0 : (pos + 1);
                String filename = miscfile[k][0].substring(pos);
                File file = new File(tempDir, filename);
                if (!file.exists())
                {
                  result = false;
                }
                else
                {
                   Properties props = new Properties();
                   PropertyInputStream fis = new PropertyInputStream(file);
                   props.load(fis);
                   fis.close();
                   String versionString = (String) props.get("version");
                   int version = 0;
                   if (versionString != null && versionString.length() > 0)
                   {
                     version = Integer.parseInt(versionString.trim());
                   }
                   if (this.version != version)
                   {
                     result = false;
                   }
                }
            }
            catch (Throwable inner)
            {
               reporter.reportStatus("error testing misc file " + miscfile[k][1]);
               result = false;
            }
         }
      }
      catch (Throwable t)
      {
         reporter.reportStatus("error testing misc files");
         reporter.reportException(t);
      }
      return result;
    }

   /**
    * Passes each misc file's packaged path, not its extracted location, to
    * sharedFileMgr.decrement. It then prunes empty resources and properties directories. A failure
    * on one file is reported and the loop continues.
    */
   private void unloadMiscResourceFiles()
   {
      try
      {
         String symhome = System.getProperty(SYMHOME).trim();
         // release resource files
         for(int k = 0; k < miscfile.length; ++k)
         {
            try
            {
            	String filename2 = symhome + "/" + miscfile[k][0];
            	sharedFileMgr.decrement(filename2);
            }
            catch (Throwable inner)
            {
               reporter.reportStatus("error unloading misc file " + miscfile[k][0]);
            }
         }
         SystemTools.deleteEmptyDirectories(new File(symhome+"/resources"));
         SystemTools.deleteEmptyDirectories(new File(symhome+"/properties"));
      }
      catch (Throwable t)
      {
         reporter.reportStatus("error unloading misc files");
         reporter.reportException(t);
      }
    }

    /**
     * The existing file is deleted before the null check, so passing null removes the launch
     * properties file altogether. Write errors are swallowed.
     */
    public void saveBuilderProperties(Properties prop) {
      try {
        File propFile = getBuilderPropertiesFile();
        if (propFile.exists()) {
          propFile.delete();
        }
        if (prop == null) {
          return;
        }
        PropertiesUtils.saveProperties(prop, new FileOutputStream(propFile), "UTF8", "");
      }
      catch(Exception e)
      {
        // don't throw it.
      }



    }

    /**
     * Returns true whatever the checks find. The checks only decide whether installBuilderFiles
     * runs again, which happens when the resource file is stale or missing or the shortcut file is
     * absent.
     */
    public boolean verify()
    {
      boolean retval = true;
      try
      {
        if(!testResourceFiles()) {
          retval = false;
        }
        File crndFile = getStartMenuFile(BUILDER_MENU_NAME);
        if(!crndFile.exists()) {
          retval = false;
        }
        if(retval == false) {
          // reinstall the builder files
          installBuilderFiles();
        }
      }
      catch (Throwable t)
      {
        reporter.reportStatus("error verify install agenda builder");
        reporter.reportException(t);
      }
      return true;
    }

    /**
     * Creates the properties directory as a side effect, even when the caller only tests for
     * existence or deletes the file.
     */
    private File getBuilderPropertiesFile() {
      File file = null;
      File propDir = new File(System.getProperty(SYMHOME).trim() + "/properties");
      if(propDir != null && !propDir.equals("")) {
        if (!propDir.exists()) {
          propDir.mkdirs();
        }
        file = new File(propDir, BUILDER_CRND_NAME);
      }

      return file;
    }

    private File getBuilderPackagelistFile() {
      File file = null;
      File propDir = new File( System.getProperty(SYMHOME).trim(), "properties" );
      if(propDir != null && !propDir.equals("")) {
        if (!propDir.exists()) {
          propDir.mkdirs();
        }
        file = new File( propDir, BUILDER_PACKAGELIST_NAME);
      }

      return file;
    }

    /**
     * Builds "<entry>.url" inside a product folder under the start-menu directory. It creates that
     * folder on every call, including from verify and the uninstall path.
     */
    public File getStartMenuFile(String myentry)
    {
      String mydir = SystemTools.getStartMenuDirectory().trim() + PRODUCTNAME_STARTMENU;
      File outputdirFile = new File(mydir);
      outputdirFile.mkdirs();
      File f1 = new File(outputdirFile, myentry + ".url");
      return f1;

    }

    public void uninstall()
    {
      try
      {
        reporter.reportStatus("uninstalling agenda builder version=" + version );
        deleteStartMenuEntry();
        unloadMiscResourceFiles();
      }
      catch (Throwable t)
      {
        reporter.reportStatus("error verify install agenda builder");
        reporter.reportException(t);
      }
    }


    private void loadMiscResourceFiles()
    {
       try
       {
          String symhome = System.getProperty(SYMHOME).trim();
          // extract resource files
          for(int k = 0; k < miscfile.length; ++k)
          {
             try
             {
                String tempDir = symhome + "/" + miscfile[k][1];
                String filename1 = miscfile[k][0];
                extract(filename1, tempDir);
                File localfile = new File(tempDir, filename1.substring(filename1.lastIndexOf("/") + 1));
                if(!localfile.exists())
                {
                   throw new Exception("no misc file:" + tempDir );
                }
             }
             catch (Throwable inner)
             {
                reporter.reportStatus("error loading misc file " + miscfile[k][0]);
             }
          }
       }
       catch(Throwable t)
       {
          reporter.reportStatus("error loading misc files");
          reporter.reportException(t);
       }
    }

    /**
     * The match ignores case, so "Resources_fr_FR.JAR" is accepted while "resources_fr.zip" is
     * not.
     */
    public boolean accept(File dir, String name)
    { String nameLC = name.toLowerCase();
      if (nameLC.startsWith(RESOURCES_JAR_PREFIX) &&
          nameLC.endsWith(".jar"))
      { return true;
      }
      return false;
    }

    /**
     * Recursively deletes the directory's contents but not the directory itself. A subdirectory is
     * removed only when everything inside it was deleted. Returns false for null, for a
     * non-directory, or when any deletion fails.
     */
    public boolean deleteFiles(File dir)
    { if (dir == null || !dir.isDirectory())
      { return false;
      }
      boolean retval = true;
      File child;
      String[] children = dir.list();
      for (int i = 0; i < children.length; ++i)
      { child = new File(dir, children[i]);
        if (child.isDirectory())
        { if (deleteFiles(child))
          { child.delete();
          }
          else
          { retval = false;
          }
        }
        else
        { if (!child.delete())
          { retval = false;
          }
        }
      }
      return retval;
    }

    /**
     * Searches subdirectories before the current directory and stops at the first subtree, in
     * File.list order, that contains the icon, so a deeper match wins over one here. Returns the
     * icon's directory relative to localePath with a trailing separator, "" when the icon sits
     * directly in localePath, or null if it is not found. For example, an icon in
     * H\resources\images\fr\FR gives "fr\FR\".
     */
    private String LocaleByIconFile(String localePath, File pathFile, String iconFile)
    {
      String result = null;
      File lFile = new File(pathFile, iconFile);
      String[] fileList = pathFile.list();
      if (fileList != null)
      {
        for (int i = 0; i < fileList.length && result == null; ++i)
        { // look for it in sub-directory
          File subFile = new File(pathFile, fileList[i]);
          if (subFile.isDirectory())
          { result = LocaleByIconFile(localePath, subFile, iconFile);
          }
        }
      }
      if (result == null && lFile.exists())
      { // found the icon, look do locale level directories
        String localeString = lFile.getParent();
        // get the locale
        if ( localeString.length() > localePath.length() + 1)
        { // get the locale information out of the string
          localeString = localeString.substring(localePath.length() + 1);
          localeString = localeString + File.separatorChar;
        }
        else
        { localeString = "";
        }
        result = localeString;
      }
      return result;
    }

   /**
    * Removes the launch properties file, the shortcut and the package list, pruning each one's
    * directory if it is left empty. getStartMenuFile recreates the menu folder just before it is
    * pruned.
    */
   private void deleteStartMenuEntry()
   {
      File menuFile = null;
      File file = getBuilderPropertiesFile();
      if (file.exists())
        { file.delete();
        }
      SystemTools.deleteEmptyDirectories(new File(getPath(file.getAbsolutePath())));

      menuFile = getStartMenuFile(BUILDER_MENU_NAME);
      if (menuFile.exists())
        { menuFile.delete();
        }
      menuFile = new File(getPath(menuFile.getAbsolutePath()));
      SystemTools.deleteEmptyDirectories(menuFile);


      file = getBuilderPackagelistFile();
      if (file.exists())
        { file.delete();
        }
      SystemTools.deleteEmptyDirectories(new File(getPath(file.getAbsolutePath())));
   }

  /**
   * Returns the text before the last separator, or "" when there is none; "C:\a\b.url" gives
   * "C:\a".
   */
  public String getPath(String apath) {
    String retVal = "" ;
    int pos = apath.lastIndexOf(File.separator);

    if( pos != -1 && pos != apath.length() ) {
      retVal = apath.substring(0,pos) ;
    }
    return retVal;
  }

    /**
     * Resolves the icon locale in this order: the session.locale startup property, a search for
     * the icon under resources\images, the first resources_*.jar in lib, the JVM default locale,
     * and finally en\US.
     */
    public void addToStartMenu(File crndFile)
    {
      try
      {
        String symhome = System.getProperty(SYMHOME).trim();
        String LocaleDir = null;

        try {
          LocaleDir = (String)startupProperties.get(SESSION_LOCALE);
        }
        catch (Throwable t) {
        }
        // Underscores become path separators, so session.locale "fr_FR" yields "fr\FR\" on
        // Windows.
        if (LocaleDir != null && LocaleDir.length() > 0) // locale sub-dirs use File.separatorChar, not _
        { StringBuffer buf = new StringBuffer(LocaleDir);

          for (int ci = 0; ci < buf.length(); ++ci)
          { if (buf.charAt(ci) == '_')
            { buf.setCharAt(ci, File.separatorChar);
            }
            LocaleDir = buf.toString() + File.separator;
          }
        }
        else
        { // no session.locale property, lets see what we can find on our own
          // look for file Symposium.ico under the resources\images directory
          LocaleDir = LocaleByIconFile( symhome + IMAGES_ROOT_DIR,
                                        new File( symhome + IMAGES_ROOT_DIR ), ICON_FILE );
          if (LocaleDir == null)
          { // try to see whether we can find resources_xx_YY.jar file
            File libFile = new File( symhome + File.separatorChar + "lib");
            String[] localeJars = libFile.list(this);
            if (localeJars != null && localeJars.length > 0)
            {
              String locale = localeJars[0];
              // Strips the prefix and extension: "resources_de_DE.jar" gives "de_DE", which
              // becomes "de\DE\".
              locale = locale.substring(RESOURCES_JAR_PREFIX.length(), locale.lastIndexOf('.'));
              LocaleDir = locale.replace('_', File.separatorChar) + File.separator;
            }
          }
          if (LocaleDir == null)
          { // try to get from default locale
            Locale l = Locale.getDefault();
            if ( l != null && l.getLanguage() != null )
            {
              LocaleDir = l.getLanguage() + File.separator;
              if ( l.getCountry() != null )
              {
                LocaleDir = LocaleDir + l.getCountry() + File.separator;
              }
            }
          }
          if (LocaleDir == null)
          { // can't determine, just fallback on default
            LocaleDir = "en" + File.separator + "US" + File.separator;
          }
        }
        String symPath;
        MessageFormat mf = new MessageFormat(SYM_ICON_FORMAT);
        symPath = symhome + mf.format(new String[] { LocaleDir });
        File symfile = new File(symPath);
        // Falls back to the images-root icon when no icon exists for the resolved locale.
        if (!symfile.exists())
        { // can't find the icon for the locale, just use the default
          symPath = symhome + mf.format(new String[] { "" });
        }

        // Writes an internet-shortcut file. Its URL is the launch properties file's absolute path
        // without a scheme, and its icon is the resolved icon path.
        PrintWriter out = new PrintWriter(new FileWriter(getStartMenuFile(BUILDER_MENU_NAME)));
        out.println("[InternetShortcut]");
        out.println("URL="+crndFile.getAbsolutePath());
        out.println("IconIndex=0");
        out.println("IconFile="+symPath);
        out.flush();
        out.close();
      }
      catch (Throwable t)
      {
        reporter.reportStatus("error addToStartMenu "+crndFile+" Entry= "+BUILDER_MENU_NAME);
        reporter.reportException(t);
      }
    }


    /**
     * Cleans the temp directory after installing, so the work directory recorded by setupTempDir
     * is emptied and recreated.
     */
    public void install()
    {
      try
      {
        installBuilderFiles();
        cleanTempDir();
      }
      catch (Throwable t)
      {
        reporter.reportStatus("error installing agenda builder");
        reporter.reportException(t);
      }
    }

    /**
     * Has three cases. With no startup properties, it extracts files and adds the shortcut. With
     * startup properties containing configURL, it also writes the package list and the launch
     * file. With startup properties lacking configURL, it does neither. setupTempDir runs in every
     * case.
     */
    public void installBuilderFiles() {

      reporter.reportStatus("installing agenda builder version=" + version );
      File propFile = getBuilderPropertiesFile();
      if(startupProperties == null) {
        loadMiscResourceFiles();
        addToStartMenu(propFile);
      }
      else if ( startupProperties != null && startupProperties.containsKey(CONFIG_URL) ) {
        try {
          loadMiscResourceFiles();
          // create the configURL file in the properties directory and write it out, overwrite if necessary
          PropertiesUtils.saveProperties(SmartClient.packageList, new FileOutputStream(getBuilderPackagelistFile()), "UTF8", "Agenda Builder Package List");
          startupProperties.put(CONFIG_URL, "file://" + getBuilderPackagelistFile().getPath() );
          PropertiesUtils.saveProperties(startupProperties, new FileOutputStream(propFile), "UTF8", "Agenda Builder Launch Properties ");
          addToStartMenu(propFile);
        }
        catch (Throwable t)
        {
          reporter.reportStatus("error verifying install");
          reporter.reportException(t);
        }
      }
      setupTempDir();

    }

    /**
     * Empties the recorded work directory and recreates it. Does nothing when the launch file is
     * absent or has no application.builder.path.work value.
     */
    void cleanTempDir() {
      Properties prop = loadBuilderProperties();
      String dirname = null;

      if (prop != null) {
        dirname = prop.getProperty("application.builder.path.work");
      }
      if (dirname != null && dirname.length() > 0)
      { File workDir = new File(dirname);
        deleteFiles(workDir);
        workDir.mkdirs();
      }
    }


    /**
     * Returns null when the launch properties file does not exist or cannot be read; a read
     * failure also prints its stack trace.
     */
    private Properties loadBuilderProperties() {
      Properties prop = null;
      try
      { File propFile = getBuilderPropertiesFile();
        FilterInputStream fis = null;
        if (propFile.exists())
        {
          prop = new Properties();
          fis = new BufferedInputStream(new FileInputStream(propFile));
          prop.load(fis);
        }
        if (fis != null)
        {
          fis.close();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        prop = null;
      }
      return prop;
    }
}
