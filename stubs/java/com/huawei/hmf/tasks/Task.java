/*
 * Stand-in for HMS Core IAP (hmf tasks): a task that has already succeeded when it is made, as
 * every request to the stand-in does. A success listener added to it is answered at once.
 */
package com.huawei.hmf.tasks;

public final class Task<T> {

    private final T result;

    private Task(T result) {
        this.result = result;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
