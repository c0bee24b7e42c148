/*
 * Delivers a request's outcome: JSON text on success, or a code and message on failure.
 */
package com.ixsavio.juhe.location.base;

public interface CallBack {
    void onSuccess(String json);

    void onFail(int code, String message);
}
