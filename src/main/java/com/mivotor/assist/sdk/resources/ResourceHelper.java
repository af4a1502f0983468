/*
 * Looks up resource ids by name in the calling app's own package, with one wrapper per resource
 * type, each passing through getResource.
 */
package com.mivotor.assist.sdk.resources;

import android.content.Context;

public class ResourceHelper {

    public static int getDrawableId(
        final Context context,
        final String name) {
        return getResource(context, name, "drawable");
    }

    public static int getLayoutId(
        final Context context,
        final String name) {
        return getResource(context, name, "layout");
    }

    public static int getId(
        final Context context,
        final String name) {
        return getResource(context, name, "id");
    }

    public static int getStringId(
        final Context context,
        final String name) {
        return getResource(context, name, "string");
    }

    private static int getResource(
        final Context context,
        final String name,
        final String type) {
        // getIdentifier returns 0 when no resource of that name and type exists, so callers get 0
        // rather than an exception.
        return context.getResources().getIdentifier(
            name,
            type,
            context.getPackageName());
    }

}
