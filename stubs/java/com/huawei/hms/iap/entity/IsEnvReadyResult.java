/*
 * Stand-in for HMS Core IAP: the answer to an environment check; it carries nothing.
 */
package com.huawei.hms.iap.entity;

public class IsEnvReadyResult {
}
