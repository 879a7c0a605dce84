package host;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The uni-app host's part, played under Robolectric (the Android host here): a host page (an
 * Activity) loads a module, calls its methods as JavaScript would, prints and keeps every answer,
 * starts the activities the module asks for and hands their results back to the module.
 */
public class UniHost {
    public final Activity page = Robolectric.buildActivity(Page.class).setup().get();
    public final List<Object> answers = new ArrayList<>();
    public UniModule module;
    /** The activity the last call started for a result, and its request code. */
    public ActivityController<? extends Activity> started;
    private int requestCode;

    /** The host page keeps the app's external cache where a device does: Android/data/<package>/cache. */
    public static class Page extends Activity {
        @Override
        public File getExternalCacheDir() {
            File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + getPackageName() + "/cache");
            dir.mkdirs();
            return dir;
        }
    }

    public UniHost() {
        // A device has its storage mounted on a volume and starts its media provider; Robolectric
        // has neither until told.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("volume");
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    public UniModule load(String className) throws Exception {
        module = (UniModule) Class.forName(className).getDeclaredConstructor().newInstance();
        module.mUniSDKInstance = new UniSDKInstance(page);
        if (module instanceof WXModule) {
            ((WXModule) module).mWXSDKInstance = module.mUniSDKInstance;
        }
        return module;
    }

    /** Calls the module's @JSMethod / @UniJSMethod method on the thread the annotation names. */
    public void call(String name, JSONObject options) throws Throwable {
        for (Method method : module.getClass().getMethods()) {
            JSMethod js = method.getAnnotation(JSMethod.class);
            UniJSMethod uni = method.getAnnotation(UniJSMethod.class);
            if (!method.getName().equals(name) || (js == null && uni == null)) continue;
            Object callback = Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[]{method.getParameterTypes()[1]}, (proxy, m, args) -> {
                        if (args != null && args.length == 1) answer(args[0]);
                        return null;
                    });
            boolean uiThread = js != null ? js.uiThread() : uni.uiThread();
            Throwable[] failure = new Throwable[1];
            Runnable run = () -> {
                try {
                    method.invoke(module, options, callback);
                } catch (Throwable e) {
                    failure[0] = e.getCause() != null ? e.getCause() : e;
                }
            };
            if (uiThread) {
                run.run();
            } else {
                Thread thread = new Thread(run);
                thread.start();
                thread.join();
            }
            if (failure[0] != null) throw failure[0];
            idle();
            startRequestedActivity();
            return;
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs what is posted to the main thread, as its looper would. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Once the started activity has finished, hands its result to the module as Android would. */
    public void deliverResult() {
        Activity activity = started.get();
        started = null;
        ShadowActivity shadow = shadowOf(activity);
        Intent data = shadow.getResultIntent() == null ? null : marshal(shadow.getResultIntent());
        module.onActivityResult(requestCode, shadow.getResultCode(), data);
        idle();
    }

    private void startRequestedActivity() throws ClassNotFoundException {
        ShadowActivity.IntentForResult request = shadowOf(page).peekNextStartedActivityForResult();
        if (request == null || request.requestCode < 0) return;
        shadowOf(page).getNextStartedActivityForResult();
        Intent intent = marshal(request.intent);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("started " + type.getName());
        requestCode = request.requestCode;
        started = Robolectric.buildActivity(type, intent).setup();
        idle();
    }

    private void answer(Object data) {
        answers.add(data);
        System.out.println(data instanceof String ? data : JSON.toJSONString(data, SerializerFeature.MapSortField));
    }

    /** An Intent crosses processes as a Parcel; its extras are read with the module's class loader. */
    private Intent marshal(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(module.getClass().getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }
}
