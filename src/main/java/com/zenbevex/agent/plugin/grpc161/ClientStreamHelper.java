/*
 * Fills the host and port of a CallState from the authority field of a Netty client stream, read
 * by reflection. The state comes from CallStateHolder when one is set on this thread. Otherwise it
 * is looked up in the CallState map under the observer held by the listener's realListener.
 */
package com.zenbevex.agent.plugin.grpc161;

import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.agent.proxy.reflect.Invoker;

import io.grpc.internal.ClientStreamListener;

public class ClientStreamHelper {
	/**
	 * 仅处理NettyClientStream：从stream的authority字段取出host和port，存入CallState。<br/>
	 * CallState优先取本线程设置的，否则通过listener的realListener中的observer查找。
	 * 
	 * @param stream 含authority字段的stream
	 * @param listener 可能包装了observer的listener
	 */
	public static void storeHost(Object stream, ClientStreamListener listener) {
		// The match is by exact class name, so any other stream class is left untouched.
		if (stream.getClass().getName().equals(
				"io.grpc.netty.NettyClientStream")) {
			// 通过ThreadLocal设置
			CallState state = CallStateHolder.get();
			if (state != null) {
				// 可以从stream中获取
				try {
					storeAuthority(state, Invoker.getFieldValue(stream,
							"authority"));
				} catch (Throwable e) {
					// A reflection failure or a non-numeric port marks the host unknown,
					// overwriting any host already set, and leaves the port as it was.
					state.host = "UnknownHost";
				}
			}else{
				Object real = listener;
				try {
					// If realListener can't be read, the listener itself is searched for the
					// observer field.
					real = Invoker.getFieldValue(real,"realListener");
				} catch (Exception e) {
					AgentProxy.getAgent().getLogger().debug(e, "Grpc extract realListener failed, the listener is "+listener);
				}
				try {
					CallState observerState = CallState.get(Invoker.getFieldValue(real, "observer"));
					if(observerState != null){
						storeAuthority(observerState,Invoker.getFieldValue(stream,
								"authority"));
					}
				} catch (Exception e) {
					AgentProxy.getAgent().getLogger().debug(e, "Grpc extract observer failed, the listener is "+real);
				}
			}
		}
	}

	/**
	 * Splits at the last colon after any IPv6 bracket. For example, "localhost:8080" gives host
	 * "localhost" and port 8080, "[::1]:8080" host "[::1]". Without a port the port is left unchanged.
	 */
	private static void storeAuthority(CallState state, Object authority) {
		if (authority != null) {
			String a = authority.toString();
			int end = a.lastIndexOf(":");
			// A colon after the last ']' marks a port. In "[::1]" the colon at index 3 comes
			// before ']' at index 4, so the whole string is the host. In "localhost" both indexes
			// are -1, so it is the host.
			if (end > a.lastIndexOf("]")) {
				state.host = a.substring(0, end);
				state.port = Integer.parseInt(a.substring(end + 1));
			} else {
				state.host = a;
			}
		} else {
			state.host = "UnknownHost";
		}
	}
}
