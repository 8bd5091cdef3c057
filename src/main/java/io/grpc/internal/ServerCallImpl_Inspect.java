/*
 * Adds tracing to the server call and its stream listener. The call keeps the request headers from
 * construction until sendHeaders, which gives them to the current action and lets the action write
 * its response headers before the original sends them. The listener holds the segment opened in
 * startCall. Each callback links the action token, runs the original and then ends the segment.
 * messagesAvailable opens a new one, while halfClosed and closed drop it.
 */
package io.grpc.internal;

import com.zenbevex.agent.plugin.grpc161.InboundHeadersWrapper;
import com.zenbevex.agent.plugin.grpc161.OutboundHeadersWrapper;
import com.tingyun.agent.proxy.Action;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Segment;
import com.tingyun.api.agent.Tingyun;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;
import com.tingyun.api.agent.inspect.NewField;

import io.grpc.CompressorRegistry;
import io.grpc.Context;
import io.grpc.DecompressorRegistry;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;

@Inspect(originalName="io.grpc.internal.ServerCallImpl")
class ServerCallImpl_Inspect<ReqT, RespT>  {
	/**
	 * Null after the first sendHeaders, so a later call wraps null and every header lookup returns
	 * null.
	 */
	@NewField 
	private Metadata inboundHeaders;
	
	ServerCallImpl_Inspect(ServerStream stream, MethodDescriptor<ReqT, RespT> method,
	      Metadata inboundHeaders, Context.CancellableContext context,DecompressorRegistry decompressorRegistry,
	      CompressorRegistry compressorRegistry){
		// Kept so that sendHeaders can hand the request headers to the action.
		this.inboundHeaders =  inboundHeaders;
	}
	
	@Trace
  public void sendHeaders(Metadata headers){
		try{
			Action action = AgentProxy.getAgent().getAction();
			action.provideHeaders(new InboundHeadersWrapper(inboundHeaders));
			// This runs before the original sendHeaders, so headers the agent writes go out with
			// the response.
			action.getTransactionState().processOutResponseHeaders(new OutboundHeadersWrapper(headers), 0L);
			// Cleared to drop the reference once the headers have been used.
			this.inboundHeaders = null;
		}catch(Throwable e){
			AgentProxy.getAgent().getLogger().debug(e, "ServerCallImpl.sendHeaders processOutResponseHeaders exception");
		}
		Inspecter.callOriginal();
	}
	
	@Trace
	public void close(Status status, Metadata trailers) {
	Inspecter.callOriginal();
	}

	@Inspect(originalName="io.grpc.internal.ServerCallImpl$ServerStreamListenerImpl",type=MatchType.ExactClass)
  abstract static class ServerStreamListenerImpl_Inspect implements ServerStreamListener {
		/**
		 * Set by ServerImpl_Inspect.startCall. While it is null, each callback only runs the
		 * original with its error handling.
		 */
		@NewField 
		public Segment segment;
    
    @Trace(actionType = "background",dispatcher=true)
    public void messagesAvailable(StreamListener.MessageProducer producer) {
			try{
				if(segment != null) {
					AgentProxy.getAgent().getAction().convertToWebAction();
					// Both steps come before the original body and only run when startCall
					// attached a segment.
					segment.getAction().getToken().linkAndExpire();
				}
			}catch(Throwable e){
				AgentProxy.getAgent().getLogger().debug(e, "ServerStreamListenerImpl messagesAvailable segment.linkAndExpire() exception");
			}
			try{
				Inspecter.callOriginal();
			}catch(RuntimeException e){
				Tingyun.noticeError(e);
				throw e;
			}finally{
				try{
					if(segment != null){
						// If end or startSegment throws, the field keeps its old segment.
						segment.end();
						// a fresh segment is kept for the following callbacks of this call
						segment = AgentProxy.getAgent().getAction().startSegment("GRPC", "io.grpc.internal.ServerCallImpl$ServerStreamListenerImpl/messagesAvailable", "io.grpc.internal.ServerCallImpl$ServerStreamListenerImpl", "messagesAvailable");
					}
				}catch(Throwable e){
					AgentProxy.getAgent().getLogger().debug(e, "ServerStreamListenerImpl messagesAvailable segment.end() exception");
				}
			}
    }
    
    @Trace(actionType = "web",dispatcher=true)
    public void halfClosed() {
		try{
			AgentProxy.getAgent().getAction().convertToWebAction();
			if(segment != null)
				segment.getAction().getToken().linkAndExpire();
		}catch(Throwable e){
			AgentProxy.getAgent().getLogger().debug(e, "ServerStreamListenerImpl halfClosed segment.linkAndExpire() exception");
		}
		try{
			Inspecter.callOriginal();
		}catch(RuntimeException e){
			Tingyun.noticeError(e);
			throw e;
		}finally{
			try{
				if(segment != null){
					segment.end();
					// Cleared so that a later closed call doesn't end the same segment a second
					// time.
					segment = null;
				}
			}catch(Throwable e){
				AgentProxy.getAgent().getLogger().debug(e, "ServerStreamListenerImpl halfClosed segment.end() exception");
			}
		}
    }
    
    public void closed(Status status) {
		try{
			if(segment != null){
				segment.getAction().getToken().linkAndExpire();
			}
		}catch(Throwable e){
			AgentProxy.getAgent().getLogger().debug(e, "ServerStreamListenerImpl closed segment.linkAndExpire() exception");
		}
		try{
			// The segment ends even if the original callback throws.
			Inspecter.callOriginal();
		}finally{
			try{
				if(segment != null){
					segment.end();
					segment = null;
				}
			}catch(Throwable e){
				AgentProxy.getAgent().getLogger().debug(e, "ServerStreamListenerImpl closed segment.end() exception");
			}
		}
    }
  }
}
