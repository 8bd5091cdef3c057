/*
 * Ends the outbound call segment stored in CallState under this listener. onHeaders captures the
 * response headers, the first onMessage reports the external call with host, port, uri and
 * headers, and onClose ends any segment still left.
 */
package io.grpc;

import com.zenbevex.agent.plugin.grpc161.CallState;
import com.zenbevex.agent.plugin.grpc161.InboundHeadersWrapper;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.datastore.HttpParameters;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

@Inspect(type=MatchType.BaseClass,originalName="io.grpc.ClientCall$Listener")
public class TingyunClientCallListener<T> {

	public void onHeaders(Metadata headers) {
		CallState state = CallState.get(this);
		if(state != null && state.segment != null){
			state.inboundHeaders = new InboundHeadersWrapper(headers);
		}
		Inspecter.callOriginal();
	}

	public void onMessage(T message) {
		// The state is removed here, so only the first message reports. Later messages and onClose
		// find no state.
		CallState state = CallState.remove(this);
		//segment上报放到消息里面
		try{
			if(state!=null&&state.segment!=null){
				state.segment.getAction().getToken().linkAndExpire();
				state.segment.reportAsExternal(HttpParameters.vendor("GRPC").protocol("grpc").instance(state.host, state.port).uri(state.uri).inboundHeaders(state.inboundHeaders).build());
			}
		}catch(Throwable e){
			AgentProxy.getAgent().getLogger().debug(e,"TingyunClientCallListener.onMessage reportAsExternal exception");
		}
		try{
			Inspecter.callOriginal();
		}finally{
			try{
				if(state!=null&&state.segment!=null){
					// The segment ends even if the original callback throws.
					state.segment.end();
				}
			}catch(Throwable e){
				//ignored
			}
		}
	}

	public void onClose(Status status, Metadata trailers) {
		try{
			// A call that closes without any message still ends its segment here.
			CallState state = CallState.remove(this);
			if(state!=null&&state.segment!=null)
				state.segment.end();
		}catch(Throwable e){
			// ignored
		}
		Inspecter.callOriginal();
	}
}
