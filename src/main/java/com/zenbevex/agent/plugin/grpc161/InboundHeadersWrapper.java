/*
 * Exposes the gRPC Metadata received on a call to the agent as message headers, reading each name
 * as an ASCII string key.
 */
package com.zenbevex.agent.plugin.grpc161;

import com.tingyun.api.agent.HeaderType;
import com.tingyun.api.agent.InHeaders;

import io.grpc.Metadata;

public class InboundHeadersWrapper implements InHeaders {
	private Metadata metadata = null;

	public InboundHeadersWrapper(Metadata headers) {
		metadata = headers;
	}

	public HeaderType getHeaderType() {
		return HeaderType.MESSAGE;
	}

	public String getHeader(String name) {
		// Null metadata or a null name returns null without building a key.
		if (metadata == null || name == null) {
			return null;
		}

		return metadata.get(Metadata.Key.of(name, Metadata.ASCII_STRING_MARSHALLER));
	}

	public boolean canBack() {
		return true;
	}
}
