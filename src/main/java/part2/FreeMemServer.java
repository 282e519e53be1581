/*
 * Reports the JVM's current memory over TCP on port 4444: each client, handled one at a time, gets
 * a line with total memory in bytes and then a line with free memory, after which the connection
 * is closed and the loop waits for the next one.
 */
package part2;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class FreeMemServer {

	/** Runs the FreeMemServer. It continuously listens for
	 *  connection requests. Once it receives a connection, it sends the
	 *  total and free memory of the runtime to the client.
	 */
	public static void main(String[] args) throws Exception 
	{
		System.out.println("FreeMemServer starting...");
		
		// create the server, listening in port 4444
		ServerSocket aServer = new ServerSocket(4444);
		
		// infinite loop (C-c to kill)
		while(true)
		{
			// get a client request
			Socket aSocket = aServer.accept();
			System.out.println("Received a request");
			
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(aSocket.getOutputStream()));

			Runtime runtime = Runtime.getRuntime();
			
			// get total and free memory
			String total = "Total memory = " + runtime.totalMemory();
			String free = "Free memory = " + runtime.freeMemory();
			
			// send memory figures to client
			writer.write(total);
			writer.newLine();
			// No line ending follows the free-memory figure, so the client sees end of stream as
			// its terminator.
			writer.write(free);
			
			// Closing the writer flushes the buffered text; without it the client could receive
			// nothing before the socket closes.
			writer.close();
			aSocket.close();
			System.out.println("Request completed");
		}
	}
}
