/*
 * Stand-in for HMS Core IAP (hmf tasks): receives the result of a task that succeeded.
 */
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
