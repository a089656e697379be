/*
 * Carries an event's type string and payload string, both set once by the constructor.
 */
package com.garsadex.vpn.client.phone.eventbus;

public class EventMessage {

	private String type;
	private String payload;
	
	public EventMessage(String type, String payload){
		this.type = type;
		this.payload = payload;
	}
	
	public String getType(){
		return this.type;
	}
}
