// Stand-in for the monitoring agent's API, which the agent supplies at run time.
package com.tingyun.api.agent;

/**
 * Lowest first.
 */
public enum ActionNamePriority {
	FRAMEWORK_LOW, CUSTOM_HIGH
}
