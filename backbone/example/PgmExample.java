import java.net.InetAddress;

import backbone.pgm.PGMEngine;
import backbone.pgm.PGMReceiver;
import backbone.pgm.PGMSender;
import backbone.pgm.PGMStatistic;
import backbone.pgm.PGMTSI;
import backbone.pgm.ReceiveThread;

/**
 * Sends each argument after the port as a message from a PGMSender to a PGMReceiver on 127.0.0.1, and
 * prints what arrives, the sender's TSI and the statistics.
 */
public class PgmExample extends PGMReceiver
{
	/**
	 * The messages received so far.
	 */
	private int received;

	/**
	 * Prints a message and counts it.
	 */
	public synchronized void dataReceived(int sqn, byte[] data, int length)
	{
		System.out.println("received " + sqn + ": " + new String(data, 0, length));
		received++;
	}

	/**
	 * The messages received so far.
	 */
	private synchronized int received()
	{
		return received;
	}

	/**
	 * Runs the example: java PgmExample.java port message...
	 */
	public static void main(String[] args) throws Exception
	{
		InetAddress group = InetAddress.getByName("127.0.0.1");
		int port = Integer.parseInt(args[0]);
		PGMEngine.init();
		PgmExample receiver = new PgmExample();
		receiver.joinChannel(group, port, group);
		ReceiveThread thread = new ReceiveThread(receiver);
		thread.start();
		PGMSender sender = new PGMSender();
		sender.init(group, port, group);
		for (int i = 1; i < args.length; ++i)
		{
			sender.send(args[i].getBytes());
		}
		for (int tries = 0; tries < 100 && receiver.received() < args.length - 1; ++tries)
		{
			PGMEngine.process();
			Thread.sleep(50);
		}
		PGMTSI tsi = sender.getTSI();
		System.out.println("TSI: GSI " + tsi.getGSI().getHostAddress() + ", source port " + (tsi.getSourcePort() & 0xffff)
			+ ", destination port " + (tsi.getDestinationPort() & 0xffff));
		System.out.println("sent " + sender.getStat(PGMStatistic.PGM_STATISTIC_MESSAGES_SENT) + " messages, "
			+ sender.getStat(PGMStatistic.PGM_STATISTIC_BYTES_SENT) + " bytes; received "
			+ receiver.getStat(PGMStatistic.PGM_STATISTIC_MESSAGES_RECEIVED) + " messages, "
			+ receiver.getStat(PGMStatistic.PGM_STATISTIC_BYTES_RECEIVED) + " bytes, "
			+ receiver.getStat(PGMStatistic.PGM_STATISTIC_NAK_FAILURES) + " NAK failures");
		thread.finish();
		receiver.close();
		sender.destroyPeer();
		PGMEngine.close();
		thread.join();
	}
}
