/*
 * Tests an HTTP server by starting it in-process and talking to it over raw sockets on port 80.
 * Each test sends one request line through request, which splits the reply at its first blank line
 * into header and body. Paths such as public_html are resolved against the working directory, so
 * the tests must run from the project root.
 */
package reinforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

public class MyHttpServerTest {

	/** Starts the real server once, from the project root, on a daemon thread.
	 */
	@BeforeClass
	public static void startServer() 
	{
		Thread server = new Thread(() -> MyHttpServer.main(new String[0]));
		server.setDaemon(true);
		server.start();
	}


	/** Sends a request line and the blank line that ends the header, exactly the two lines the
	 *  server reads, retrying while it is not yet listening. Returns the header (from the status
	 *  line on) and the body.
	 */
	private static String[] request(String requestLine) throws Exception 
	{
		for (int tries = 1; ; tries++) {
			try (Socket aSocket = new Socket("127.0.0.1", 80)) {
				aSocket.setSoTimeout(5000);
				OutputStream out = aSocket.getOutputStream();
				out.write((requestLine + "\r\n\r\n").getBytes());
				out.flush();
				String response = new String(aSocket.getInputStream().readAllBytes());
				// Header lines end in a bare LF, so the header stops at the first "\n\n"; end + 1
				// keeps its last newline and end + 2 skips the blank line.
				int end = response.indexOf("\n\n");
				return new String[] { response.substring(0, end + 1), response.substring(end + 2) };
			} catch (ConnectException anException) {
				// Fifty refusals 100 ms apart give the server about five seconds to start before
				// the test fails.
				if (tries == 50) throw anException;
				Thread.sleep(100);
			}
		}
	}


	@Test
	public void getOfAFileSendsItWith200() throws Exception 
	{
		String[] response = request("GET /index.html HTTP/1.1");
		assertTrue(response[0].startsWith("HTTP/1.1 200 OK\n"));
		assertEquals(Files.readString(Path.of("public_html/index.html")), response[1]);
	}


	@Test
	public void contentLengthCountsBytesOfNonAsciiFile() throws Exception 
	{
		// Written as UTF-8, this is five characters but six bytes, so a length that counted
		// characters would not match.
		Path file = Files.writeString(Path.of("public_html/cafe-test.html"), "caf\u00e9\n");
		try {
			String[] response = request("GET /cafe-test.html HTTP/1.1");
			assertTrue(response[0].contains("\nContent-Length: " + response[1].getBytes().length + "\n"));
		} finally {
			// Deleting in finally keeps the file out of public_html even if the assertion fails.
			Files.delete(file);
		}
	}


	@Test
	public void missingFileOrPathOutsideRootGets404() throws Exception 
	{
		assertTrue(request("GET /missing.html HTTP/1.1")[0].startsWith("HTTP/1.0 404 Not Found\n"));
		assertTrue(request("GET /../pom.xml HTTP/1.1")[0].startsWith("HTTP/1.0 404 Not Found\n"));
	}


	@Test
	public void methodOtherThanGetGets400WithEmptyBody() throws Exception 
	{
		String[] response = request("POST /index.html HTTP/1.1");
		assertTrue(response[0].startsWith("HTTP/1.1 400 Bad Request\nServer: "));
		assertTrue(response[0].contains("\nContent-Length: 0\n"));
		assertEquals("", response[1]);
	}


	@Test
	public void missingOrShortRequestLineGets400AndServerGoesOn() throws Exception 
	{
		assertTrue(request("")[0].startsWith("HTTP/1.1 400 Bad Request\n"));
		assertTrue(request("GET")[0].startsWith("HTTP/1.1 400 Bad Request\n"));
		// Connects and closes without sending a line, and the following request checks that the
		// server still accepts.
		new Socket("127.0.0.1", 80).close();
		assertTrue(request("GET /index.html HTTP/1.1")[0].startsWith("HTTP/1.1 200 OK\n"));
	}
}
