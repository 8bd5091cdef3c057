// Stand-in for the monitoring agent's API, which the agent supplies at run time.
package com.tingyun.api.agent;

import com.tingyun.agent.proxy.AgentProxy;

public class Tingyun {
	public static AgentProxy getAgent() {
		return AgentProxy.getAgent();
	}

	public static void noticeError(Throwable error) {
		getAgent().getAction().errors.add(error);
	}
}
