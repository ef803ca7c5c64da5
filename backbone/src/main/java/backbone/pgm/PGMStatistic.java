package backbone.pgm;

/**
 * The names of the statistics that PGMSender and PGMReceiver keep.
 */
public final class PGMStatistic
{
	/**
	 * The messages sent.
	 */
	public static final String PGM_STATISTIC_MESSAGES_SENT = "PGM_STATISTIC_MESSAGES_SENT";

	/**
	 * The bytes sent.
	 */
	public static final String PGM_STATISTIC_BYTES_SENT = "PGM_STATISTIC_BYTES_SENT";

	/**
	 * The messages received.
	 */
	public static final String PGM_STATISTIC_MESSAGES_RECEIVED = "PGM_STATISTIC_MESSAGES_RECEIVED";

	/**
	 * The bytes received.
	 */
	public static final String PGM_STATISTIC_BYTES_RECEIVED = "PGM_STATISTIC_BYTES_RECEIVED";

	/**
	 * The sequence numbers that failed to arrive.
	 */
	public static final String PGM_STATISTIC_NAK_FAILURES = "PGM_STATISTIC_NAK_FAILURES";
}
