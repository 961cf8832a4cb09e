// Stand-in for Google Play services' PendingResult: a result that is delivered later.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

    /** Calls the callback with the result on the main thread. */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
