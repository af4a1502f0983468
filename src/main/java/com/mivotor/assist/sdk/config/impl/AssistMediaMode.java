/*
 * Enumerates three media modes; all carry two-way voice and differ in video.
 */
package com.mivotor.assist.sdk.config.impl;

public enum AssistMediaMode {
    TWO_WAY_VOICE_AND_VIDEO,
    TWO_WAY_VOICE_AGENT_VIDEO,
    TWO_WAY_VOICE_ONLY
}
