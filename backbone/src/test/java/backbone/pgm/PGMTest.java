package backbone.pgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The binding run against the native library's stand-in on 127.0.0.1.
 */
public class PGMTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Records the events that reach it, in order.
	 */
	static class Recorder extends PGMReceiver
	{
		/**
		 * Every token ends in a space, so expected strings end in one too, as in "0:one 1:three ".
		 */
		StringBuffer events = new StringBuffer();

		void join(int port) throws PGMException
		{
			joinChannel(LOOPBACK, port, LOOPBACK);
		}

		public void dataReceived(int sqn, byte[] data, int length)
		{
			events.append(sqn + ":" + new String(data, 0, length) + " ");
		}

		public void notifyNakFailure(int sqn)
		{
			events.append("nak" + sqn + " ");
		}

		public void listenerDestroyed()
		{
			events.append("destroyed ");
		}
	}

	static InetAddress LOOPBACK;

	/**
	 * A static initializer cannot throw a checked exception, so a failed lookup is rethrown
	 * unchecked.
	 */
	static
	{
		try
		{
			LOOPBACK = InetAddress.getByName("127.0.0.1");
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	@After
	public void closeEngine() throws PGMException
	{
		// Closing after every test lets errorsBeforeInit expect ENOTINIT whichever test ran before
		// it.
		PGMEngine.close();
	}

	static int freePort() throws Exception
	{
		// Binding port 0 makes the system pick an unused UDP port, which is then released for the
		// test to use.
		DatagramSocket socket = new DatagramSocket(0, LOOPBACK);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/**
	 * Processes until the recorder holds the expected events, or two seconds have passed.
	 */
	static void await(Recorder receiver, String expected) throws Exception
	{
		for (int i = 0; i < 100 && !receiver.events.toString().equals(expected); ++i)
		{
			// Each round pumps the engine. If the rounds run out, the final assert shows the
			// events that did arrive.
			PGMEngine.process();
			Thread.sleep(20);
		}
		assertEquals(expected, receiver.events.toString());
	}

	static void assertCode(int code, PGMException e)
	{
		assertEquals(e.toString(), code, e.getErrorCode());
		// e.toString() is the failure message, and its text must begin with the code in this fixed
		// form.
		assertTrue(e.toString(), e.toString().startsWith("PGMException: Error Code: " + code + " Description: "));
	}

	@Test
	public void engineDefaultsAndConfigurationFile() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			PGMEngine.init();
		}
		finally
		{
			System.setOut(out);
		}
		assertEquals("SmartPGM: engine initialized", printed.toString().trim());

		PGMEngine.setParamDefault(PGMParameter.PGM_PARAMETER_WINDOW_SIZE, 64);
		PGMEngine.setStringParamDefault(PGMParameter.PGM_PARAMETER_TRANSPORT, "udp");
		File config = tmp.newFile("pgm.conf");
		FileWriter writer = new FileWriter(config);
		// A comment, a blank line, a leading space, spaces around '=' and a string parameter must
		// all parse.
		writer.write("# engine settings\n\n PGM_PARAMETER_TTL = 9\nPGM_PARAMETER_FILE_1_1_3_SEND=errata.send\n");
		writer.close();
		ServerPGMEngine.readConfigurationFile(config.getPath());
		assertEquals(9, PGMEngine.getParamDefault(PGMParameter.PGM_PARAMETER_TTL));
		// The window size set before the file survives reading it, and ServerPGMEngine sees the
		// same defaults as PGMEngine.
		assertEquals(64, ServerPGMEngine.getParamDefault(PGMParameter.PGM_PARAMETER_WINDOW_SIZE));
	}

	@Test
	public void peersTakeTheDefaultsWhenCreated() throws Exception
	{
		PGMEngine.init();
		PGMEngine.setParamDefault(PGMParameter.PGM_PARAMETER_NAK_DATA_RETRIES, 4);
		PGMSender sender = new PGMSender();
		Recorder receiver = new Recorder();
		receiver.join(freePort());
		// Peers made before this change keep 4 and a sender made after it starts at 6. setParam
		// below then changes only its own peer.
		PGMEngine.setParamDefault(PGMParameter.PGM_PARAMETER_NAK_DATA_RETRIES, 6);
		assertEquals(4, sender.getParam(PGMParameter.PGM_PARAMETER_NAK_DATA_RETRIES));
		assertEquals(4, receiver.getParam(PGMParameter.PGM_PARAMETER_NAK_DATA_RETRIES));
		assertEquals(6, new PGMSender().getParam(PGMParameter.PGM_PARAMETER_NAK_DATA_RETRIES));
		sender.setParam(PGMParameter.PGM_PARAMETER_NAK_DATA_RETRIES, 2);
		assertEquals(2, sender.getParam(PGMParameter.PGM_PARAMETER_NAK_DATA_RETRIES));
		assertEquals(4, receiver.getParam(PGMParameter.PGM_PARAMETER_NAK_DATA_RETRIES));
	}

	@Test
	public void sendAndReceiveThroughReceiveThread() throws Exception
	{
		PGMEngine.init();
		int port = freePort();
		Recorder receiver = new Recorder();
		receiver.join(port);
		ReceiveThread thread = new ReceiveThread(receiver);
		thread.start();
		PGMSender sender = new PGMSender();
		sender.init(LOOPBACK, port, LOOPBACK);
		sender.send("one".getBytes());
		sender.send("three".getBytes());
		await(receiver, "0:one 1:three ");
		assertEquals(2, sender.getStat(PGMStatistic.PGM_STATISTIC_MESSAGES_SENT));
		// Byte counts cover payload only: 3 for one plus 5 for three gives 8.
		assertEquals(8, sender.getStat(PGMStatistic.PGM_STATISTIC_BYTES_SENT));
		assertEquals(2, receiver.getStat(PGMStatistic.PGM_STATISTIC_MESSAGES_RECEIVED));
		assertEquals(8, receiver.getStat(PGMStatistic.PGM_STATISTIC_BYTES_RECEIVED));
		receiver.resetStat(PGMStatistic.PGM_STATISTIC_BYTES_RECEIVED);
		assertEquals(0, receiver.getStat(PGMStatistic.PGM_STATISTIC_BYTES_RECEIVED));

		// After ignore, the 300 ms pause gives the thread time to deliver anything, and the events
		// must stay unchanged.
		receiver.ignore();
		sender.send("ignored".getBytes());
		PGMEngine.process();
		Thread.sleep(300);
		thread.finish();
		thread.join();
		assertEquals("0:one 1:three ", receiver.events.toString());
		sender.destroyPeer();
	}

	@Test
	public void tsiNamesTheSender() throws Exception
	{
		PGMEngine.init();
		DatagramSocket socket = new DatagramSocket(0, LOOPBACK);
		int port = socket.getLocalPort();
		PGMSender sender = new PGMSender();
		sender.init(LOOPBACK, port, LOOPBACK);
		sender.send("x".getBytes());
		// A plain UDP socket on the destination port catches the sender's packet, so its source
		// port can be checked against the TSI. Only the port is read, so 16 bytes suffice.
		DatagramPacket packet = new DatagramPacket(new byte[16], 16);
		socket.setSoTimeout(2000);
		socket.receive(packet);
		socket.close();
		PGMTSI tsi = sender.getTSI();
		assertEquals(LOOPBACK, tsi.getGSI());
		// Masking with 0xffff reads the port as unsigned 16 bits, so a port above 32767 still
		// compares equal if it comes back negative.
		assertEquals(packet.getPort(), tsi.getSourcePort() & 0xffff);
		assertEquals(port, tsi.getDestinationPort() & 0xffff);
	}

	@Test
	public void destroyedPeerIsReportedOnce() throws Exception
	{
		PGMEngine.init();
		Recorder closed = new Recorder();
		closed.join(freePort());
		Recorder live = new Recorder();
		live.join(freePort());
		closed.close();
		PGMEngine.close();
		ReceiverEvent event = new ReceiverEvent();
		for (int i = 0; i < 2; ++i)
		{
			closed.doNextEvent(event);
			live.doNextEvent(event);
		}
		// Two rounds give each receiver exactly one destroyed event, whether it was closed itself
		// or only through closing the engine.
		assertEquals("destroyed ", closed.events.toString());
		assertEquals("destroyed ", live.events.toString());

		PGMEngine.init();
		new Recorder().join(freePort());
	}

	@Test
	public void errorsBeforeInit() throws Exception
	{
		PGMSender sender = new PGMSender();
		try
		{
			// A sender never given init fails with ESTATE, while the engine-level calls below fail
			// with ENOTINIT.
			sender.send("x".getBytes());
			fail("send before init");
		}
		catch (PGMException e)
		{
			assertCode(PGMException.ESTATE, e);
		}
		try
		{
			PGMEngine.setParamDefault(PGMParameter.PGM_PARAMETER_TTL, 3);
			fail("setParamDefault before init");
		}
		catch (PGMException e)
		{
			assertCode(PGMException.ENOTINIT, e);
		}
		try
		{
			new Recorder().join(freePort());
			fail("joinChannel before init");
		}
		catch (PGMException e)
		{
			assertCode(PGMException.ENOTINIT, e);
		}
		try
		{
			sender.init(LOOPBACK, freePort(), LOOPBACK);
			fail("sender init before init");
		}
		catch (PGMException e)
		{
			assertCode(PGMException.ENOTINIT, e);
		}
	}

	@Test
	public void errorsOnBadNamesAndConfigurationLines() throws Exception
	{
		PGMEngine.init();
		try
		{
			PGMEngine.getParamDefault("PGM_PARAMETER_SPEED");
			fail("unknown parameter");
		}
		catch (PGMException e)
		{
			assertCode(PGMException.ECONF, e);
		}
		try
		{
			new PGMSender().getStat("PGM_STATISTIC_SPEED");
			fail("unknown statistic");
		}
		catch (PGMException e)
		{
			assertCode(PGMException.ECONF, e);
		}
		// One line lacks '=' and one gives a word for an integer parameter. Each goes in its own
		// file and must raise EPARSE.
		String[] lines = { "PGM_PARAMETER_TTL 9\n", "PGM_PARAMETER_TTL=nine\n" };
		for (int i = 0; i < lines.length; ++i)
		{
			File config = tmp.newFile("bad" + i + ".conf");
			FileWriter writer = new FileWriter(config);
			writer.write(lines[i]);
			writer.close();
			try
			{
				PGMEngine.readConfigurationFile(config.getPath());
				fail(lines[i]);
			}
			catch (PGMException e)
			{
				assertCode(PGMException.EPARSE, e);
			}
		}
	}

	@Test
	public void skippedSequenceNumbersAreNakFailures() throws Exception
	{
		PGMEngine.init();
		int port = freePort();
		Recorder receiver = new Recorder();
		receiver.join(port);
		PGMSender sender = new PGMSender();
		sender.init(LOOPBACK, port, LOOPBACK);
		byte[] message = new byte[1000];
		int burst = 2000;
		// 2000 messages of 1000 bytes with no processing in between are more than the receiver
		// buffers, so some sequence numbers are lost.
		for (int i = 0; i < burst; ++i)
		{
			sender.send(message);
		}
		PGMEngine.process();
		sender.send("last".getBytes());
		Thread.sleep(50);
		PGMEngine.process();
		int failures = receiver.getStat(PGMStatistic.PGM_STATISTIC_NAK_FAILURES);
		assertTrue("a burst this large overflows the receive buffer", failures > 0);
		// Each of the 2001 sequence numbers, 0 to 2000, is counted either as received or as a NAK
		// failure.
		assertEquals(burst + 1, failures + receiver.getStat(PGMStatistic.PGM_STATISTIC_MESSAGES_RECEIVED));

		ReceiverEvent event = new ReceiverEvent();
		// The buffer fits a 1000-byte message, and burst + 1 calls drain one event per sequence
		// number, data or NAK.
		event.buffer = new byte[1000];
		for (int i = 0; i <= burst; ++i)
		{
			receiver.doNextEvent(event);
		}
		String events = receiver.events.toString();
		// The final message gets sequence number 2000, and the one just before it must have been
		// lost.
		assertTrue(events, events.endsWith("nak" + (burst - 1) + " " + burst + ":last "));
	}
}
