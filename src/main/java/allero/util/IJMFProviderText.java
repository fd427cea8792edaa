package allero.util;

/**
 * Maps a text uid to display text; null means no text was found.
 */
public interface IJMFProviderText {

	/*
	 * Get text representation of text uid
	 * 
	 * @param text uid
	 */
	String getString(String uid);
}
