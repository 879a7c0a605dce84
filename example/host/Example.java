package host;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Paths;

/**
 * The start: example/run MODULE METHOD OPTIONS [STORAGE_DIR] loads the module into a host page,
 * calls the method with the options (JSON) and prints every answer. STORAGE_DIR, when given, is
 * the external storage root. An activity started for a result is left with back, as a user who
 * changes their mind would, and its result goes back to the module.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Throwable {
        String storage = System.getProperty("storage", "");
        if (!storage.isEmpty()) {
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(storage).toAbsolutePath());
        }
        UniHost host = new UniHost();
        host.load(System.getProperty("module"));
        host.call(System.getProperty("method"), JSON.parseObject(System.getProperty("options", "{}")));
        if (host.started != null) {
            host.started.get().onBackPressed();
            host.deliverResult();
        }
    }
}
