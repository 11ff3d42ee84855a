/*
 * Stand-in for HMS Core IAP (hmf tasks): receives the exception of a task that failed.
 */
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
