package com.lorvirex.analytics.domain.response;

/**
 * Share platforms of the service config; no entry is read by the SDK.
 */
public class SharePlatform {
}
