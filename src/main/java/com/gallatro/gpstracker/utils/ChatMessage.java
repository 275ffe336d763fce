/*
 * Plain data holder for one chat message: its text, time string, id and a left flag.
 */
package com.gallatro.gpstracker.utils;

public class ChatMessage {
	public boolean left;
	public String message;
	public String timeOfChat;
	public long messageID;

	public ChatMessage(boolean left, String message, String timeOfChat,long id) {
		super();
		this.left = left;
		this.message = message;
		this.timeOfChat = timeOfChat;
		this.messageID = id;
	}	
}
