package backbone.pgm;

import java.net.InetAddress;

/**
 * This is a sender peer structure capable of accessing configuration parameters and sending messages to a PGM process group.
 */
public final class PGMSender
{
	/**
	 * A handle to the internal PGM structure referencing this object.
	 */
	private int peer;

	/**
	 * Retrieves statistical data from PGM.
	 * 
	 * @param stat The statistic you are after. Please refer to the enumeration list in the PGMStatistic class for the
	 *          various stats.
	 * @return The requested stat's value.
	 * @exception PGMException Thrown if stat passed is not a stat.
	 * @see PGMStatistic
	 */
	public native int getStat(String stat) throws PGMException;

	/**
	 * Eventually resets the statistical data from PGM.
	 * 
	 * @param stat The statistic you are after. Please refer to the enumeration list in the PGMStatistic class for the
	 *          various stats.
	 * @see PGMStatistic
	 */
	public native void resetStat(String stat) throws PGMException;

	/**
	 * Eventually retrieving the parameter value.
	 * 
	 * @param param The PGM parameter to access. Refer to the list of configuration parameters in the PGMParameter class.
	 * @exception PGMException Thrown if a PGMException occurs and is unrecoverable.
	 * @return The value of the requested PGM parameter.
	 * @see PGMParameter
	 */
	public native int getParam(String param) throws PGMException;

	/**
	 * Eventually sets the value of a desired PGM parameter.
	 * 
	 * @param param The confuguration parameter to set. Refer to the list of parameters in the PGMParameter class.
	 * @param value The value to assign to the specified PGM parameter.
	 * @exception PGMException Thrown if the parameter specified does not exist to be set.
	 * @see PGMParameter
	 */
	public native void setParam(String param, int value) throws PGMException;

	/**
	 * Eventually retrieves the TSI from the sender.
	 * 
	 * @return The TSI of the sender.
	 * @exception PGMException Thrown if PGM can't generate a TSI for the sender.
	 * @see PGMTSI
	 */
	public native PGMTSI getTSI() throws PGMException;

	/**
	 * Creates peer for send(data[]) to be sent to correctly.
	 */
	private native void createPeer();

	/**
	 * Destroys the peer.
	 */
	public native void destroyPeer();


	/**
	 * Construcor -- just create the peer.
	 */
	public PGMSender( )
	{
		// Every PGMSender holds a native peer from construction onward, and nothing in this class
		// frees it, so call destroyPeer when done. This class loads no library itself, so its
		// native methods resolve only after PGMEngine or ServerPGMEngine has loaded "pgmjava".
		// Constructing a sender before that throws UnsatisfiedLinkError.
		createPeer( );
	}


	/**
	 * Eventually initializing this sender in so much as permitting it to receive data that is to be sent out on the
	 * network.
	 * 
	 * @param group The session address of the outbound multicast message.
	 * @param port The port number of the destination for the outbound multicast message.
	 * @param interf The address of the sending interface of the outbound multicast message.
	 * @exception PGMException Thrown if sender refuses to initialize correctly.
	 */
	public native void init(InetAddress group, int port, InetAddress interf) throws PGMException;

	/**
	 * Sends a buffer of bytes across a PGM stream.
	 * 
	 * @param buffer The actual data to send.
	 */
	public native void send(byte[] buffer) throws PGMException;

}
