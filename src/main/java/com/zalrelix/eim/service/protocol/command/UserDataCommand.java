package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.msn.error.ServiceException;
import com.zalrelix.eim.service.session.RequestCommand;
import com.zalrelix.eim.util.bytes.Uuid;

/** 
 * Command class for the <code>UUX</code> method.
 * 
 * The UUX method sends user data to the server: the personal status
 * message, the current media and the machine GUID. Each change of one
 * of these values rebuilds the payload.
 * 
 */
public class UserDataCommand extends RequestCommand {

	/**
	 * PSM and CurrentMedia start as empty strings, so both elements appear in every payload unless
	 * a setter passes null.
	 */
	private String personalStatus = "";
	private String currentMedia = "";
	/**
	 * Null until setMachineGuid is called, so MachineGuid is left out of the payload by default.
	 */
	private String machineGuid = null;
	
	/**
	 * Creates a new <code>UUX</code> command instance, sending from the specified
	 * endpoint.
	 * 
	 * @param from the sending endpoint
	 * @throws ServiceException if the endpoint is older than the version supporting UUX
	 */
	public UserDataCommand(Endpoint from) {
		// The version check runs after the base constructor, so an endpoint below USER_DATA_MIN
		// still reaches super before the ServiceException is thrown.
		super(from);
		if (from.isOlderThan(Endpoint.USER_DATA_MIN)) {
			throw new ServiceException(new Endpoint[]{from});
		}
		
		setCommand("UUX");
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	protected boolean hasBinaryPayload() {
		return true;
	}
	
	/**
	 * Sets the personal status message.
	 * 
	 * @param personalStatus the status message
	 */
	public void setPersonalStatus(String personalStatus) {
		this.personalStatus = personalStatus;
		// Rebuilds the whole payload from all three fields, so the other two values are kept.
		sendUserData();
	}
	
	/**
	 * Sets the user's current media (i.e. now-playing information).
	 * 
	 * @param currentMedia the current media
	 */
	public void setCurrentMedia(String currentMedia) {
		this.currentMedia = currentMedia;
		sendUserData();
	}
	
	/**
	 * Sets the machine GUID.
	 * 
	 * @param machineGuid the machine GUID
	 */
	public void setMachineGuid(String machineGuid) {
		this.machineGuid = machineGuid;
		sendUserData();
	}
	
	/**
	 * Sets the current media to a music entry built from the given values.
	 * Null values are left empty.
	 * 
	 * @param artist the artist
	 * @param title the title
	 * @param album the album
	 * @param product the product identifier
	 */
	public void setNowPlaying(String artist, String title, String album, Uuid product) {
		// The Java literal is two characters, a backslash and a zero, not a NUL character.
		final String SEP = "\\0";
		StringBuilder nowPlaying = new StringBuilder();
		nowPlaying.append(SEP).append("Music");
		nowPlaying.append(SEP).append("1");
		nowPlaying.append(SEP).append("{0} - {1}");
		// Each null part becomes an empty field, so the field count stays fixed. For example,
		// artist "A", title "B" and no album or product give \0Music\01\0{0} - {1}\0A\0B\0\0\0.
		nowPlaying.append(SEP).append(artist != null? artist: "");
		nowPlaying.append(SEP).append(title != null? title: "");
		nowPlaying.append(SEP).append(album != null? album: "");
		nowPlaying.append(SEP).append(product != null? "{" + product + "}": "");
		nowPlaying.append(SEP);
		setCurrentMedia(nowPlaying.toString());
	}
	
	/**
	 * Builds the XML payload from the current settings.
	 * 
	 */
	private void sendUserData() {
		// Only sets the payload string. No payload exists until one of the setters runs.
		StringBuilder data = new StringBuilder();
		data.append("<Data>");
		if (personalStatus != null) {
			data.append("<PSM>").append(StringCodecUtil.escapeXml(personalStatus)).append("</PSM>");
		}
		if (currentMedia != null) {
			data.append("<CurrentMedia>").append(StringCodecUtil.escapeXml(currentMedia)).append("</CurrentMedia>");
		}
		if (machineGuid != null) {
			data.append("<MachineGuid>").append(StringCodecUtil.escapeXml(machineGuid)).append("</MachineGuid>");
		}
		data.append("</Data>");
		
		setPayloadString(data.toString());
	}
	
}
