package com.ixsavio.juhe;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixsavio.juhe.location.base.CallBack;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Records the first answer that the SDK gives, and the thread it came on.
 */
public final class RecordingCallBack implements CallBack {
    public volatile boolean succeeded;
    public volatile String json;
    public volatile int failCode;
    public volatile String message;
    public volatile Thread thread;
    private final CountDownLatch answered = new CountDownLatch(1);

    @Override
    public void onSuccess(String json) {
        this.json = json;
        succeeded = true;
        thread = Thread.currentThread();
        answered.countDown();
    }

    @Override
    public void onFail(int code, String message) {
        failCode = code;
        this.message = message;
        thread = Thread.currentThread();
        answered.countDown();
    }

    /**
     * Waits for an answer from a worker thread, running what it posts to the main looper.
     */
    public void await() throws InterruptedException {
        for (int i = 0; i < 500 && answered.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            answered.await(20, TimeUnit.MILLISECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
