// Stand-in of the Alipay SDK's sign-in task, which no registry serves and which is not rebuilt
// here: it makes no grant itself. It answers 5000 when the previous execute was less than 3 seconds
// before and 4001 when the Alipay app is not installed; otherwise it opens the Alipay app on the
// auth url, which answers the sign-in.
package com.alipay.sdk.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Map;

public class OpenAuthTask {
    private static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";
    private static long lastExecute = -1;
    private final Activity activity;

    public enum BizType {
        AccountAuth
    }

    public interface Callback {
        void onResult(int resultCode, String memo, android.os.Bundle result);
    }

    public OpenAuthTask(Activity activity) {
        this.activity = activity;
    }

    public void execute(String scheme, BizType type, Map<String, String> params, Callback callback, boolean isShowLoading) {
        long now = SystemClock.elapsedRealtime();
        boolean tooSoon = lastExecute >= 0 && now - lastExecute < 3000;
        lastExecute = now;
        if (tooSoon) {
            answer(callback, 5000);
            return;
        }
        try {
            activity.getPackageManager().getPackageInfo(ALIPAY_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            answer(callback, 4001);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(params.get("url")));
        intent.setPackage(ALIPAY_PACKAGE);
        activity.startActivity(intent);
    }

    private void answer(Callback callback, int resultCode) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(resultCode, null, null));
    }
}
