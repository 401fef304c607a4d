// Stand-in for React Native's runtime (see README): the Promise that JS hands in, keeping its outcome
// for the caller that stands in for JS.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
    private boolean mSettled;
    private Object mValue;
    private Throwable mError;

    @Override
    public synchronized void resolve(Object value) {
        mSettled = true;
        mValue = value;
    }

    @Override
    public synchronized void reject(Throwable throwable) {
        mSettled = true;
        mError = throwable;
    }

    public synchronized boolean isSettled() {
        return mSettled;
    }

    public synchronized Object getValue() {
        return mValue;
    }

    public synchronized Throwable getError() {
        return mError;
    }
}
