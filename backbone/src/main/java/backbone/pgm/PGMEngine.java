package backbone.pgm;

/**
 * The user can call any method at any time without having to perform any initialization. There is one exception to this.
 * Before the user can configure the errata propogation parameters and/or join and listen to pgm data, he must give PGM
 * an opportunity to initialize itself by calling PGMInit.
 */

public final class PGMEngine
{
	/**
	 * The name of the pgm delevery mechanism dynamic link library.
	 */
	private static final String DLL_NAME = "pgmjava";


	/**
	 * Load the library.
	 */
	static
	{
		// Loading must come before initDll, because initDll is native and can only bind once the
		// library is loaded. A load failure aborts class initialization, so every later use of
		// PGMEngine fails too.
		System.loadLibrary(DLL_NAME);
		// This runs once, when the class is initialized, before any other static native method
		// here can be called.
		initDll();
	}


	/**
	 * Sets the default value of a string configuration parameter.
	 *
	 * @param param One of: <ul> <li>PGM_PARAMETER_TRANSPORT</li>
	 *          <li>PGM_PARAMETER_FILE_1_1_3_SEND</li>
	 *          <li>PGM_PARAMETER_FILE_1_1_2_LISTEN</li> </ul>
	 * @param value The desired default value.
	 * @exception PGMException Thrown if an error occurs.
	 */
	public static native void setStringParamDefault(String param, String value) throws PGMException;

	/**
	 * Reads a configuraton file, and sets all pgm-configuration parameters based on it. To use this function, simply set
	 * the parameters using the setParamDefault() and setStringParamDefault() functions to established defaults, then call
	 * readConfigurationFile, which will over-ride those defaults with values from the configuration file.
	 * 
	 * @param configFile Filename of a PGM configuration fie.
	 * @exception PGMException Thrown if configuration file is inconsistent or if the file is missing/can't be opened.
	 */
	public static native void readConfigurationFile(String configFile) throws PGMException;

	/**
	 * This function polls all of the streams which have been created and initiates the appropriate actions.
	 */
	public static native void process() throws PGMException;

	/**
	 * Shuts down the PGM delivery mechanism.
	 * 
	 * @exception PGMException Thrown if an error occurs shutting down the pgm delivery mechanism.
	 */
	public static native void close() throws PGMException;


	/**
	 * Initializes the native library.
	 */
	private static native void initDll();


	/**
	 * Initializes PGM; must be called before configuring or joining.
	 */
	public static native void init() throws PGMException;

	/**
	 * Retrieves the default value of an integer configuration parameter.
	 */
	public static native int getParamDefault(String name) throws PGMException;

	/**
	 * Sets the default value of an integer configuration parameter.
	 */
	public static native void setParamDefault(String name, int value) throws PGMException;

}
