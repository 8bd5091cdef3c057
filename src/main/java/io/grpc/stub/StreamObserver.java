/*
 * Traces each of the three callbacks of any class implementing the observer interface and then
 * runs the real method; onError first reports the throwable to the agent.
 */
package io.grpc.stub;

import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Tingyun;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

@Inspect(type = MatchType.Interface)
public class StreamObserver<V> {

	@Trace
    public void onNext(V value) {
		Inspecter.callOriginal();
    }

	@Trace
    public void onError(Throwable t) {
		// A failure while reporting is only logged at debug level, so the real onError always
		// still runs.
		try {
			Tingyun.noticeError(t);
		} catch (Throwable e) {
			AgentProxy.getAgent().getLogger().debug(e,
					"StreamObserver onError() ERROR : {}", e.getMessage());
		}
		Inspecter.callOriginal();
    }

	@Trace
    public void onCompleted() {
    	Inspecter.callOriginal();
    }
}
