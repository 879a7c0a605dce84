/*
 * Exposes a Weex module whose login call starts an account authorization through the Alipay SDK,
 * found by reflection, and reports the outcome to JavaScript as JSON with code, msg and result
 * fields. login looks up OpenAuthTask, its BizType and its Callback first in the app package and
 * then in the auth package. It builds the task with the hosting Activity and calls its execute
 * method with a dynamic proxy standing in for the callback. The proxy routes onResult to the
 * private onResult, which reaches the Activity through a weak reference and the appid, json and
 * jsCallback fields set by login. Payment and h5Pay reply with a deprecation message and a toast.
 */
package com.quanovex.uni_alipay_auth_plug;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class AlipayAuhtPlug extends WXModule{
    /**
     * Held weakly so a pending authorization does not keep the Activity alive; set in login before
     * execute runs, and onResult sends nothing once the Activity is gone.
     */
    private WeakReference<Activity> ctxRef;
    /**
     * appid, json and jsCallback are overwritten by every login call, and onResult reads whichever
     * call came last.
     */
    private String appid = "";
    private JSCallback jsCallback;
    private JSONObject json;
    /**
     * Runs off the UI thread. A missing or empty appid is answered at once with code "2" through
     * invoke; otherwise the answer arrives later through onResult.
     */
    @JSMethod (uiThread = false)
    public void login(JSONObject param, JSCallback callback){
        // 若调用此方法后未调用JSCallback，则请自行进行回调管理
        appid = param.getString("appid");
        json = new JSONObject();
        jsCallback = callback;
        if(TextUtils.isEmpty(appid)) {
           json.put("code", "2");
            json.put("msg", "支付宝应用AppID 必填");
            jsCallback.invoke(json);
          return;
        }


        // 先尝试 app 包下的 OpenAuthTask，失败再尝试 auth 包
        Class<?> openAuthTask = null;
        Class<?> bizTypeClass = null;
        Class<?> callbackClass = null;
        // If any of the three app-package classes is missing, the catch looks up all three again
        // in the auth package.
        try {
            openAuthTask = Class.forName("com.alipay.sdk.app.OpenAuthTask");
            bizTypeClass = Class.forName("com.alipay.sdk.app.OpenAuthTask$BizType");
            callbackClass = Class.forName("com.alipay.sdk.app.OpenAuthTask$Callback");
        } catch (ClassNotFoundException e) {
            try {
                openAuthTask = Class.forName("com.alipay.sdk.auth.OpenAuthTask");
                bizTypeClass = Class.forName("com.alipay.sdk.auth.OpenAuthTask$BizType");
                callbackClass = Class.forName("com.alipay.sdk.auth.OpenAuthTask$Callback");
            } catch (ClassNotFoundException e1) {
                e.printStackTrace();
                callbackClass = null;
            }
        }

        // The host package name becomes the first argument to execute.
        String pkgName = mWXSDKInstance.getContext().getPackageName();
        Map<String, String> params = new HashMap<String, String>();
        // Authorization URL handed to the SDK under the key url: auth type PURE_OAUTH_SDK, the
        // caller's appid, scope auth_user and state init; onResult later copies the returned state
        // into the result.
        String authInfo = "https://authweb.alipay.com/auth?auth_type=PURE_OAUTH_SDK&app_id="+appid+"&scope=auth_user&state=init";
        params.put("url",authInfo);
        // The Weex instance context is cast to Activity here, and the same context is passed to
        // the task's Activity constructor below.
        ctxRef =new WeakReference<Activity>((Activity) mWXSDKInstance.getContext());

        Object openAuthTaskObj = null;
        try {
            Constructor constructor = openAuthTask.getConstructor(Activity.class);
            try {
                openAuthTaskObj = constructor.newInstance(mWXSDKInstance.getContext());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        // Scans public methods for one named execute; the first match either returns after the
        // call or breaks after a reflective failure, so at most one overload is tried.
        for (final Method mActMethod : openAuthTask.getMethods()) {
            if (!mActMethod.getName().equals("execute"))
                continue;

            try {
                Object bizTypeObj = null;
                // The first declared method named valueOf is invoked with "AccountAuth" to get the
                // business-type value passed to execute.
                for (final Method bzMethod : bizTypeClass.getDeclaredMethods()) {
                    if (bzMethod.getName().equals("valueOf")) {
                        bizTypeObj = bzMethod.invoke(bizTypeClass,"AccountAuth");
                        break;
                    }
                }

                final Class callbackClassFinal=callbackClass;
                // The proxy implements the SDK's Callback interface; for onResult it unpacks (int
                // code, String memo, Bundle result) from args in that order, forwards them to this
                // module's onResult and returns null.
                InvocationHandler callHandler = new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("onResult")) {
                            int resultCode = (int) args[0];
                            String memo = (String) args[1];
                            Bundle result = (Bundle) args[2];
                            onResult(resultCode,memo,result);
                            return null;
                        }
                        return method.invoke(callbackClassFinal, args);
                    }
                };

                // The proxy is created with the Activity's class loader, which must be able to see
                // the callback interface loaded above.
                Object callbackObj = Proxy.newProxyInstance(mWXSDKInstance.getContext().getClassLoader(), new Class[]{callbackClass}, callHandler);

                // Arguments follow execute(String, BizType, Map, Callback, boolean) in this order;
                // a mismatch surfaces as a reflective exception.
                mActMethod.invoke(openAuthTaskObj, pkgName, bizTypeObj, params, callbackObj, true);
                return;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            break;
        }
    }
    /**
     * Streams is into the named file in 1024-byte chunks until read returns -1, then flushes and
     * closes both streams; any exception is printed and swallowed.
     */
    private static void copyFile(InputStream is, String fileName) {
        try {
            File file = new File(fileName);
            OutputStream os = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            os.flush();
            is.close();
            os.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Maps SDK result codes to the JSON answer: 9000 with memo OK gives code 0, or code 1 when the
     * bundle carries mqpCallbackNow; 5000 gives 3, 4001 gives 4, 4000 gives 5. For example 9000,
     * OK and no mqpCallbackNow yields code 0 with result holding auth_code, scope, state,
     * result_code and the appid from login.
     */
    private void onResult(int resultCode,String memo,Bundle bundle){

        // Nothing is sent when the Activity behind ctxRef has been collected.
        Context context = ctxRef.get();
        if(context!=null){
            if (resultCode == 9000) {

                if (memo.equals("OK")) {
                    String jumpBack=bundle.getString("mqpCallbackNow");
                    if(TextUtils.isEmpty(jumpBack)){
                         // 授权成功 , 取回授权信息
                        json.put("code","0");
                        json.put("msg","授权成功");
                        JSONObject result = new JSONObject();
                        result.put("auth_code",bundle.getString("auth_code"));
                        result.put("scope",bundle.getString("scope"));
                        result.put("state",bundle.getString("state"));
                        result.put("result_code",bundle.getString("result_code"));
                        result.put("app_id",appid);
                        json.put("result",result);

                    }else if(!TextUtils.isEmpty(jumpBack)){
                        // 回跳授权页
                        json.put("code","1");
                        json.put("msg","用户取消授权");
                        json.put("result","");
                    }
                }

            }else if(resultCode==5000){
                json.put("code","3");
                json.put("msg","3s 内快速发起了多次 授权调用。稍后重试即可。");
                json.put("result","");

            }else if(resultCode==4001){
                // 当前设备里未安装支付宝 App
                json.put("code","4");
                json.put("msg","用户未安装支付宝 App");
                json.put("result","");
            }else if(resultCode==4000){
                // 其它错误，如参数传递错误
                json.put("code","5");
                json.put("msg","其它错误，如参数传递错误");
                json.put("result","");
            }

            // invokeAndKeepAlive, unlike the invoke in login's empty-appid path, leaves the JS
            // callback usable for further calls.
            jsCallback.invokeAndKeepAlive(json);
        }

    }
    /**
     * 支付（已弃用）
     */
    @JSMethod(uiThread = true)
    public void Payment(JSONObject param, JSCallback callback){
      // Replies with a plain string rather than a JSON object; uiThread is true so the toast below
      // is shown from the UI thread.
      callback.invoke("该方法已弃用,请使用uniapp 自带的支付宝支付功能");
    Toast.makeText( mWXSDKInstance.getContext(), "该方法已弃用,请使用uniapp 自带的支付宝支付功能", Toast.LENGTH_SHORT).show();

    }
    /**
     * H5 支付（已弃用）
     */
    @JSMethod(uiThread = true)
    public void h5Pay(JSONObject param, JSCallback callback){

        callback.invoke("该方法已弃用,请使用uniapp 自带的支付宝支付功能");
        Toast.makeText( mWXSDKInstance.getContext(), "该方法已弃用,请使用uniapp 自带的支付宝支付功能", Toast.LENGTH_SHORT).show();
 }

}
