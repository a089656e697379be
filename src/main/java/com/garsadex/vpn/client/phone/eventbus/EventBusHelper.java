/*
 * Keeps a registry of subscriber objects and their annotated handler methods, and delivers each
 * posted EventMessage to them asynchronously. register reflects over the subscriber once, caches
 * its matching methods and sorts them by priority. post copies the registry under the lock, then
 * hands each call to the main looper or to a single background thread; which one depends on the
 * thread that called register. Subscribers are visited in registration order, so priority only
 * orders methods within one subscriber.
 */
package com.garsadex.vpn.client.phone.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's topic bus: a subscriber's public methods marked @EventReceiver that take one
 * EventMessage get every message posted, higher priority first. Methods run on the main thread;
 * those of a subscriber that is not running there (threadMode 1) on the bus's background thread.
 */
public class EventBusHelper {

	static final int THREAD_MAIN = 0;
	static final int THREAD_BACKGROUND = 1;

	private static EventBusHelper instance = null;

	private final Map<Object, List<SubscriberMethod>> subscribers = new LinkedHashMap<Object, List<SubscriberMethod>>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Created lazily by start(), which post also calls, so a post without an earlier start still
	 * has an executor. Its single thread runs background deliveries one at a time, in queue order.
	 */
	private ExecutorService background = null;

	public static synchronized EventBusHelper getInstance() {
		if (instance == null) {
			instance = new EventBusHelper();
		}
		return instance;
	}

	/**
	 * Starts the bus's background thread.
	 */
	public synchronized void start() {
		if (background == null) {
			background = Executors.newSingleThreadExecutor();
		}
	}

	public synchronized void register(Object subscriber) {
		// A repeat registration is ignored, so the thread mode picked the first time stays.
		if (subscribers.containsKey(subscriber)) {
			return;
		}
		ArrayList<SubscriberMethod> methods = new ArrayList<SubscriberMethod>();
		for (Method method : subscriber.getClass().getMethods()) {
			EventReceiver receiver = method.getAnnotation(EventReceiver.class);
			Class<?>[] params = method.getParameterTypes();
			// params[0] must be EventMessage or a supertype of it, such as Object, so the event
			// can be passed as the argument.
			if (receiver == null || params.length != 1 || !params[0].isAssignableFrom(EventMessage.class)) {
				continue;
			}
			SubscriberMethod sm = new SubscriberMethod();
			sm.setMethod(method);
			sm.setEventType(params[0]);
			// The mode comes from the thread calling register, not from the annotation.
			sm.setThreadMode(Looper.myLooper() == Looper.getMainLooper() ? THREAD_MAIN : THREAD_BACKGROUND);
			methods.add(sm);
		}
		Collections.sort(methods, new Comparator<SubscriberMethod>() {
			@Override
			public int compare(SubscriberMethod a, SubscriberMethod b) {
				return b.getMethod().getAnnotation(EventReceiver.class).priority()
						- a.getMethod().getAnnotation(EventReceiver.class).priority();
			}
		});
		subscribers.put(subscriber, methods);
	}

	public synchronized void unregister(Object subscriber) {
		subscribers.remove(subscriber);
	}

	public void post(EventMessage event) {
		ArrayList<Object[]> targets = new ArrayList<Object[]>();
		// Targets are copied under the lock and invoked outside it. A subscriber unregistered
		// after this copy still receives this event, and even main-mode calls run only after post
		// returns.
		synchronized (this) {
			start();
			for (Map.Entry<Object, List<SubscriberMethod>> entry : subscribers.entrySet()) {
				for (SubscriberMethod sm : entry.getValue()) {
					targets.add(new Object[] { entry.getKey(), sm });
				}
			}
		}
		for (Object[] target : targets) {
			SubscriberMethod sm = (SubscriberMethod) target[1];
			if (sm.getThreadMode() == THREAD_MAIN) {
				mainHandler.post(new EventInvoker(this, sm.getMethod(), target[0], event));
			} else {
				background.execute(new EventInvokerTask(this, sm.getMethod(), target[0], event));
			}
		}
	}
}
