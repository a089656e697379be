/*
 * Mutable record of a subscriber's reflected method, its event parameter type and an integer
 * thread mode, filled through setters and read back through getters.
 */
package com.garsadex.vpn.client.phone.eventbus;

import java.lang.reflect.Method;

class SubscriberMethod {

	private Method method;
	private int threadMode;
	private Class eventType;
	
	void setMethod(Method method){
		this.method = method;
	}
	
	void setThreadMode(int mode){
		this.threadMode = mode;
	}
	
	void setEventType(Class type){
		this.eventType = type;
	}
	
	Method getMethod(){
		return this.method;
	}
	
	Class getEventType(){
		return this.eventType;
	}
	
	int getThreadMode(){
		return this.threadMode;
	}
}
