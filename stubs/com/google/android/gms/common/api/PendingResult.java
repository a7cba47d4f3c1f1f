// Stands in for PendingResult of play-services-base (play-services-basement 16.0.1 does not hold it): a result that
// is already there and goes to the callback as soon as it is set.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
