/*
 * Swaps MiniProgramLauncher's static api field for a proxy that records each
 * WXLaunchMiniProgram.Req and answers true. It then checks the request that smallProgramJump
 * builds from its JSON argument. The gid becomes the user name, the release type is used, and the
 * path is pages/pay/pay?json= followed by requestParam. The proxy also shows that a missing key
 * fails with 6004 and sends nothing.
 */
package com.ixsavio.juhe.miniprogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsavio.juhe.RecordingCallBack;
import com.ixsavio.juhe.location.base.JuHe;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 6: the request that JuHe.smallProgramJump sends through the WeChat API instance.
 */
@RunWith(RobolectricTestRunner.class)
public class MiniProgramLauncherTest {
    /**
     * Requests in the order they were sent, one per jump that reached the API.
     */
    private final List<WXLaunchMiniProgram.Req> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        IWXAPI recording = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // The handler treats the first argument of any call as a request and
                        // answers true.
                        sent.add((WXLaunchMiniProgram.Req) args[0]);
                        return true;
                    }
                });
        Field api = MiniProgramLauncher.class.getDeclaredField("api");
        api.setAccessible(true);
        // The static field is set with a null receiver before init, so every jump in the test goes
        // through the recording proxy.
        api.set(null, recording);
        JuHe.init(RuntimeEnvironment.getApplication());
    }

    private void jump(RecordingCallBack callBack, String json) {
        JuHe.smallProgramJump(RuntimeEnvironment.getApplication(), callBack, json);
    }

    @Test
    public void sendsTheReleasePayPageWithJsonTypeUnlessZero() {
        jump(new RecordingCallBack(), "{\"appid\":\"wx1\",\"gid\":\"gh_1\",\"requestParam\":\"abc\",\"jsonType\":2}");
        jump(new RecordingCallBack(), "{\"appid\":\"wx1\",\"gid\":\"gh_2\",\"requestParam\":\"xyz\",\"jsonType\":0}");

        assertEquals(2, sent.size());
        assertEquals("gh_1", sent.get(0).userName);
        // jsonType 2 is appended as "&jsonType=2", while the second jump's jsonType 0 is left out
        // of its path.
        assertEquals("pages/pay/pay?json=abc&jsonType=2", sent.get(0).path);
        assertEquals(WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE, sent.get(0).miniprogramType);
        assertEquals("pages/pay/pay?json=xyz", sent.get(1).path);
    }

    @Test
    public void missingKeyFailsAndSendsNothing() {
        RecordingCallBack callBack = new RecordingCallBack();
        // jsonType is absent, so parsing fails with 6004 before any request is built or sent.
        jump(callBack, "{\"appid\":\"wx1\",\"gid\":\"gh_1\",\"requestParam\":\"abc\"}");
        assertEquals(6004, callBack.failCode);
        assertTrue(sent.isEmpty());
    }
}
