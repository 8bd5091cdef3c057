/*
 * Gives forwarding client listeners the response callbacks of TingyunClientCallListener.
 */
package io.grpc;

import com.tingyun.api.agent.inspect.Inspect;

@Inspect(originalName = "io.grpc.ForwardingClientCallListener")
public class ForwardingClientCallListener<RespT> extends TingyunClientCallListener<RespT>{

}
