package io.grpc.stub;

import com.zenbevex.agent.plugin.grpc161.CallState;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Segment;
import com.tingyun.api.agent.Tingyun;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

import io.grpc.ClientCall;
import io.grpc.TingyunClientCallListener;

/**
 * Weaves into io.grpc.stub.ClientCalls by exact class name, so the method bodies here replace that
 * class's matching methods.
 */
@Inspect(originalName = "io.grpc.stub.ClientCalls", type = MatchType.ExactClass)
public class ClientCalls_Inspect {

	@Trace(dispatcher = true, actionType = "web")
	private static <ReqT, RespT> void startCall(ClientCall<ReqT, RespT> call,
			TingyunClientCallListener responseListener, boolean streamingResponse) throws Exception {
		// Agent failures are logged at debug level and swallowed so tracing problems never stop
		// the gRPC call from starting.
		try {
			Segment segment = Tingyun.getAgent().getAction().startSegment("GRPC",
					"ClientCalls/startCall", "io.grpc.stub.ClientCalls", "startCall");

			// Attach the segment to the listener so it can be finished when the call ends
			if (null != segment) {
				CallState.create(responseListener).segment = segment;
			}
		} catch (Throwable e) {
			AgentProxy.getAgent().getLogger().debug(e,
					"ClientCalls startCall() ERROR : {}", e.getMessage());
		}

		try {
			Inspecter.callOriginal();
		} catch (Exception e) {
			// If the real startCall throws, the listener's state is removed before the
			// exception is rethrown unchanged.
			CallState.remove(responseListener);
			throw e;
		}
	}
}
