/*
 * Starts server-side tracing for each incoming call. After the original startCall builds the
 * stream listener, the current action becomes a web action named after the full method name and
 * takes the request headers. A segment is then opened and stored on the listener for its later
 * callbacks.
 */
package io.grpc.internal;

import com.zenbevex.agent.plugin.grpc161.InboundHeadersWrapper;
import com.tingyun.agent.proxy.Action;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.ActionNamePriority;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

import io.grpc.Context;
import io.grpc.Metadata;
import io.grpc.ServerMethodDefinition;

/**
 * Handle feature about trace server:<br/>
 */
@Inspect(originalName = "io.grpc.internal.ServerImpl")
public class ServerImpl_Inspect {
	ServerImpl_Inspect(AbstractServerImplBuilder<?> builder, InternalServer transportServer, Context rootContext) {
	}
	
	/**
	 * Trace incoming server calls
	 */
	@Inspect(type = MatchType.ExactClass, originalName = "io.grpc.internal.ServerImpl$ServerTransportListenerImpl")
	private static class ServerTransportListenerImpl_Inspect {

		@Trace(actionType="web",dispatcher=true)
		private <ReqT, RespT> ServerStreamListener startCall(ServerStream stream,
					String fullMethodName, ServerMethodDefinition<ReqT, RespT> methodDef, Metadata headers,
					Context.CancellableContext context, StatsTraceContext statsTraceCtx) {
			// 返回用于传递segment的listener;
			ServerCallImpl_Inspect.ServerStreamListenerImpl_Inspect listener = Inspecter.callOriginal();
			// The original runs first, so the listener exists before the segment is attached. Any
			// failure here, including a null listener, is logged, and the listener is still
			// returned.
			try {
				Action action = AgentProxy.getAgent().getAction();
				action.convertToWebAction();
				action.setActionName(ActionNamePriority.CUSTOM_HIGH,false, "GRPCServer", fullMethodName);
				action.provideHeaders(new InboundHeadersWrapper(headers));
				listener.segment = action.startSegment("GRPC","io.grpc.internal.ServerImpl$ServerTransportListenerImpl/startCall", "io.grpc.internal.ServerImpl.ServerTransportListenerImpl", "startCall");
			} catch (Throwable e) {
				AgentProxy.getAgent().getLogger().debug(e,
						"ServerTransportListenerImpl.startCall Action exception");
			}
			return listener;
		}
	}

}
