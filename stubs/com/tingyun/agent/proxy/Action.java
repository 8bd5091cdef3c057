// Stand-in for the monitoring agent's API, which the agent supplies at run time.
package com.tingyun.agent.proxy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.tingyun.api.agent.ActionNamePriority;
import com.tingyun.api.agent.InHeaders;
import com.tingyun.api.agent.OutHeaders;
import com.tingyun.api.agent.Segment;

/**
 * Records what the plugin tells it. It is its own token and transaction state.
 */
public class Action {
	public static final String REQUEST_HEADER = "x-agent-request";
	public static final String RESPONSE_HEADER = "x-agent-response";
	private static AtomicInteger ids = new AtomicInteger();

	public final String id = "action-" + ids.incrementAndGet();
	public String name;
	private ActionNamePriority priority;
	public boolean web;
	public String callerId;
	public int links;
	public final List<Segment> segments = new ArrayList<Segment>();
	public final List<Throwable> errors = new ArrayList<Throwable>();

	/**
	 * A lower priority does not replace a higher one.
	 */
	public void setActionName(ActionNamePriority priority, boolean override, String category, String... names) {
		if (this.priority == null || priority.compareTo(this.priority) >= 0) {
			this.priority = priority;
			name = category;
			for (String n : names) {
				name += "/" + n;
			}
		}
	}

	public Segment startSegment(String category, String name, String className, String methodName) {
		Segment segment = new Segment(this, category, name);
		segments.add(segment);
		return segment;
	}

	public void convertToWebAction() {
		web = true;
	}

	public void provideHeaders(InHeaders headers) {
		callerId = headers.getHeader(REQUEST_HEADER);
	}

	public Action getTransactionState() {
		return this;
	}

	/**
	 * Answers a caller that sent its id with this action's id and name.
	 */
	public void processOutResponseHeaders(OutHeaders headers, long contentLength) {
		if (callerId != null) {
			headers.setHeader(RESPONSE_HEADER, id + ";" + name);
		}
	}

	public Action getToken() {
		return this;
	}

	public void linkAndExpire() {
		links++;
	}

	public String toString() {
		return id + " " + name + (web ? " web" : "") + " caller=" + callerId + " links=" + links
				+ " errors=" + errors + " segments=" + segments;
	}
}
