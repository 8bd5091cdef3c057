/*
 * When a client call starts, names the action after the full gRPC method name. If the listener
 * already has a CallState with a segment, it adds the agent's outbound headers and the uri, and
 * exposes the state through CallStateHolder only while the original start runs.
 */
package io.grpc.internal;

import com.zenbevex.agent.plugin.grpc161.CallState;
import com.zenbevex.agent.plugin.grpc161.CallStateHolder;
import com.zenbevex.agent.plugin.grpc161.OutboundHeadersWrapper;
import com.tingyun.agent.proxy.reflect.Invoker;
import com.tingyun.api.agent.ActionNamePriority;
import com.tingyun.api.agent.Tingyun;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

import io.grpc.ForwardingClientCallListener;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.TingyunClientCallListener;

/**
 * Adds the outbound headers and sets the uri for the call state of the {@link TingyunClientCallListener},
 * and shares that state with the client stream started on this thread.
 */
@Inspect(originalName = "io.grpc.internal.ClientCallImpl",type=MatchType.ExactClass)
final class ClientCallImpl_Inspect<ReqT, RespT> {
	/**
	 * Reads the call's own method descriptor. A null value skips both the naming and the uri.
	 */
	private final MethodDescriptor<ReqT, RespT> method = Inspecter.callOriginal();

	@Trace
	public void start(TingyunClientCallListener<RespT> observer, Metadata headers) {
		try {
			TingyunClientCallListener<RespT> listener = null;
			if (method != null) {
				String name = method.getFullMethodName();
				if (name != null) {
					// GRPC is framework
					Tingyun.getAgent()
							.getAction()
							.setActionName(ActionNamePriority.FRAMEWORK_LOW,false,"GRPCClient",
									name);
				}
			}
			// A forwarding listener is unwrapped one level through delegate() so the state is
			// found under the listener it wraps. If the delegate is not a traced listener, the
			// observer itself is the key.
			if (observer instanceof ForwardingClientCallListener) {
				Object delegate =  Invoker.invokeMethodByName(observer, "delegate", new Object[0]);
				if(delegate != null && delegate instanceof TingyunClientCallListener){
					listener = (TingyunClientCallListener<RespT>) delegate;
				}
			}
			if(listener == null){
				listener = observer;
			}
			
			CallState state = CallState.get(listener);
			
			if (state != null && state.segment != null) {
				// This is set before the original start so the stream started inside it can read
				// the state. The remove in finally keeps it from reaching later calls on this
				// thread.
				CallStateHolder.set(state);

				state.segment.addOutboundRequestHeaders(new OutboundHeadersWrapper(headers));

				state.uri = method != null ? method.getFullMethodName() : null;
			}
		} catch (Throwable e) {
			// ignored
		}
		// Failures above are swallowed, so the original start always runs.
		try{
			Inspecter.callOriginal();
		}finally{
			CallStateHolder.remove();
		}
	}
}
