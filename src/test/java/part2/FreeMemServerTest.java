package part2;

import static org.junit.Assert.assertTrue;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class FreeMemServerTest {

	/** Starts the real server once, on a daemon thread that dies with the tests.
	 */
	@BeforeClass
	public static void startServer() 
	{
		Thread server = new Thread(() -> {
			try {
				FreeMemServer.main(new String[0]);
			} catch (Exception anException) {
				anException.printStackTrace();
			}
		});
		server.setDaemon(true);
		server.start();
	}


	/** Reads all that one client is sent, retrying while the server is not yet listening.
	 */
	private static String readReply() throws Exception 
	{
		for (int tries = 1; ; tries++) {
			try (Socket aSocket = new Socket("127.0.0.1", 4444)) {
				aSocket.setSoTimeout(5000);
				return new String(aSocket.getInputStream().readAllBytes());
			} catch (ConnectException anException) {
				if (tries == 50) throw anException;
				Thread.sleep(100);
			}
		}
	}


	@Test
	public void eachClientGetsTotalThenFreeMemory() throws Exception 
	{
		String reply = "Total memory = \\d+" + System.lineSeparator() + "Free memory = \\d+";
		assertTrue(readReply().matches(reply));
		// the loop goes back to accept, so a second client is served too
		assertTrue(readReply().matches(reply));
	}
}
