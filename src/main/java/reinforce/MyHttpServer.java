/*
 * Serves files from ./public_html as a single-threaded HTTP server on port 80, looping inside the
 * constructor. For each client, waitForRequest opens the socket and its streams, getHttpMethod
 * parses the request line into the shared fields, and the constructor picks a 400, 404 or 200
 * reply, which sendResponse writes with fixed headers before everything is closed. The fields hold
 * state for only the current connection, so these calls must run in that order.
 */
package reinforce;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.StringTokenizer;

public class MyHttpServer {
	
	/** A server socket for waiting and listening for connections.
	 */
	private ServerSocket aServer;		
	
	/** A socket for serving a single client.
	 */
	private Socket aSocket;	
	
	/** Reads data from the request.
	 */
	private BufferedReader reader;  
	
	/** Writes data back to the response.
	 */
	private BufferedWriter writer;  
	
	/** Stores the HTTP method fetched from the HTTP header.
	 */
	private String httpMethod;
	
	/** Stores the requested resource (as typed in the URL) fetched from 
	 *  the HTTP header.
	 */
	private String requestedURL;
	
	/** Stores the HTTP version fetched from the HTTP header.
	 */
	private String httpVersion;


	/** Constructs a MyHttpServer.
	 */
	public MyHttpServer() 
	{
		System.out.println("MyHttpServer starting...");
		
		// Any IOException from accept, parsing or replying leaves the loop and stops the server,
		// and the finally block closes whatever was open.
		try {
			
			// create the server, listening in port 80
			aServer = new ServerSocket(80);
			
			// wait for requests in an infinite loop
			while (true)
			{
				// reset all variables
				aSocket = null;
				reader = null;
				writer = null;
				
				// standby
				System.out.println("Waiting for request");
				waitForRequest();
				
				// fetch the HTTP header's http method and requested URL
				getHttpMethod();
				
				// check if the method is supported
				if(!httpMethod.equalsIgnoreCase("GET")) 
				{	 
					// Any method other than GET, in any letter case, gets a 400, and the URL is
					// never looked up.
					sendBadRequest();
				}
				
				else
				{
					// if supported, process the request and get the file contents
					String fileContents = processRequestURL();

					// if the file doesn't exist
					if(fileContents == null) 
					{	
						// A null result stands for both a missing file and a read error, so both
						// produce a 404.
						sendNotFound();
					}
					
					else  // send the fileContents
					{
						sendOK(fileContents);
					}
				}
				
				// close the buffers before listening again
				try {
					System.out.println("Closing connection");
					// Closing the writer first flushes the buffered reply while the socket is
					// still open.
					writer.close();
					reader.close();
					aSocket.close();
					
				} catch(IOException anIOException) {
					anIOException.printStackTrace();
				}
			}  // loop back and listen for another request
		}  
		catch (IOException anIOException) {
			System.out.println(anIOException.getMessage());
		}
		finally {
			try {
				System.out.println("Closing connection");
				if (reader != null) reader.close();
				if (writer != null) writer.close();
				if (aSocket != null) aSocket.close();
				if (aServer != null) aServer.close();
			} catch (IOException anIOException) {}
		}
	}
	
	
	/** Waits for a request, and establishes a connection.
	 */
	private void waitForRequest() throws IOException 
	{
		aSocket = aServer.accept();
		System.out.println("Received a request");
		
		// these buffers automatically get closed when the socket closes
		writer = new BufferedWriter(new OutputStreamWriter(aSocket.getOutputStream()));
		reader = new BufferedReader(new InputStreamReader(aSocket.getInputStream()));
	}
	

