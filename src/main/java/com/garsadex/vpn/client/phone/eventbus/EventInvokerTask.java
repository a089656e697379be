/*
 * Packages a subscriber, its reflected method and one event as a Runnable, so the invocation can
 * be queued and run later on another thread.
 */
package com.garsadex.vpn.client.phone.eventbus;

import java.lang.reflect.Method;

class EventInvokerTask implements Runnable{
	
	final EventBusHelper bus;

	final Method method;

    final EventMessage event;
    
    final Object subscriber;

    EventInvokerTask(EventBusHelper bus, Method method, Object subscriber, EventMessage event) {
        this.bus = bus;
        this.method = method;
        this.subscriber = subscriber;
        this.event = event;
    }
    
    @Override
	public void run(){
		try{
			this.method.invoke(subscriber, event);
		}catch (Exception e) {
            e.printStackTrace();
	    }
	}
}
