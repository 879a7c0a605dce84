/*
 * Robolectric tests of the plugin's login and its deprecated payment calls. Each loads the plugin
 * into a UniHost and checks the collected answers, plus the activities and toasts left on the host
 * page.
 */
package com.quanovex.uni_alipay_auth_plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.UniHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlipayAuhtPlugTest {
    private static final String PLUG = "com.quanovex.uni_alipay_auth_plug.AlipayAuhtPlug";
    private static final String DEPRECATED = "该方法已弃用,请使用uniapp 自带的支付宝支付功能";

    @Test
    public void loginWithoutAppidAsksForIt() throws Throwable {
        UniHost host = new UniHost();
        host.load(PLUG);
        // An empty appid is rejected with code 2 before anything else.
        host.call("login", JSON.parseObject("{\"appid\":\"\"}"));
        assertEquals(JSON.parseObject("{\"code\":\"2\",\"msg\":\"支付宝应用AppID 必填\"}"), host.answers.get(0));
    }

    @Test
    public void loginAnswersTheSdkResultAndOpensAlipay() throws Throwable {
        UniHost host = new UniHost();
        host.load(PLUG);
        JSONObject options = JSON.parseObject("{\"appid\":\"2021000000000001\"}");
        host.call("login", options);
        // Without the Alipay package installed, login answers code 4 with an empty result and
        // leaves the page open.
        assertEquals(JSON.parseObject("{\"code\":\"4\",\"msg\":\"用户未安装支付宝 App\",\"result\":\"\"}"), host.answers.get(0));
        assertTrue(!host.page.isFinishing());

        // A repeat call straight after the first answers code 3 instead.
        host.call("login", options);
        assertEquals("3", ((JSONObject) host.answers.get(1)).getString("code"));

        // Under Robolectric this moves the clock 4 seconds ahead without real waiting, after which
        // login goes through again.
        SystemClock.sleep(Duration.ofSeconds(4).toMillis());
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(host.page.getPackageManager()).installPackage(alipay);
        host.call("login", options);
        // With the package installed, login opens it with the appid as the app_id query parameter.
        // It adds no answer yet, so the count stays at two.
        Intent opened = shadowOf(host.page).getNextStartedActivity();
        assertEquals("com.eg.android.AlipayGphone", opened.getPackage());
        assertEquals("2021000000000001", opened.getData().getQueryParameter("app_id"));
        assertEquals(2, host.answers.size());
    }

    @Test
    public void paymentsAreDeprecated() throws Throwable {
        UniHost host = new UniHost();
        host.load(PLUG);
        for (String method : new String[]{"Payment", "h5Pay"}) {
            // Both payment calls answer with the deprecation text and also show it as a toast.
            host.call(method, new JSONObject());
            assertEquals(DEPRECATED, host.answers.get(host.answers.size() - 1));
            assertEquals(DEPRECATED, ShadowToast.getTextOfLatestToast());
        }
    }
}
