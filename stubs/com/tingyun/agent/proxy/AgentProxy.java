// Stand-in for the monitoring agent's API, which the agent supplies at run time.
package com.tingyun.agent.proxy;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class AgentProxy {
	private static AgentProxy agent = new AgentProxy();
	private static ThreadLocal<Action> actions = new ThreadLocal<Action>();
	public static final Instrumentation instrumentation = new Instrumentation();
	private final Logger logger = new Logger();

	public static AgentProxy getAgent() {
		return agent;
	}

	/**
	 * The current thread's action, made on first use.
	 */
	public Action getAction() {
		if (actions.get() == null) {
			actions.set(new Action());
		}
		return actions.get();
	}

	/**
	 * Ends and returns the current thread's action; the next getAction() makes a new one.
	 */
	public Action endAction() {
		Action action = getAction();
		actions.remove();
		return action;
	}

	public Logger getLogger() {
		return logger;
	}

	public static class Instrumentation {
		public final Map<Method, String> methods = new LinkedHashMap<Method, String>();

		public synchronized void instrument(Method method, String category) {
			methods.put(method, category);
		}
	}

	/**
	 * Prints to standard error, each {} filled from the arguments.
	 */
	public static class Logger {
		public void debug(Throwable e, String format, Object... args) {
			warning(format + " : " + e, args);
		}

		public void warning(String format, Object... args) {
			StringBuilder line = new StringBuilder(format);
			for (Object arg : args) {
				int at = line.indexOf("{}");
				if (at >= 0) {
					line.replace(at, at + 2, String.valueOf(arg));
				}
			}
			System.err.println(line);
		}
	}
}
