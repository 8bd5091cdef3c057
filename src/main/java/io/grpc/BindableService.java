package io.grpc;

import com.zenbevex.agent.plugin.grpc161.MethodInstrumenter;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

/**
 * Instruments the declared methods of every service when it is bound.
 */
@Inspect(type=MatchType.Interface)
public class BindableService {
	/**
	 * Runs on every bind. The original definition is returned unchanged.
	 */
	public ServerServiceDefinition bindService() {
		MethodInstrumenter.instrumentMethods(this);
		return Inspecter.callOriginal();
	}
}
