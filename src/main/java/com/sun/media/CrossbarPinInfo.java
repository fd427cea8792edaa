package com.sun.media;

/** One pin of a capture device's crossbar: its type, its related pin and where it is routed. */
public class CrossbarPinInfo {
	public int relatedPinNo = -1;
	public String pinType;
	public int routedToPinNo = -1;
	public boolean isVideo;
}
