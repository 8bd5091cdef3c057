// Stand-in for the monitoring agent's API, which the agent supplies at run time.
package com.tingyun.api.agent.inspect;

public enum MatchType {
	Interface, BaseClass, ExactClass
}
