package backbone.pgm;

/**
 * This declares the same native methods as PGMEngine. JNI binds natives by class name, so the
 * library must export entry points for both classes.
 */
public final class ServerPGMEngine
{
	
	/**
	 * The name of the pgm delevery mechanism dynamic link library.
	 */
	private static final String DLL_NAME = "pgmjava";
	
	/**
	 * The logging class that will accept print engine messages.
	 */
	private PGMLog log;
	
	
	
	/**
	 * Load the library.
	 */
	static
	{
		// This is the same library name PGMEngine loads. Within one class loader a second load
		// does not load it again, but initDll still runs once for each of the two classes that
		// gets initialized.
		System.loadLibrary(DLL_NAME);
		// This runs before any static native method of this class can be called.
		initDll();
	}
	
	
	
	/**
	 * Sets the default value of a string configuration parameter.
	 * 
	 * @param param 		One of:
	 * 						<ul>
	 *                      <li>PGM_PARAMETER_TRANSPORT</li>
	 * 	                    <li>PGM_PARAMETER_FILE_1_1_3_SEND</li>
	 *                      <li>PGM_PARAMETER_FILE_1_1_2_LISTEN</li>
	 *                      </ul>
	 * @param value			The desired default value.
	 * @exception PGMException
	 * 						Thrown if an error occurs. 
	 */
	public static native void	setStringParamDefault( String param, String value ) throws PGMException;
	
	
	/**
	 * Configures global settings of the PGM module from a file. Reads a configuration file at filename and sets settings that 
	 * define the behaviour of the PGM engine object.   
	 * 
	 * @param filename	A configuration file containing PGM delievery mechanism configuration parameters.
     * @exception       PGMException
	 * 						Thrown if configuration file is inconsistent or if the file is missing/can't be opened.
	 */
	public static native void	readConfigurationFile( String filename ) throws PGMException;

	
	/**
	 * This function polls all of the streams which have been created and initiates the appropriate actions.
     * @exception       PGMException
	 * 						An exception thrown if unknown action needs to be invoked. 
	 */
	public static native void	process( ) throws PGMException;
	
	
	/**
	 * Shuts down the PGM delivery mechanism.
	 * 
	 * @exception 	PGMException
	 * 						Thrown if an error occurs shutting down the pgm delivery mechanism. 
	 */
	public static native void	close( ) throws PGMException;
	
	
	
	/**
	 * Initializes the native library.
	 */
	private static native void	initDll( );
	
	/**
	 * A PGM engine object must call PGMInit before it can be configured by the user. 
	 */
	public static native void 	init( ) throws PGMException;

	/**
	 * Retrieves the default value of an integer configuration parameter.
	 * @param param 	The name of the parameter.
	 * @exception PGMException
	 * 					Thrown if an error occurs
	 */
	public static native int 	getParamDefault( String param ) throws PGMException;

	
	/**
	 * Sets the default value of a PGM-engine parameter. All senders and receivers created AFTER this call 
	 * will be configured with this new value, but any others will be untouched.    
	 * 
	 * @param param 		One of:
	 * 						<ul>
     *                       <li>PGM_PARAMETER_TTL</li>
     * 	                     <li>PGM_PARAMETER_WINDOW_SIZE</li>
     *                       <li>PGM_PARAMETER_NAK_DATA_RETRIES</li>
     *                       </ul>
	 * @param value 		The desired default value
	 * @exception PGMException
	 * 						Thrown if an error occurs when the parameters are set. 
	 */
	public static native void setParamDefault( String param, int value ) throws PGMException;

}
