/*
 * Declares an exact-class match on LogId without adding or changing members.
 */
package io.grpc.internal;

import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.MatchType;

@Inspect(type=MatchType.ExactClass)
public final class LogId {
}
