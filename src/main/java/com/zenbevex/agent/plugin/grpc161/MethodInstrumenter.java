/*
 * Asks the agent to instrument each method declared on the object's own class, not inherited ones,
 * under GRPC, and ignores any failure.
 */
package com.zenbevex.agent.plugin.grpc161;

import com.tingyun.agent.proxy.AgentProxy;

import java.lang.reflect.Method;

public class MethodInstrumenter {
	public static void instrumentMethods(Object obj){
		try {
			if (obj != null) {
				Method[] methods = obj.getClass().getDeclaredMethods();
				if (methods != null) {
					for (Method method : methods) {
						AgentProxy.instrumentation.instrument(method, "GRPC");
					}
				}
			}
		} catch (Throwable e) {
			// ignored
		}
	}
}
