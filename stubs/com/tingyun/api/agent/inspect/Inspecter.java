// Stand-in for the monitoring agent's API, which the agent supplies at run time.
package com.tingyun.api.agent.inspect;

import java.util.concurrent.Callable;

public class Inspecter {
	private static ThreadLocal<Callable<?>> originals = new ThreadLocal<Callable<?>>();

	/**
	 * The weaver's part: hands in the original body that the next callOriginal() on this thread runs.
	 */
	public static void setOriginal(Callable<?> original) {
		originals.set(original);
	}

	/**
	 * Runs the original handed in, once; null when nothing was handed in. Its exceptions pass
	 * through unchanged.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T callOriginal() {
		Callable<?> original = originals.get();
		originals.remove();
		try {
			return original == null ? null : (T) original.call();
		} catch (Exception e) {
			throw Inspecter.<RuntimeException>rethrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <E extends Exception> E rethrow(Exception e) throws E {
		throw (E) e;
	}
}
