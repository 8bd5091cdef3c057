// Stand-in for the monitoring agent's API, which the agent supplies at run time.
package com.tingyun.api.agent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Trace {
	boolean dispatcher() default false;

	String actionType() default "";
}
