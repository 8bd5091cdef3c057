/*
 * Keeps tracing data for one call (segment, remote host and port, method uri, response headers) in
 * a static synchronized weak map, so an entry goes away once its key object is garbage collected.
 */
package com.zenbevex.agent.plugin.grpc161;

import com.tingyun.api.agent.Segment;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class CallState {
	private static Map<Object, CallState> states = Collections.synchronizedMap(new WeakHashMap<Object, CallState>());
	
	public static CallState remove(Object key){
		return states.remove(key);
	}
	
	public static CallState get(Object key){
		return states.get(key);
	}
	
	/**
	 * Replaces any state already stored under an equal key.
	 */
	public static CallState create(Object key){
		CallState state = new CallState();
		states.put(key, state);
		return state;
	}
	
	public Segment segment;
	public String host;
	public int port;
	public String uri;
	public InboundHeadersWrapper inboundHeaders;
}
