/*
 * Contract for a session participant's identity, metadata and permission-marker sets.
 */
package com.mivotor.assist.sdk.permissions;

import java.util.Map;
import java.util.Set;

public interface Agent {

	int getId();

	String getName();

	Set<String> getViewablePermissions();

	Set<String> getInteractivePermissions();

	Map getMetadata();

}
