package com.zalrelix.media.protocol.rtsp;

/**
 * Keeps a fixed number of RTP port slots. Ports are handed out
 * starting at the start port, each following slot 4 above the
 * previous one. If a port is given back, it is looked up in the
 * list and its slot is set to 0 so it can be handed out again.
 */


public final class RtpPorts{
	
	/**
	 * 0 marks a free slot.
	 */
	private int[] ports;
	private int start;
	
	/**
	 * @param p number of ports
	 * @param start start number of the ports
	 */
	public RtpPorts(int p,int start) {
		
		this.start = start;
		onCreate(p);	
		
	}
	
	/**
	 * Initialise all ports to 0.
	 * 
	 * @param p number of ports
	 */
	private final void onCreate(int p) {
	
		ports = new int[p];
		
		for(int i=0;i<ports.length;i++) 
			ports[i]=0;
			
	}
	
	
	/**
	 * If free is set to true you released the port you
	 * have held before. In this case, give the port number
	 * by parameter port. <b>NOTE:</b> this is the port number
	 * and not the port index!
	 * 
	 * <p>If free is set to false the function returns the next 
	 * free port. If the array is full the <i>getPort</i> returns
	 * -1.</p>
	 * 
	 * 
	 * @param free true to release the given port, false to get a free one
	 * @param port port number
	 * @return port number, or -1
	 */
	public synchronized int getPort(boolean free, int port) {
		
		// Releasing always returns -1.
		int p = -1;		
		int i;
		
		if (!free) {
			for (i=0;i<ports.length;i++){
	    		if (ports[i]==0) {
	    			// With start 5000, slots fill as 5000, 5004, 5008 and so on.
	    			if (i==0)
	    				ports[i]=start;
	    			else ports[i] = ports[i-1]+4;
	    			
	    			p = ports[i];
	    			break;
	    		}	
			}	
	    // if the flag is set, search for port and release it..	
		} else {
			// Releasing a port that is not held changes nothing.
			for (i=0;i<ports.length;i++){
				if(port==ports[i])
				{
					ports[i]=0;
					break;
				}
			}				
		}
		return p;
	}
	
}
