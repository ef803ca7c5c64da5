package backbone.pgm;

import java.net.InetAddress;

import utils.log.Log;

/**
 * When a PGM message stream is constructed, there are five distinct methods by which PGM informs the user of stream status.
 * There are four different types of PGM transport messages and one that notifies the user of nak failures. PGM has a callback
 * thread in its implementation that passes this information back to the user. Of course, the user must specify the receiver
 * at the time of stream creation.
 */
public class PGMReceiver
{
	/**
	 * A handle to the internal PGM structure referencing this object.
	 */
	protected int peer;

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
	 * If 0 type field is 0 then a message has been delivered to peer. If type field is 1 then a NAK has failed for sequence
	 * number sqn. The contents of .data pointed to by data. If type field is 2 then the corresponding peer has been
	 * destroyed. .The pgm message, because it has to come from a callback thread, can not be permitted to execute a method
	 * call on its parent receiver. One could either busywait or use jni to ask the receiver for the next event.
	 * 
	 * @param event The byte buffer represent the various types of client notification.
	 */
	protected native void getNextEvent(ReceiverEvent event);

	/**
	 * Uses getNextEvent above to retrieve the next element from the event queue and then dispatches it to one of several
	 * methods to delegate event specific processing.
	 */
	public void doNextEvent(ReceiverEvent event)
	{
		// The native call fills the event passed in instead of returning a new one, so the caller
		// owns the object and its buffer.
		getNextEvent(event);
		// The type values follow ReceiverEvent: 0 is data, 1 is a NAK failure, 2 is peer
		// destroyed.
		switch (event.type)
		{
			case 0:
				// Only the first length bytes of buffer belong to this message. Later bytes may be
				// left over from an earlier event when the event object is reused.
				dataReceived(event.sequenceNumber, event.buffer, event.length);
				break;
			case 1:
				notifyNakFailure(event.sequenceNumber);
				break;
			case 2:
				listenerDestroyed();
				break;
			default:
				// Any other type sleeps 100 ms before returning, which keeps a caller that loops
				// on doNextEvent, as ReceiveThread does, from spinning. An interruption is caught
				// and ignored, which clears the thread's interrupt status.
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{
				}
				break;
		}
	}
	
	/**
	 * Eventually join to a GSI by specifying the interface. The group address, port, and interface in and parameters must
	 * match those of the sender to be joined.
	 * 
	 * @param group The message group to which a PGM package is sent.
	 * @param port The port number of the PGM stream in order to distinguish from other streams in a session.
	 * @param interf The network interface card by which to receive data from an ASM source for the message destination
	 *          group.
	 * @exception PGMException Thrown if a PGMException occurs and is unrecoverable.
	 */
	protected native void joinChannel(InetAddress group, int port, InetAddress interf) throws PGMException;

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
	 * @param param The configuration parameter to set. Refer to the list of parameters in the PGMParameter class.
	 * @param value The value to assign to the specified PGM parameter.
	 * @exception PGMException Thrown if the parameter specified does not exist to be set.
	 * @see PGMParameter
	 */
	public native void setParam(String param, int value) throws PGMException;

	/**
	 * If the PGMReceiveCallback has been set for a particular receiver, this method is called whenever a NAK has failed.
	 * 
	 * @param sqn The sequence number representing the NAK that has failed.
	 */
	public void notifyNakFailure(int sqn)
	{
		// The default handlers only log. Subclass and override them to act on events; they run on
		// whichever thread calls doNextEvent.
		Log.println("Nak failure for sequence number " + sqn);
	}

	/**
	 * If the PGMReceiveCallback has been set for a particular receiver, this method is called whenever a message
	 * successfully to the user.
	 * 
	 * @param sqn The sequence number representing the message just received.
	 * @param data The raw byte stream that is the content of the message.
	 * @param length The number of raw bytes to decode the information correctly into a String.
	 */
	public void dataReceived(int sqn, byte[] data, int length)
	{
		// The bytes are decoded with the platform default charset. A length larger than
		// data.length throws IndexOutOfBoundsException.
		Log.println("Sequence number " + sqn + " received. Length: " + length + " Data: " + new String(data, 0, length));
	}

	/**
	 * Eventually stop listening on this stream of data.
	 * 
	 * @exception PGMException Thrown if assemply logistics are broken or the stream can't be assembled.
	 */
	public native void ignore() throws PGMException;

	/**
	 * Destroys the peer.
	 */
	public native void close();

	/**
	 * Callback that will be called when peer is destroyed,.
	 */
	public void listenerDestroyed()
	{
		// Called once per type 2 event. It does not stop a ReceiveThread, which keeps polling
		// until finish is called.
		Log.println("Listener destroyed");
	}

}
