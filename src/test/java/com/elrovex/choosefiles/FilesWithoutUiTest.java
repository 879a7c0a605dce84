/*
 * Robolectric tests of the module's calls that answer without opening a screen. One returns the
 * storage root as a bare string; the other lists files filtered by folder, type, size and hidden
 * status, newest first.
 */
package com.elrovex.choosefiles;


import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.UniHost;

import static com.elrovex.choosefiles.ChooseFileActionTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FilesWithoutUiTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final UniHost host = new UniHost();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(tmp.getRoot().toPath());
        host.load("com.elrovex.choosefiles.ChooseFilesModule");
    }

    private JSONObject call(String method, String options) throws Throwable {
        // Clears earlier answers so each call is checked alone. An answer that is not an object,
        // such as a plain path string, comes back as null.
        host.answers.clear();
        host.call(method, JSON.parseObject(options));
        assertEquals(1, host.answers.size());
        return host.answers.get(0) instanceof JSONObject ? (JSONObject) host.answers.get(0) : null;
    }

    private List<String> names(JSONObject answer) {
        List<String> names = new ArrayList<>();
        // JSON.toJSON turns each entry, whatever its class, into an object so its name can be
        // read.
        for (Object entry : answer.getJSONArray("data")) names.add(((JSONObject) JSON.toJSON(entry)).getString("name"));
        return names;
    }

    @Test
    public void storageDirectoryIsAPlainString() throws Throwable {
        call("getExternalStorageDirectory", "{}");
        assertEquals(tmp.getRoot().getAbsolutePath(), host.answers.get(0));
    }

    @Test
    public void filesOfAFolderAndItsSubFoldersNewestFirst() throws Throwable {
        File root = tmp.getRoot();
        File a = file(root, "docs/a.txt", "more than ten", 3000);
        file(root, "docs/sub/b.txt", "also more than ten", 5000);
        file(root, "docs/small.txt", "tiny", 6000);
        file(root, "docs/c.pdf", "more than ten bytes", 7000);
        // Keeps only txt files over 10 bytes under docs and its subfolders: b.txt (18 bytes) and
        // a.txt (13) stay, while small.txt (4 bytes) and c.pdf drop out. b at 5000 comes before a
        // at 3000.
        JSONObject answer = call("getFilesWithoutUiAsync", "{\"path\":\"" + root + "/docs\",\"fileTypes\":[\"txt\"],"
                + "\"filterIsGreater\":true,\"filterFileSize\":10}");
        assertEquals("{\"code\":\"0\",\"data\":[{\"lastModified\":5000,\"name\":\"b.txt\",\"path\":\"" + root
                + "/docs/sub/b.txt\",\"size\":18,\"type\":\"txt\"},{\"lastModified\":3000,\"name\":\"a.txt\",\"path\":\""
                + a + "\",\"size\":13,\"type\":\"txt\"}],\"msg\":\"success\"}", JSON.toJSONString(answer, SerializerFeature.MapSortField));

        // Without a path the storage root is read; hidden files and folders only with isNeedRareFiles.
        file(root, ".hidden/d.txt", "hidden folder", 1000);
        file(root, "docs/.e.txt", "hidden file", 2000);
        // Hidden entries are left out by default. With isNeedRareFiles they join, still by date,
        // so .e.txt (2000) comes before d.txt (1000).
        assertEquals(List.of("c.pdf", "small.txt", "b.txt", "a.txt"), names(call("getFilesWithoutUiAsync", "{}")));
        assertEquals(List.of("c.pdf", "small.txt", "b.txt", "a.txt", ".e.txt", "d.txt"),
                names(call("getFilesWithoutUiAsync", "{\"isNeedRareFiles\":true}")));

        // JSON null as options gives code 1 and a message that mentions null.
        JSONObject error = call("getFilesWithoutUiAsync", "null");
        assertEquals("1", error.getString("code"));
        assertTrue(error.getString("msg").contains("null"));
    }
}