	/** Gets the HTTP method, requested URL and HTTP version.
	 *  (e.g.)  httpMethod = "GET"
	 *          requestedURL = "/index.html"
	 */
	private void getHttpMethod() throws IOException 
	{
		String methodLine;
		
		// read request HTTP header, the first line is the method line
		methodLine = reader.readLine();
		
		// ignore the second line
		reader.readLine();
		
		// Tokens split on whitespace, so "GET /index.html HTTP/1.1" gives GET, /index.html and
		// HTTP/1.1; a missing line or one with fewer than three tokens leaves the method empty,
		// which gets a 400.
		StringTokenizer tokenizer = new StringTokenizer(methodLine == null ? "" : methodLine);
		if (tokenizer.countTokens() < 3)
		{
			httpMethod = "";
			return;
		}
		
		// get the HTTP method
		httpMethod = tokenizer.nextToken();
		
		// get the URL
		requestedURL = tokenizer.nextToken();
		
		// get the HTTP version
		httpVersion = tokenizer.nextToken();
		
		// some debugging output
		System.out.println("Method: " + httpMethod);
		System.out.println("Resource: " + requestedURL);
		System.out.println("HTTP Version: " + httpVersion);
	}


	/** Sends a response to the remote machine. 
	 */
	private void sendResponse(String code, String responseText) throws IOException 
	{
		// The status line is written as given, so it must carry its own line ending;
		// Content-Length counts the bytes of responseText in the writer's default charset, for
		// example 47 for the 404 page.
		writer.write(code);
		writer.write("Server: MyHttpServer\n");
		writer.write("Date: " + new Date() + "\n");
		writer.write("Content-Type: text/html\n");
		writer.write("last-modified: " + new Date() + "\n");
		writer.write("Content-Length: " + responseText.getBytes().length + "\n");
		writer.write("Content-Language: en-us\n");
		writer.write("Connection: close\n");
		writer.write("\n");  // end the HTTP header
		writer.write(responseText);  // start the actual response
	}


	/** Sends a 404 message (resource not found) to the client.
	 */
	private void sendNotFound() throws IOException 
	{
		System.out.println("Sending 404");

		// create a syntactically correct 404 response
		String resp = "<html><body><p>Page not found</p></body></html>";
		sendResponse("HTTP/1.0 404 Not Found\n", resp);
	}


	/** Sends a 400 message (Bad Request) to the client.
	 */
	private void sendBadRequest() throws IOException 
	{
		sendResponse("HTTP/1.1 400 Bad Request\n", "");
	}


	/** Sends a 200 header, plus fileContents.
	 */
	private void sendOK(String fileContents) throws IOException 
	{
		sendResponse("HTTP/1.1 200 OK\n", fileContents);
	}


	/** Maps the requested URL to a file under ./public_html and returns
	 *  its contents, or null if it cannot be read. Paths that resolve
	 *  outside ./public_html (e.g. "../../foo.bar") are treated as not found.
	 */
	private String processRequestURL()
	{
		String ret = null;
		// requestedURL is appended unchanged, so "/index.html" becomes "./public_html/index.html"
		// and "/" names the directory itself.
		String filename = "./public_html" + requestedURL;
		
		System.out.println("Retrieving file: " + filename);
		
		try 
		{
			// reject paths escaping the document root
			File root = new File("./public_html").getCanonicalFile();
			// Canonical forms resolve ".." and symbolic links, so "/../secret" falls outside the
			// root and takes the FileNotFoundException path, leaving ret null.
			if (!new File(filename).getCanonicalFile().toPath().startsWith(root.toPath()))
				throw new FileNotFoundException(filename);

			// use StringBuffer to read and append to file contents
			StringBuffer sb = new StringBuffer();
			BufferedReader br = new BufferedReader(new FileReader(filename));
			String line = br.readLine();
			
			while (line != null) 
			{
				sb.append(line);
				// readLine strips line endings, so each line gets "\n" back; an empty file yields
				// the empty string, not null, and is sent with a 200.
				sb.append("\n");
				line = br.readLine();
			}
				
			ret = sb.toString();
			br.close();
		}
		catch(FileNotFoundException e)
		{
			// should respond with a 404
			System.out.println("Error opening file: " + filename);
		}
		catch(IOException e)
		{
			// should respond with a 500
			System.out.println("Error reading file: " + filename);
		}

		System.out.println("File contents: " + ret);
		return ret;
	}
	

	public static void main(String[] args) 
	{
		// The constructor does not return until an IOException ends its loop.
		new MyHttpServer();
	}
}
