package io.grpc.internal;

import com.zenbevex.agent.plugin.grpc161.ClientStreamHelper;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

/**
 * Stores the host and port of the stream's authority into the call state when the stream starts.
 */
@Inspect(originalName="io.grpc.internal.ClientStream",type=MatchType.Interface)
public class ClientStream_Inspect {
	/**
	 * A failure to store the host is only logged. The stream always starts.
	 */
	public void start(ClientStreamListener listener){
		try {
			ClientStreamHelper.storeHost(this, listener);
		} catch (Throwable e) {
			AgentProxy.getAgent().getLogger().debug(e,
					"Grpc ClientStream.start ClientStreamHelper.storeHost failed ");
		}
		Inspecter.callOriginal();
	}
}
