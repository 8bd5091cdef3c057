// Stand-in for the monitoring agent's API, which the agent supplies at run time.
package com.tingyun.api.agent;

public interface OutHeaders {
	HeaderType getHeaderType();

	void setHeader(String name, String value);
}
