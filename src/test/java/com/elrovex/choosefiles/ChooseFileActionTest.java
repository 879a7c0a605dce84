/*
 * Robolectric tests that drive the choose-files module through a UniHost. Each test writes files
 * under a temporary folder set as the storage root, opens the picker with JSON options, waits for
 * each page's background scan, taps rows and buttons, and checks the JSON answer the host
 * collects. The helpers share the host and activity set by open, so open must run before page,
 * rows, tap, send or answer.
 */
package com.elrovex.choosefiles;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.elrovex.choosefiles.filter.LFileFilter;
import com.elrovex.choosefiles.utils.FileUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.UniHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChooseFileActionTest {
    /**
     * setUp grants both permissions for every test; the permission test denies them again.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private UniHost host;
    private Activity activity;

    @Before
    public void setUp() {
        // Makes the temporary folder the storage root, so every scan and every expected path lives
        // inside it.
        ShadowEnvironment.setExternalStorageDirectory(tmp.getRoot().toPath());
        shadowOf(app).grantPermissions(STORAGE);
    }

    /** What the all-files access switch in the system settings sets. */
    private void allFilesAccess(int mode) {
        // The mode is keyed by this app's uid and package; the tests use MODE_IGNORED and
        // MODE_ALLOWED.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /**
     * The text becomes the file's content, so its size in bytes is the text's length ("wechat"
     * gives 6). time is the last-modified value in milliseconds, which the pages sort by newest
     * first. Parent folders are created first.
     */
    static File file(File root, String path, String text, long time) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        file.setLastModified(time);
        return file;
    }

    private File file(String path, String text, long time) throws Exception {
        return file(tmp.getRoot(), path, text, time);
    }

    /**
     * Each call builds a fresh host, so answers from an earlier open are gone; the started
     * activity is kept for the other helpers.
     */
    private void open(String options) throws Throwable {
        host = new UniHost();
        host.load("com.elrovex.choosefiles.ChooseFilesModule");
        host.call("chooseFileAction", JSON.parseObject(options));
        activity = host.started.get();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T page(Class<T> type) {
        List<Fragment> all = new ArrayList<>(((MainActivity) activity).getSupportFragmentManager().getFragments());
        // Iterates over a copy because addAll grows the list. Only one level of child fragments is
        // searched.
        for (Fragment f : new ArrayList<>(all)) all.addAll(f.getChildFragmentManager().getFragments());
        // The first match wins; if no page matches, the test fails with the class as its message.
        for (Fragment f : all) if (type.isInstance(f)) return (T) f;
        throw new AssertionError(type);
    }

    /** Waits for the page's background scan, then lays its rows out and gives their names. */
    private List<String> rows(Fragment page, int count) throws InterruptedException {
        RecyclerView rv = page.getView().findViewById(R.id.recylerview);
        // Polls up to 500 times at 10 ms, about five seconds, and idles the host on each pass so
        // the scan's posted result lands. Running out of tries does not fail here; the caller's
        // assertion does.
        for (int i = 0; i < 500 && rv.getAdapter().getItemCount() != count; i++) {
            host.idle();
            Thread.sleep(10);
        }
        // An exact 1000 by 5000 layout binds a view holder for each row, because
        // findViewHolderForAdapterPosition returns null for a row that was never laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 5000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(page, i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    private View row(Fragment page, int position) {
        RecyclerView rv = page.getView().findViewById(R.id.recylerview);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(Fragment page, int position) {
        row(page, position).performClick();
        // Idling runs whatever the click posted to the main looper before the test reads the
        // outcome.
        host.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void send() {
        // The click alone is not enough; the answer reaches host.answers only after deliverResult.
        activity.findViewById(R.id.btn_send).performClick();
        host.deliverResult();
    }

    private String answer() {
        // MapSortField writes keys in sorted order, so the whole-string comparisons do not depend
        // on map order.
        assertEquals(1, host.answers.size());
        return JSON.toJSONString(host.answers.get(0), SerializerFeature.MapSortField);
    }

    @Test
    public void commonPagesListSearchSelectAndSend() throws Throwable {
        // The dates fix the order, newest first: d 6000, w 5000, q 4000, t 3000, c 2000. w.doc has
        // a type outside fileTypes and never shows.
        File w = file("tencent/MicroMsg/Download/w.pdf", "wechat", 5000);
        file("Download/WeiXin/w.doc", "not a type", 9000);
        File q = file("tencent/QQfile_recv/q.txt", "qq", 4000);
        file("tencent/TIMfile_recv/t.txt", "tim", 3000);
        file("DingTalk/d.pdf", "ding", 6000);
        file("DCIM/Camera/c.txt", "camera", 2000);
        // maxNum 2 caps the selection, extraApps picks the extra tabs, and isNeedAlbum lets c.txt
        // from the camera folder onto the all page.
        open("{\"fileTypes\":[\"pdf\",\"txt\"],\"maxNum\":2,\"extraApps\":[\"dingtalk\",\"wps\"],\"isNeedAlbum\":true}");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_tab_ding).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_tab_feishu).getVisibility());
        activity.findViewById(R.id.tv_tab_wechat).performClick();
        host.idle();
        // The wechat tab is page 1 of vp_com_use, and only the current tab takes the blue text
        // colour.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.vp_com_use)).getCurrentItem());
        int blue = ContextCompat.getColor(activity, R.color.text_blue01);
        assertEquals(blue, ((TextView) activity.findViewById(R.id.tv_tab_wechat)).getCurrentTextColor());
        assertFalse(blue == ((TextView) activity.findViewById(R.id.tv_tab_all)).getCurrentTextColor());

        assertEquals(Arrays.asList("w.pdf"), rows(page(ComUseWechatFragment.class), 1));
        ComUseAllFragment all = page(ComUseAllFragment.class);
        assertEquals(Arrays.asList("d.pdf", "w.pdf", "q.txt", "t.txt", "c.txt"), rows(all, 5));

        // The search box narrows by name, and clearing it brings every row back.
        EditText search = all.getView().findViewById(R.id.et_search);
        search.setText(".txt");
        assertEquals(Arrays.asList("q.txt", "t.txt", "c.txt"), rows(all, 3));
        search.setText("");
        assertEquals(5, rows(all, 5).size());
        // On the WPS page too, a shorter term widens the list again.
        ComUseWpsFragment wps = page(ComUseWpsFragment.class);
        EditText wpsSearch = wps.getView().findViewById(R.id.et_search);
        wpsSearch.setText("w.pdfx");
        assertEquals(0, rows(wps, 0).size());
        wpsSearch.setText("w.pdf");
        assertEquals(Arrays.asList("w.pdf"), rows(wps, 1));

        // Taps w.pdf and then q.txt, which reaches maxNum, so the third tap, on d.pdf, is refused
        // with the OutSize toast.
        tap(all, 1);
        tap(all, 2);
        tap(all, 0);
        assertEquals(app.getString(R.string.lfile_OutSize), ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) row(all, 0).findViewById(R.id.cb_choose)).isChecked());
        assertTrue(((CheckBox) row(all, 1).findViewById(R.id.cb_choose)).isChecked());
        // The selected size is 6 bytes for w.pdf plus 2 for q.txt, shown as 8B. The button shows
        // the selected count over maxNum.
        assertEquals("8B", text(R.id.tv_cur_selecteds));
        assertEquals("发送（2/2）", text(R.id.btn_send));
        send();
        // data lists paths in tap order, not list order.
        assertEquals("{\"code\":\"0\",\"data\":[\"" + w + "\",\"" + q + "\"],\"msg\":\"success\"}", answer());
    }

    @Test
    public void storagePageBrowsesAndSelectsWithTheOthers() throws Throwable {
        File w = file("tencent/MicroMsg/Download/w.pdf", "wechat", 5000);
        File e = file("Docs/e.txt", "docs", 1000);
        file("Docs/Sub/f.txt", "sub", 1000);
        // btnText replaces the button's text. With no maxNum the count reads against 30.
        open("{\"btnText\":\"确定\"}");
        ComUseAllFragment all = page(ComUseAllFragment.class);
        // Only w.pdf is on the all page; the Docs files turn up only by browsing storage.
        rows(all, 1);
        tap(all, 0);

        ((Spinner) activity.findViewById(R.id.sp_file_from)).setSelection(1);
        // Spinner item 1 switches vp_main to the storage page, which opens at the storage root and
        // lists its two folders.
        host.idle();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.vp_main)).getCurrentItem());
        InnerSdcardFragment inner = page(InnerSdcardFragment.class);
        assertEquals(Arrays.asList("Docs", "tencent"), rows(inner, 2));
        tap(inner, 0);
        assertEquals(e.getParent(), ((TextView) inner.getView().findViewById(R.id.tv_path)).getText().toString());
        assertEquals(Arrays.asList("Sub", "e.txt"), rows(inner, 2));
        // Tapping a file selects it, so the selections from both pages add up to 2.
        tap(inner, 1);
        assertEquals("确定（2/30）", text(R.id.btn_send));
        inner.getView().findViewById(R.id.tv_back).performClick();
        inner.getView().findViewById(R.id.tv_back).performClick();
        assertEquals(tmp.getRoot().getPath(), ((TextView) inner.getView().findViewById(R.id.tv_path)).getText().toString());
        send();
        assertEquals(Arrays.asList(w.getPath(), e.getPath()), ((JSONObject) host.answers.get(0)).get("data"));
    }

    @Test
    public void chooseModeAnswersTheTappedFileAtOnce() throws Throwable {
        File w = file("tencent/MicroMsg/Download/w.pdf", "wechat", 5000);
        // With mutilyMode false the selection bar is hidden. chooseMode answers on the first tap
        // and finishes the activity without a send.
        open("{\"mutilyMode\":false,\"chooseMode\":true}");
        assertEquals(View.GONE, activity.findViewById(R.id.ll_span_choose).getVisibility());
        ComUseAllFragment all = page(ComUseAllFragment.class);
        rows(all, 1);
        tap(all, 0);
        assertTrue(activity.isFinishing());
        host.deliverResult();
        assertEquals(Arrays.asList(w.getPath()), ((JSONObject) host.answers.get(0)).get("data"));
    }

    @Test
    public void maxSizeRefusesATapPastIt() throws Throwable {
        // Sizes are 6 and 7 bytes against maxSize 12. The first tap fits; the second would make
        // 13, so it is refused with a toast naming 12B.
        file("tencent/MicroMsg/Download/a.txt", "123456", 5000);
        file("tencent/MicroMsg/Download/b.txt", "1234567", 4000);
        open("{\"maxSize\":12}");
        ComUseAllFragment all = page(ComUseAllFragment.class);
        rows(all, 2);
        tap(all, 0);
        tap(all, 1);
        assertEquals(app.getString(R.string.lfile_OutMaxSize, "12B"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, MainActivity.listSelectedFiles.size());
        assertFalse(((CheckBox) row(all, 1).findViewById(R.id.cb_choose)).isChecked());
        assertEquals("发送（1/30）", text(R.id.btn_send));
    }

    @Test
    public void backWithoutSendingAnswersIsBack() throws Throwable {
        open("{}");
        activity.onBackPressed();
        host.deliverResult();
        assertEquals("{\"code\":\"0\",\"isBack\":true,\"msg\":\"success\"}", answer());
    }

    /** Holds each page's folder scan until the test lets it go, and keeps what its thread throws. */
    @Implements(FileUtils.class)
    public static class HeldScan {
        /**
         * One latch serves the whole class, and the test counts it down once so all held scans
         * finish together.
         */
        static final CountDownLatch release = new CountDownLatch(1);
        static final Set<Thread> threads = ConcurrentHashMap.newKeySet();
        static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

        @Implementation
        public static List<File> getRecentFilesByDir(String path, FileFilter filter, boolean isGreater, long fileSize)
                throws InterruptedException {
            // A concurrent set, because the scans call in from their own threads at the same time;
            // its size is the number of distinct scan threads.
            threads.add(Thread.currentThread());
            // Anything this thread throws uncaught, before or after the shadow returns, is
            // recorded instead of lost.
            Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
            // Waits at most 10 seconds, so a missing release cannot hang the test; pages then get
            // an empty list.
            release.await(10, TimeUnit.SECONDS);
            return new ArrayList<>();
        }
    }

    /**
     * The HeldScan shadow takes effect only because the utils package is instrumented.
     */
    @Test
    @Config(shadows = HeldScan.class, instrumentedPackages = "com.elrovex.choosefiles.utils")
    public void leavingWhileThePagesScanCrashesNothing() throws Throwable {
        // With these four extraApps the test expects seven page scans and waits up to about five
        // seconds for them.
        open("{\"extraApps\":[\"dingtalk\",\"feishu\",\"wps\",\"qqbrowser\"]}");
        for (int i = 0; i < 500 && HeldScan.threads.size() < 7; i++) Thread.sleep(10);
        // The activity is torn down while every scan is still blocked. The scans are then released
        // and joined, so their results arrive at destroyed pages.
        host.started.pause().stop().destroy();
        HeldScan.release.countDown();
        for (Thread thread : HeldScan.threads) thread.join();
        assertEquals(7, HeldScan.threads.size());
        assertEquals(new ArrayList<>(), HeldScan.crashes);
    }

    @Test
    public void permissionsAreAskedForAndPagesReload() throws Throwable {
        // Denies both runtime permissions and turns all-files access off, so opening must ask for
        // both.
        shadowOf(app).denyPermissions(STORAGE);
        allFilesAccess(AppOpsManager.MODE_IGNORED);
        open("{}");
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions));
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        if (settings.requestCode != 50025) settings = shadow.getNextStartedActivityForResult(); // past the runtime request
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", settings.intent.getAction());
        assertEquals(50025, settings.requestCode);

        // Granting the runtime request reloads the pages, which then find a new file.
        file("tencent/MicroMsg/Download/new.txt", "new", 1000);
        shadowOf(app).grantPermissions(STORAGE);
        int granted = PackageManager.PERMISSION_GRANTED;
        // Granting through the result callback reloads the pages, and they find new.txt, which was
        // written after the first scan.
        activity.onRequestPermissionsResult(123, STORAGE, new int[]{granted, granted});
        assertEquals(Arrays.asList("new.txt"), rows(page(ComUseAllFragment.class), 1));

        // All-files access coming back from the settings screen reloads them too.
        file("tencent/MicroMsg/Download/later.txt", "later", 2000);
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        // A result for the settings intent reruns the scan. later.txt (2000) sorts before new.txt
        // (1000).
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("later.txt", "new.txt"), rows(page(ComUseAllFragment.class), 2));

        // A permanent denial sends the user to the app's settings.
        int denied = PackageManager.PERMISSION_DENIED;
        // EasyPermissions shows its settings dialog through a holder activity, which is what gets
        // started for result.
        activity.onRequestPermissionsResult(123, STORAGE, new int[]{denied, denied});
        Intent dialog = shadow.getNextStartedActivityForResult().intent;
        assertEquals("pub.devrel.easypermissions.AppSettingsDialogHolderActivity", dialog.getComponent().getClassName());
    }

    @Test
    public void needDetailAddsEachSelectedFile() throws Throwable {
        File a = file("tencent/MicroMsg/Download/a.txt", "123456", 5000);
        File b = file("tencent/MicroMsg/Download/b.pdf", "1234567", 4000);
        // isNeedDetail adds dataDetail next to data, with one entry per selected file in tap
        // order. Each entry holds lastModified, name, path, size in bytes and the extension as
        // type.
        open("{\"isNeedDetail\":true}");
        ComUseAllFragment all = page(ComUseAllFragment.class);
        rows(all, 2);
        tap(all, 0);
        tap(all, 1);
        send();
        assertEquals("{\"code\":\"0\",\"data\":[\"" + a + "\",\"" + b + "\"],\"dataDetail\":["
                + "{\"lastModified\":5000,\"name\":\"a.txt\",\"path\":\"" + a + "\",\"size\":6,\"type\":\"txt\"},"
                + "{\"lastModified\":4000,\"name\":\"b.pdf\",\"path\":\"" + b + "\",\"size\":7,\"type\":\"pdf\"}],"
                + "\"msg\":\"success\"}", answer());
    }

    @Test
    public void copyIfNeedCopiesAllButImagesAndVideosBelowAndroid11() throws Throwable {
        File doc = file("tencent/MicroMsg/Download/doc.txt", "content", 5000);
        File pic = file("tencent/MicroMsg/Download/pic.jpg", "jpeg", 4000);
        file("tencent/MicroMsg/Download/r_3.txt", "r", 3000);
        File scan = file("tencent/MicroMsg/Download/scan_20241218093000.txt", "scan", 2000);
        // The copy folder sits under the app's cache folder below the storage root. Two files are
        // put there first so that name clashes occur.
        File copies = new File(tmp.getRoot(), "Android/data/" + app.getPackageName() + "/cache/copy");
        file(copies, "doc.txt", "another file", 1);
        file(copies, "r_3.txt", "another r", 1);
        List<Object> answers = new ArrayList<>();
        // SDK 29 is below Android 11, the case under test. The finally block restores the level
        // even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            // Two identical runs check that the second send reuses the copies made by the first.
            for (int run = 0; run < 2; run++) {
                open("{\"copyIfNeed\":true}");
                ComUseAllFragment all = page(ComUseAllFragment.class);
                rows(all, 4);
                tap(all, 0);
                tap(all, 1);
                tap(all, 2);
                tap(all, 3);
                send();
                answers.addAll(host.answers);
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // A different doc.txt is there, so the copy is doc_2.txt (r_3.txt gives r_4.txt); the
        // second send reuses them. A long number at the end of a name is kept as it is.
        File copy = new File(copies, "doc_2.txt");
        assertEquals("content", new String(Files.readAllBytes(copy.toPath())));
        // The two files placed there first plus three copies make five; pic.jpg is answered at its
        // own path and never copied.
        assertEquals(5, copies.list().length);
        assertEquals(2, answers.size());
        for (Object answer : answers) {
            assertEquals(Arrays.asList(copy.getPath(), pic.getPath(), new File(copies, "r_4.txt").getPath(),
                    new File(copies, scan.getName()).getPath()),
                    ((JSONObject) answer).get("data"));
        }
    }

    @Test
    public void filterAndSizeRules() throws Exception {
        File root = tmp.getRoot();
        File pdf = file("dir/A.PDF", "12345", 1);
        File txt = file("dir/b.txt", "1", 1);
        File noDot = file("dir/pdf", "12345", 1);
        // Extensions match regardless of case, so A.PDF passes. A name that is only pdf has no dot
        // and fails, folders pass, and a null or empty type list passes everything.
        LFileFilter filter = new LFileFilter(new String[]{"pdf"});
        assertTrue(filter.accept(pdf));
        assertFalse(filter.accept(txt));
        assertFalse(filter.accept(noDot));
        assertTrue(filter.accept(root));
        assertTrue(new LFileFilter(null).accept(txt));
        assertTrue(new LFileFilter(new String[0]).accept(txt));

        String dir = pdf.getParent();
        // A.PDF is 5 bytes: isGreater with 4 keeps it and with 5 drops it, so the bound is strict.
        // isGreater false with 5 keeps the 1-byte b.txt.
        assertEquals(Arrays.asList(pdf), FileUtils.getRecentFilesByDir(dir, filter, true, 4));
        assertEquals(0, FileUtils.getRecentFilesByDir(dir, filter, true, 5).size());
        assertEquals(Arrays.asList(txt), FileUtils.getRecentFilesByDir(dir, new LFileFilter(new String[]{"txt"}), false, 5));
        assertEquals(0, FileUtils.getRecentFilesByDir(root + "/missing", filter, true, 0).size());
        assertEquals("1.5KB", FileUtils.getReadableFileSize01(1536));
    }
}
