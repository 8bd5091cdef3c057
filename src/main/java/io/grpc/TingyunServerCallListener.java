/*
 * Marks onHalfClose of server call listeners for tracing and otherwise runs the original body
 * unchanged.
 */
package io.grpc;

import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

@Inspect(type=MatchType.BaseClass,originalName="io.grpc.ServerCall$Listener")
public class TingyunServerCallListener<T> {

	@Trace
	public void onHalfClose() {
		Inspecter.callOriginal();
	}

}
