package io.grpc.netty;

import io.grpc.internal.ClientStream_Inspect;

/**
 * The example's woven Netty stream: the plugin reads the host and port from its authority.
 */
public class NettyClientStream extends ClientStream_Inspect {
	/**
	 * Split into host and port, e.g. "[::1]:50052" gives host "[::1]" and port 50052.
	 */
	private final String authority;

	public NettyClientStream(String authority) {
		this.authority = authority;
	}
}
