package backbone.pgm;

/**
 * This exception is thrown whenever PGM encounters some form of error situation.
 */
public final class PGMException extends Exception
{
   /**
    * Standard JNI stuff
    */
   public static final int JNI_ERR     = -1;

   /**
    * The PGM exception is a standard posix error value standing for a socket error.
    */
   public static final int ESOCK          =  1;

   /**
    * The PGM exception is a standard posix error value standing for a memory error.
    */
   public static final int EMEM           =  2;

   /**
    * The PGM exception is a standard posix error value standing for a dynamic library error.
    */
   public static final int EDL            =  3;

   /**
    * The PGM exception is a standard posix error value standing for a parsing error.
    */
   public static final int EPARSE         =  4;

   /**
    * The PGM exception is a standard posix error value standing for a configuration error.
    */
   public static final int ECONF           =  5;

   /**
    * The PGM exception is a standard posix error value standing for an inappropriate operation.
    */
   public static final int EOP            =  6;

   /**
    * The PGM exception is a standard posix error value standing for a no permission error.
    */
   public static final int ENOPERM        =  7;

   /**
    * The PGM exception is a standard posix error value standing for a socket timedout error. 
    */
   public static final int ENOTVAL        =  8;

   /**
    * The PGM exception is a standard posix error value standing for a socket state error.
    */
   public static final int ESTATE         =  9;

   /**
    * The PGM exception is a standard posix error value standing for a socket blocking error.
    */
   public static final int EBLOCK         = 10;

   /**
    * The PGM exception is a standard posix error value standing for uninitialization.
    */
   public static final int ENOTINIT       = 11;

   /**
    * The PGM exception is a standard posix error value standing for socket connected error.
    */
   public static final int ENCON           = 12;

   /**
    * The PGM exception is a standard posix error value standing for an erroneous attempt to explicitly disconnect a
    * socket that had never explicitly connected in the first place.
    */
   public static final int EDCON          = 13;
   
   /**
    * The PGM exception is a standard posix error value standing for a no license error.
    */
   public static final int ENOLIC        =  14;



   /**
    * The internal PGM error code.
    */
   private int errorCode;


   /**
    * Prepares the PGMException to be output with an appropriate error code and set of descriptive words.
    * 
    * @return Descriptive information about the PGMException.
    */
   public String toString( )
   {
      // For example, code 4 (EPARSE) prints as "PGMException: Error Code: 4 Description: ...". The
      // description reads "null" when no message was given. errorCode is 0 if never written, which
      // matches none of the constants above.
      return new StringBuffer( ).append( "PGMException: Error Code: " )
                                .append( errorCode )
                                .append( " Description: " )
                                .append( super.getMessage( ) )
                                .toString( );
   }


   /**
    * Grants access to the integer representation of this particular PGMException.
    * 
    * @return The error code associated with an instance of this class.
    */
   public int getErrorCode( )
   {
      // Compare the result against the constants above. JNI_ERR is -1 and the PGM codes run from 1
      // to 14.
      return errorCode;
   }

}
