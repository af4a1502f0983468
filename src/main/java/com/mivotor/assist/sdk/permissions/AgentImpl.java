/*
 * Builds an Agent from a participant's metadata map, reading the name and, from a nested
 * permissions map, the viewable and interactive permission lists. Every field is fixed in the
 * constructor, and the set and map getters return read-only views. Equality and hashing use the
 * name, the id and the participant.
 */
package com.mivotor.assist.sdk.permissions;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AgentImpl implements Agent {

    private final String name;
    private final int id;
    private final Map metaData;
    private final Set<String> viewablePermissions;
    private final Set<String> interactivePermissions;
    private final AEDParticipant participant;

    public static final String PERMISSIONS_MAP = "permissions";
    public static final String VIEWABLE_SET = "viewable";
    public static final String INTERACTIVE_SET = "interactive";
    public static final String DEFAULT_PERMISSION = "default";

    private static final String TAG = AgentImpl.class.getName();

    public AgentImpl(AEDParticipant participant) {
        this.participant = participant;

        this.id = participant.getId();
        metaData = participant.getMetadata();

        if (metaData == null) {
            Log.e(TAG, "Error creating Agent - no AedMeta data for participant");
            // Missing metadata aborts construction with an unchecked exception rather than
            // producing an Agent without permissions.
            throw new RuntimeException("Could not create Agent as AED2.metadata is missing from session descriptor");
        }
        // The cast fails with ClassCastException if the name entry is not a String; an absent name
        // leaves null.
        name = (String) metaData.get("name");
        Map permissionsMap = (Map) metaData.get(PERMISSIONS_MAP);

        viewablePermissions = createPermissionSet(permissionsMap, VIEWABLE_SET);
        interactivePermissions = createPermissionSet(permissionsMap, INTERACTIVE_SET);
    }

    /**
     * No permissions map at all yields {"default"}, a map without this key yields an empty set,
     * and a list such as ["a", "a", "b"] yields {"a", "b"}.
     */
    private HashSet<String> createPermissionSet(Map permissionMap, final String setType) {
        final HashSet<String> permissionSet;
        if (permissionMap != null) {

            List perms = (List) permissionMap.get(setType);

            if (perms != null) {
                permissionSet = new HashSet<String>(perms);
            } else {
                permissionSet = new HashSet<String>();
            }
        } else {
            permissionSet = new HashSet<String>(Collections.singletonList(DEFAULT_PERMISSION));
        }
        return permissionSet;

    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Set<String> getViewablePermissions() {
        // Read-only view; callers get UnsupportedOperationException on modification.
        return Collections.unmodifiableSet(viewablePermissions);
    }

    @Override
    public Set<String> getInteractivePermissions() {
        return Collections.unmodifiableSet(interactivePermissions);
    }

    @Override
    public Map getMetadata() {
        return Collections.unmodifiableMap(metaData);
    }

    public AEDParticipant getParticipant() {
        return participant;
    }

    @Override
    public int hashCode() {
        // Standard 17/37 combination: each field is folded in as 37 * result + fieldHash.
        int result = 17;

        result = 37 * result + (name != null ? name.hashCode() : 0);
        // participant is already dereferenced in the constructor, so it is non-null here.
        result = 37 * result + participant.hashCode();
        result = 37 * result + id;

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AgentImpl agent = (AgentImpl) o;

        if (name != null ? !name.equals(agent.getName()) : agent.getName() != null) return false;
        if (id != agent.getId()) return false;
        // Participants are compared by reference, not with equals.
        if (participant != agent.getParticipant()) return false;

        return true;
    }

    @Override
    public String toString() {
        return "Agent: id=" + id + ", name=" + name;
    }
}
