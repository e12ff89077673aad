package com.lorvirex.analytics.domain.response;

/**
 * Payload of a timestamp query; no entry is read by the SDK.
 */
public class Timestamp {
}
