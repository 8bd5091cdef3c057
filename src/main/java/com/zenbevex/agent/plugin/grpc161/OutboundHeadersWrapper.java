/*
 * Lets the agent write string headers into outgoing gRPC Metadata, reporting them as message
 * headers.
 */
package com.zenbevex.agent.plugin.grpc161;

import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.HeaderType;
import com.tingyun.api.agent.OutHeaders;

import io.grpc.Metadata;

public class OutboundHeadersWrapper implements OutHeaders {
	private final Metadata metadata;

	public OutboundHeadersWrapper(Metadata metadata) {
		this.metadata = metadata;
	}

	public HeaderType getHeaderType() {
		return HeaderType.MESSAGE;
	}

	/**
	 * Null metadata or a null value is logged as a warning and skipped. Metadata.put adds a value
	 * rather than replacing it, so a name set twice carries both values.
	 */
	public void setHeader(String name, String value) {
		if (metadata == null) {
			AgentProxy.getAgent().getLogger()
					.warning("GRPC OutboundWrapper.setHeader headers is null");
			return;
		} else if (value == null) {
			AgentProxy.getAgent().getLogger()
					.warning(
							"GRPC OutboundWrapper.setHeader key:{}, value is null", name);
			return;
		}

		metadata.put(Metadata.Key.of(name, Metadata.ASCII_STRING_MARSHALLER), value);
	}
}
