// Stand-in for the monitoring agent's API, which the agent supplies at run time.
package com.tingyun.api.agent;

import com.tingyun.agent.proxy.Action;
import com.tingyun.api.agent.datastore.HttpParameters;

public class Segment {
	private final Action action;
	public final String name;
	public HttpParameters external;
	public boolean ended;

	public Segment(Action action, String category, String name) {
		this.action = action;
		this.name = category + " " + name;
	}

	public Action getAction() {
		return action;
	}

	/**
	 * The request header carries the id of this segment's action.
	 */
	public void addOutboundRequestHeaders(OutHeaders headers) {
		headers.setHeader(Action.REQUEST_HEADER, action.id);
	}

	public void reportAsExternal(HttpParameters parameters) {
		external = parameters;
	}

	public void end() {
		ended = true;
	}

	public String toString() {
		return name + (ended ? "" : " (open)") + (external == null ? "" : " -> " + external);
	}
}
