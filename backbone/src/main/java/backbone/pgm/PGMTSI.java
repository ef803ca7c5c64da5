package backbone.pgm;

import java.net.InetAddress;

/**
 * This serves more or less as a struct with convenience methods in order to access some of the underlying const uint members
 * relating to the group source identifier.
 */
public final class PGMTSI
{

	/**
	 * A handle to the internal PGM structure referencing this object. (Struct* foo;) This could either represent a sender or
	 * a receiver peer.
	 */
	private int peer;

	/**
	 * Convenience function to retrieve the GSI address from the TSI.
	 * 
	 * @return Uses some complicated pointer arthimetic to shift past a char array and into a uint* to get the network address
	 *         buried within the TSI. In turn it uses that underlying network address to invoke a constructor for
	 *         InetAddress(int address). InetAddresses correctly represent the decoded IP address.
	 */
	public native InetAddress getGSI();

	/**
	 * Convenience method used to retrieve the source port number from the TSI struct.
	 * 
	 * @return An integer representing the source port number buried deep within the guts of the tsi.
	 */
	public native short getSourcePort();

	/**
	 * Convenience method used to retrieve the destination port number from the TSI struct.
	 * 
	 * @return An integer representing the destination port number buried deep within the guts of the TSI.
	 */
	public native short getDestinationPort();
}
