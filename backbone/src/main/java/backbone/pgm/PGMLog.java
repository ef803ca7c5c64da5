package backbone.pgm;

import utils.log.Log;

/**
 * This is a convenience class for printing system messages, whether those system messages represent important notifications
 * or severe errors.
 */
final class PGMLog
{
   /**
    * Sends a trimmed string to the log, prefixed with the PGM tag.
    * 
    * @param string The message to be printed. 
    */
   public static void print( String string )
   {
      // string must not be null. Trimming means "  lost\n" is logged as "SmartPGM: lost".
      Log.println( new StringBuffer( ).append( "SmartPGM: " )
                                      .append( string.trim( ) )
                                      .toString( ) );
   }
}
