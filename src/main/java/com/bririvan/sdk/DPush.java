package com.bririvan.sdk;

/**
 * The SDK's name class; its simple name is the tag of the SDK-wide logger.
 */
public class DPush {
}
