// Stand-in for the monitoring agent's API, which the agent supplies at run time.
package com.tingyun.agent.proxy.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection over the class and its superclasses, private members included.
 */
public class Invoker {
	public static Object getFieldValue(Object obj, String name) throws Exception {
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.getName().equals(name)) {
					field.setAccessible(true);
					return field.get(obj);
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static Object invokeMethodByName(Object obj, String name, Object[] args) throws Exception {
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
					method.setAccessible(true);
					return method.invoke(obj, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
