/*
 * Robolectric tests of the file module. Each test writes files of chosen sizes and dates under the
 * Download folder of external storage, then calls open with a tab list. The tests check the rows
 * per tab, the selection bar and its popup, paging, and the JSON answer. The selection lives in
 * the static FileActivity.selectedList, and num sets its limit.
 */
package com.telbelio.file;

import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.google.android.material.tabs.TabLayout;

import host.UniHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileModuleTest {
    private final UniHost host = new UniHost();

    @Before
    public void setUp() throws Exception {
        host.load("com.telbelio.file.FileModule");
    }

    /** A file under external storage's Download folder, modified at date (seconds). */
    private static void add(String name, long size, long date) throws IOException {
        // Files are zero-filled to the wanted size. date is in seconds, so date 100 becomes 100000
        // ms.
        File file = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[(int) size]);
        file.setLastModified(date * 1000);
    }

    private FileActivity open(String options) throws Throwable {
        host.call("open", JSON.parseObject(options));
        return (FileActivity) host.started.get();
    }

    private static RecyclerView list(FileActivity activity, int tab) {
        ViewPager vp = activity.findViewById(R.id.vp);
        // Goes through the pager's FragmentAdapter, so the fragment at that tab must already have
        // its view.
        return ((FragmentAdapter) vp.getAdapter()).getItem(tab).getView().findViewById(R.id.rv);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void openListsFilesAndAnswersTheTickedOnes() throws Throwable {
        add("a.pdf", 2048, 100);
        add("b.doc", 10, 200);
        add("c.png", 5, 300);
        add("zero.pdf", 0, 400);
        // num caps ticking at 3; the first tab keeps pdf and doc, the second png.
        FileActivity activity = open("{num:3,list:[{name:'文档',values:['pdf','doc']},{name:'图片',values:['png']}]}");
        RecyclerView rv = list(activity, 0);
        // newest first; other endings and empty files are left out
        assertEquals(2, rv.getChildCount());
        // b.doc (200 s) comes before a.pdf (100 s), and a.pdf's 2048 bytes print as 2.00KB.
        assertEquals("b.doc", text(rv.getChildAt(0), R.id.item_name));
        assertEquals("a.pdf", text(rv.getChildAt(1), R.id.item_name));
        assertEquals("2.00KB", text(rv.getChildAt(1), R.id.item_size));

        // Ticking b.doc sets the bar to 1 of 3 and adds its 10 bytes.
        rv.getChildAt(0).performClick();
        assertEquals("数量：1/3", text(activity.getWindow().getDecorView(), R.id.num));
        assertEquals("大小：10.00B", text(activity.getWindow().getDecorView(), R.id.size));

        // the bar shows the selection in a popup and dims the page until it closes
        View bar = (View) activity.findViewById(R.id.num).getParent();
        bar.performClick();
        host.idle();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        assertEquals(0.4f, activity.getWindow().getAttributes().alpha, 0);
        assertEquals(1, ((RecyclerView) pop.getContentView().findViewById(R.id.rv)).getAdapter().getItemCount());
        assertEquals("数量：1/3", text(pop.getContentView(), R.id.num));
        bar.performClick();
        assertFalse(pop.isShowing());
        assertEquals(1f, activity.getWindow().getAttributes().alpha, 0);

        ((ViewGroup) bar.getParent()).getChildAt(1).performClick();
        // After the click on the second child of the bar's parent and the result delivery, code 1
        // lists each ticked file as a file URL. Each file also gets a detail entry with its name,
        // URL and size.
        host.deliverResult();
        assertEquals(JSON.parseObject("{code:1,msg:'获取文件成功',list:['file:///storage/emulated/0/Download/b.doc'],"
                + "detailList:[{name:'b.doc',url:'file:///storage/emulated/0/Download/b.doc',size:10}]}"),
                JSON.parseObject(JSON.toJSONString(host.answers.get(0))));
    }

    @Test
    public void badListAnswersCodeZeroAndOpensNothing() throws Throwable {
        // Five malformed lists: absent, empty, an entry without a name, an entry with empty
        // values, and one without values.
        String[] bad = {"{}", "{list:[]}", "{list:[{values:['pdf']}]}", "{list:[{name:'文档',values:[]}]}",
                "{list:[{name:'文档'}]}"};
        for (String options : bad) {
            host.call("open", JSON.parseObject(options));
            // Each bad list answers code 0 and starts no activity.
            assertNull(options, host.started);
        }
        assertEquals(bad.length, host.answers.size());
        for (Object answer : host.answers) {
            assertEquals(JSON.parseObject("{code:0,msg:'list参数不正确'}"), answer);
        }
    }

    @Test
    public void numDefaultsToNineAndLeavingAnswersNothing() throws Throwable {
        FileActivity activity = open("{list:[{name:'文档',values:['pdf']}]}");
        // Without num, the limit is 9.
        assertEquals("数量：0/9", text(activity.getWindow().getDecorView(), R.id.num));
        // nothing ticked: the popup shows the empty note
        ((View) activity.findViewById(R.id.num).getParent()).performClick();
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(View.VISIBLE, pop.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, pop.findViewById(R.id.rv).getVisibility());
        // Leaving by back with nothing sent adds no answer at all.
        activity.onBackPressed();
        host.deliverResult();
        assertTrue(host.answers.isEmpty());
    }

    @Test
    public void tickingStopsAtNum() throws Throwable {
        // b.pdf is newer, so it is row 0 and a.pdf is row 1.
        add("a.pdf", 1, 1);
        add("b.pdf", 1, 2);
        RecyclerView rv = list(open("{num:1,list:[{name:'文档',values:['pdf']}]}"), 0);
        rv.getChildAt(0).performClick();
        // num 1 is already reached, so ticking a.pdf shows a toast and leaves its box unchecked.
        rv.getChildAt(1).performClick();
        assertEquals("不能再选了", ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) rv.getChildAt(1).findViewById(R.id.item_cb)).isChecked());
        assertEquals("b.pdf", FileActivity.selectedList.get(0).getName());
        assertEquals(1, FileActivity.selectedList.size());
        // Tapping the ticked row again removes it from selectedList.
        rv.getChildAt(0).performClick();
        assertTrue(FileActivity.selectedList.isEmpty());
    }

    @Test
    public void tabsLoadWhenShownAndPageAtTheEnd() throws Throwable {
        // 21 pdfs dated 0 to 20 seconds, one more than the first page of 20 rows holds.
        for (int i = 0; i < 21; i++) add(i + ".pdf", 1, i);
        add("a.png", 1, 1);
        add("a.txt", 1, 1);
        FileActivity activity = open("{list:[{name:'文档',values:['pdf']},{name:'图片',values:['png']},"
                + "{name:'文本',values:['txt']},{name:'表格',values:['xls']}]}");
        RecyclerView rv = list(activity, 0);
        assertEquals(20, rv.getAdapter().getItemCount());
        // Scrolling to the last of 20 rows and nudging once more loads the 21st.
        rv.scrollToPosition(19);
        host.idle();
        rv.smoothScrollBy(0, 1);
        rv.stopScroll();
        assertEquals(21, rv.getAdapter().getItemCount());

        // the page next to the shown one waits; a tab jumped to loads at once
        assertEquals(0, list(activity, 1).getAdapter().getItemCount());
        TabLayout tabs = activity.findViewById(R.id.tl);
        tabs.getTabAt(2).select();
        host.idle();
        assertEquals(1, list(activity, 2).getAdapter().getItemCount());
        tabs.getTabAt(3).select();
        host.idle();
        // The xls tab has no matching file, so its empty view shows.
        assertEquals(View.VISIBLE, ((View) list(activity, 3).getParent()).findViewById(R.id.empty).getVisibility());
        tabs.getTabAt(1).select();
        host.idle();
        // Tab 1 was skipped while it was only the neighbour, and it loads a.png once shown.
        assertEquals(1, list(activity, 1).getAdapter().getItemCount());
    }

    @Test
    public void typesAndSizes() {
        // getType reads the text after the last dot, regardless of case; a trailing dot, no dot or
        // null all give UNKNOWN.
        assertEquals(Tool.PDF, Tool.getType("a.b.PDF"));
        assertEquals(Tool.IMG, Tool.getType("x.png"));
        assertEquals(Tool.VIDEO, Tool.getType("x.mp4"));
        assertEquals(Tool.UNKNOWN, Tool.getType("name."));
        assertEquals(Tool.UNKNOWN, Tool.getType("pdf"));
        assertEquals(Tool.UNKNOWN, Tool.getType(null));
        // Below 1024 the size stays in bytes with two decimals, except 0, which prints as 0B. 1024
        // times 1536 is 1.5 times 1048576 and prints as 1.50MB; 2 shifted left by 30 prints as
        // 2.00GB.
        assertEquals("0B", Tool.getSize(0));
        assertEquals("1023.00B", Tool.getSize(1023));
        assertEquals("1.00KB", Tool.getSize(1024));
        assertEquals("1.50MB", Tool.getSize(1024 * 1536));
        assertEquals("2.00GB", Tool.getSize(2L << 30));
    }

    @Test
    public void belowAndroid11PagesThroughTheSortOrder() throws Throwable {
        for (int i = 0; i < 21; i++) add(i + ".pdf", 1, i);
        // SDK 29 is the below-Android-11 case. The finally block restores the level even when an
        // assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            RecyclerView rv = list(open("{list:[{name:'文档',values:['pdf']}]}"), 0);
            assertEquals(20, rv.getAdapter().getItemCount());
            // The newest of 21, 20.pdf, leads the first page of 20, and scrolling to that page's
            // end loads the last file.
            assertEquals("20.pdf", text(rv.getChildAt(0), R.id.item_name));
            rv.scrollToPosition(19);
            host.idle();
            rv.smoothScrollBy(0, 1);
            rv.stopScroll();
            assertEquals(21, rv.getAdapter().getItemCount());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
