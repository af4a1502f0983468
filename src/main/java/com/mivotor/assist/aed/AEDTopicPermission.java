/*
 * Maps each permission state to a fixed integer code and back, filling a lookup table once when
 * the enum class loads.
 */
package com.mivotor.assist.aed;

import java.util.HashMap;
import java.util.Map;

public enum AEDTopicPermission {
    NONE(0),
    REQUESTED(1),
    ALLOWED(2),
    DENIED(3);

    private static final Map<Integer, AEDTopicPermission> permissionsByCode = new HashMap<Integer, AEDTopicPermission>();

    private int permissionCode;

    static {
        // Runs after every constant and the map exist, so all four codes are registered.
        for (AEDTopicPermission permission : values()) {
            permissionsByCode.put(permission.getPermissionCode(), permission);
        }
    }

    /**
     * Returns null for a code with no constant, such as 4 or -1.
     */
    public static AEDTopicPermission getPermissionByCode(final int code) {
        return permissionsByCode.get(code);
    }

    AEDTopicPermission(final int permissionCode) {
        this.permissionCode = permissionCode;
    }

    public int getPermissionCode() {
        return permissionCode;
    }
}
