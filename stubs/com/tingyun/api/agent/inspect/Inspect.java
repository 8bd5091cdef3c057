// Stand-in for the monitoring agent's API, which the agent supplies at run time.
package com.tingyun.api.agent.inspect;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Inspect {
	MatchType type() default MatchType.ExactClass;

	String originalName() default "";
}
