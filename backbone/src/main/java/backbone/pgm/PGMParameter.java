package backbone.pgm;

/**
 * The names of the PGM configuration parameters, for PGMEngine, ServerPGMEngine, PGMSender and PGMReceiver.
 */
public final class PGMParameter
{
	/**
	 * Integer: the time to live of outbound packets.
	 */
	public static final String PGM_PARAMETER_TTL = "PGM_PARAMETER_TTL";

	/**
	 * Integer: the size of the transmit and receive window.
	 */
	public static final String PGM_PARAMETER_WINDOW_SIZE = "PGM_PARAMETER_WINDOW_SIZE";

	/**
	 * Integer: how often a NAK is retried before it fails.
	 */
	public static final String PGM_PARAMETER_NAK_DATA_RETRIES = "PGM_PARAMETER_NAK_DATA_RETRIES";

	/**
	 * String: the transport.
	 */
	public static final String PGM_PARAMETER_TRANSPORT = "PGM_PARAMETER_TRANSPORT";

	/**
	 * String: the errata propagation file for sending.
	 */
	public static final String PGM_PARAMETER_FILE_1_1_3_SEND = "PGM_PARAMETER_FILE_1_1_3_SEND";

	/**
	 * String: the errata propagation file for listening.
	 */
	public static final String PGM_PARAMETER_FILE_1_1_2_LISTEN = "PGM_PARAMETER_FILE_1_1_2_LISTEN";
}
