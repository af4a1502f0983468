/*
 * Supplies the AssistCore that the static Assist entry points obtain from the Application.
 */
package com.mivotor.assist.sdk.core;

public interface AssistApplication {

    AssistCore getAssistCore();
}
