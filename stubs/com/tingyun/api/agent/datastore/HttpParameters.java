// Stand-in for the monitoring agent's API, which the agent supplies at run time.
package com.tingyun.api.agent.datastore;

import com.tingyun.agent.proxy.Action;
import com.tingyun.api.agent.InHeaders;

/**
 * Its own builder.
 */
public class HttpParameters {
	public String vendor, protocol, host, uri, response;
	public int port;

	public static HttpParameters vendor(String vendor) {
		HttpParameters parameters = new HttpParameters();
		parameters.vendor = vendor;
		return parameters;
	}

	public HttpParameters protocol(String protocol) {
		this.protocol = protocol;
		return this;
	}

	public HttpParameters instance(String host, int port) {
		this.host = host;
		this.port = port;
		return this;
	}

	public HttpParameters uri(String uri) {
		this.uri = uri;
		return this;
	}

	/**
	 * Reads the response header that the called action wrote.
	 */
	public HttpParameters inboundHeaders(InHeaders headers) {
		response = headers == null ? null : headers.getHeader(Action.RESPONSE_HEADER);
		return this;
	}

	public HttpParameters build() {
		return this;
	}

	public String toString() {
		return vendor + " " + protocol + "://" + host + ":" + port + "/" + uri + " response=" + response;
	}
}
