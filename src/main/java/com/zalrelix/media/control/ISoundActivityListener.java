package com.zalrelix.media.control;

/**
 * Method to Notify Listeners
 */
public interface ISoundActivityListener
{
	/**
	 * On Sound Event. Notify
	 * @param isDetected Is Detected or Not
	 */
	public void onSoundActivity(boolean isDetected);
}
