/*
 * Pulls fields out of one raw RTSP request set with setParseString: the method, CSeq and Session
 * numbers, the client port from the Transport header, and the file name at the end of the request
 * URL. Every getter reads the same input, so it must be set first. The file name is cached after
 * the first successful read, while the other getters parse the text again on each call.
 */
package com.zalrelix.media.protocol.rtsp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.StringTokenizer;

public final class Parser {
	
	public static final int DESCRIBE = 1;
	public static final int SETUP    = 2;
	public static final int PLAY     = 3;
	public static final int OPTIONS  = 4;
	public static final int PAUSE    = 5;
	public static final int TEARDOWN = 6;
	
	/**
	 * Index i holds the method whose constant is i + 1, which getActualCommand relies on.
	 */
	private final String[] RTSP_COMMANDS = {"DESCRIBE","SETUP","PLAY","OPTIONS","PAUSE","TEARDOWN"};
	
	private String input;
	
	private String filename;
	
	
	public  Parser(){
		
	}
	
	
	public void setParseString(String in) {
		this.input = in;	
	}
	
	
	/*
	 * Resolves the requested file name against the given path.
	 * The file is returned whether it exists or not, as long as it
	 * lies inside the folder given by path; otherwise null is returned.
	 */
	
	public final File lookForFile(String path) {
		
		File file = null;
		
		try {
			
			String name = getFilename();
			if (name == null)
				return null;
			// The path is joined by plain concatenation, so it needs a trailing separator; an
			// empty path resolves against the current directory.
			File candidate = new File(path + name);
			File base = new File(path.length() == 0 ? "." : path);
			// Canonical resolution means a name with ".." or a link that leads outside the base
			// folder is rejected.
			if (!isWithin(base, candidate))
				return null;
			file = candidate;
			
			if (file.exists()) 
				return file;
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
		return file;
	}
	
	private static boolean isWithin(File base, File file) throws java.io.IOException {
		String basePath = base.getCanonicalPath();
		// The trailing separator stops a base such as /media from accepting /media2/clip.
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	
		
	public String getFilename() {
		
		if (null != filename)
			return filename;
		
		try {
			String token = getLine(input," ","rtsp://");
			int index = token.lastIndexOf("/");
			filename =  token.substring(index+1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return filename;
	}
	

	// Returns the sequence
	public final int getSequence(){
		return getMyToken(input,"\r\n","CSEQ");
	}

	public final int getSession(){
		return getMyToken(input,"\r\n","SESSION");
	}
	
	/**
	 * Matching is case-insensitive on the start of the request; the result is the 1-based
	 * constant, such as PLAY = 3, or 0 when nothing matches.
	 */
	public final int getActualCommand() {
		
		String in = input.toUpperCase();
		int index = -1;
		int RTSP = 0;
		
		
		for (int i=0; i < RTSP_COMMANDS.length; i ++) {
			
			boolean found = in.startsWith(RTSP_COMMANDS[i]);
			
			if (found) {
				RTSP = i+1;				
				break;
			}
		}
		return RTSP;
	}
	
	
	/**
	 * Example: "Transport: RTP/AVP;client_port=8000-8001" becomes "=8000-8001" after the key, and
	 * the first number read is 8000. With no number, 9000 is returned; with no Transport line,
	 * getLine's exception propagates.
	 */
	public final int getPortNumber()throws Exception{
		
		String clientport = "CLIENT_PORT";
		
		String search = input.toUpperCase();
		
		String str = getLine(search,"\r\n","TRANSPORT");
		
		int index = str.indexOf(clientport);
		
		
		String sub = str.substring(index + clientport.length());
		
		int port = -1;
		
		
		
		
		byte[] b = sub.getBytes();
		
		ByteArrayInputStream is = new ByteArrayInputStream(b);
		Reader r = new BufferedReader(new InputStreamReader(is));
		StreamTokenizer stream = new StreamTokenizer(r);

		int t = 0;

		while ( (t = stream.nextToken()) != StreamTokenizer.TT_EOF) {		
			if (t == StreamTokenizer.TT_NUMBER) {
				port = (int) stream.nval;
				break;
			}	
		}
		
		if (port == -1)
			port = 9000;
		
		return port;
	}
		
	public final String[] supportedCommands() {
		
		return RTSP_COMMANDS;
	}
	
	
	/**
	 * Returns the first token starting with the key; the match is case-sensitive, so callers
	 * upper-case the text when needed.
	 */
	private final String getLine(String mystring, String seperator, String looking_for) throws Exception {
		
		StringTokenizer str = new StringTokenizer(mystring,seperator);
		
		String token=null;
		
		boolean found = false;
		
		while (str.hasMoreTokens()) {
			
			token = str.nextToken();
			if (token.startsWith(looking_for)){
				found = true;
				break;
			}	
		}		
		if (!found) 
			throw new Exception();
		
		return token;
	}
	
	/**
	 * Example: "CSeq: 5" becomes ": 5", splits into ":" and "5", and yields 5; "CSeq:5" leaves
	 * ":5", which fails to parse, so -1 is returned. Every line matching the key is scanned, so a
	 * later match replaces an earlier value.
	 */
	private final int getMyToken(String mystring,String seperator,String looking_for) {
		
		mystring = mystring.toUpperCase();
		
		StringTokenizer str = new StringTokenizer(mystring,seperator);
		
		String token=null;
		
		int i=-1;
		
		while (str.hasMoreTokens()) {
			
			token = str.nextToken();
			if (token.startsWith(looking_for)) {
				token = token.substring(looking_for.length());
				StringTokenizer s = new StringTokenizer(token," ");
				while (s.hasMoreTokens()) {	
					try {
						String iterToken = s.nextToken();
						if (!":".equals(iterToken)) {
							i = Integer.parseInt(iterToken);
							break;
						}
					}catch (Exception ex) {
						ex.printStackTrace();
					}
				}	
			}
		}
		return i;
	}	
	
}
