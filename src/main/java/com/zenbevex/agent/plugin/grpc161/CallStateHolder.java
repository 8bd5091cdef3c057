package com.zenbevex.agent.plugin.grpc161;

/**
 * Passes the current {@link CallState} from the client call start to the client stream on the same thread.
 */
public class CallStateHolder {
	/**
	 * One slot per thread. A state left here would be seen by the next call on a pooled thread, so
	 * every set needs a matching remove.
	 */
	private static ThreadLocal<CallState> holder = new ThreadLocal<CallState>();
	public static void set(CallState state) {
		holder.set(state);
	}
	public static CallState get() {
		return holder.get();
	}
	public static void remove() {
		holder.remove();
	}
}
