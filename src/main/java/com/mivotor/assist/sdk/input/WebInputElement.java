/*
 * Adds replacement of an input's JSON descriptor, flagged as local or remote.
 */
package com.mivotor.assist.sdk.input;

public interface WebInputElement extends InputElement
{

    void updateDescriptor(String descriptor, boolean changeOriginatedLocally);

}
