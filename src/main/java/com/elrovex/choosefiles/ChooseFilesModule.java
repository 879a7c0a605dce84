/*
 * Connects JavaScript calls to a native file picker and to a file scan that needs no UI.
 * chooseFileAction turns the JS options into a ParamEntity with defaults. It stores the callback
 * and per-call flags in fields and starts MainActivity for a result. onActivityResult reads those
 * fields later to build the reply, may copy non-media picks into the app's external cache below
 * Android 11, and may attach per-file details. getFilesWithoutUiAsync scans a directory tree
 * through FileUtils and returns entries ordered newest first.
 */
package com.elrovex.choosefiles;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.elrovex.choosefiles.filter.LFileFilter;
import com.elrovex.choosefiles.model.FileEntity;
import com.elrovex.choosefiles.model.ParamEntity;
import com.elrovex.choosefiles.utils.FileUtils;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChooseFilesModule extends WXModule {

    /**
     * Set on every chooseFileAction call; onActivityResult reads it to decide whether the reply
     * also carries "dataDetail".
     */
    private boolean isNeedDetail;
    /**
     * Set on every chooseFileAction call; tryCopyFilesIfNeed returns at once while it is false.
     */
    private boolean isCopyIfNeed;

    /**
     * Request code for the picker launch; a result is treated as the picker's only when its
     * request code equals this value.
     */
    public static int REQUEST_CODE = 1000;
    /**
     * Callback from the latest chooseFileAction; each call replaces it, so only the most recent JS
     * caller receives the picker result.
     */
    private JSCallback callback;

    String TAG = "ChooseFilesModule";

    /**
     * Counts as a selection only with this request code, non-null data and a "respond" extra; any
     * other result with this request code is reported as a back navigation. Only non-selection
     * results go on to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE && data != null && data.hasExtra("respond")) {
            Log.d("TestModule", "原生页面返回----" + data.getStringArrayListExtra("respond"));
            ArrayList<String> resultDatas = data.getStringArrayListExtra("respond");
            if(callback != null) {
                // Below Android 11 (API 30) the copy rewrites resultDatas in place, so the "data"
                // field sent back lists the copied paths rather than the originals.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    tryCopyFilesIfNeed(resultDatas);
                }

                JSONObject kvs = new JSONObject();
                kvs.put("code", "0");
                kvs.put("msg", "success");
                kvs.put("data", resultDatas);

                // Details come from the static MainActivity.listSelectedFiles, not from
                // resultDatas; a null or empty list yields an empty "dataDetail" array.
                if(isNeedDetail) {
                    List<FileEntity> listDetail = new ArrayList<>();
                    if(MainActivity.listSelectedFiles != null && MainActivity.listSelectedFiles.size() > 0) {
                        for(int i = 0; i < MainActivity.listSelectedFiles.size(); i++) {
                            String path = MainActivity.listSelectedFiles.get(i);
                            long size = 0;
                            File file = new File(path);
                            try (FileInputStream fis = new FileInputStream(file)) {
                                // Size is the open file's length. It stays 0 when the file
                                // cannot be opened.
                                size = fis.getChannel().size();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The type is the text after the last dot, e.g. "/sdcard/a.pdf" gives
                            // "pdf"; with no dot, lastIndexOf returns -1 and the whole path
                            // becomes the type.
                            String type = "";
                            try {
                                if (!TextUtils.isEmpty(path)) {
                                    type = path.substring(path.lastIndexOf(".") + 1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            FileEntity objTemp = new FileEntity(file.getName(), path, file.lastModified(), size, type);
                            listDetail.add(objTemp);
                        }
                    }
                    kvs.put("dataDetail", listDetail);
                }

                callback.invoke(kvs);
            }
        } else {
            // Reached on cancel or when no "respond" extra came back; the JS side then gets the
            // isBack reply instead of data.
            if (requestCode == REQUEST_CODE) {
                callbackBackResult(callback);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 如果不设置 alias，默认使用 chooseFileAction 作为 JS 调用时使用的方法名。
     * uiThread 代表是否在 UI 线程主动回调本方法，默认 true。
     * @param opt 参数
     */
    @JSMethod(uiThread = true)
    public void chooseFileAction(JSONObject opt, JSCallback callBack) {
        // Stored before the context check, so a call made without an Activity context still
        // replaces the callback, and that callback is never invoked.
        callback = callBack;
        if (mWXSDKInstance == null || !(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        Intent intent = new Intent(mWXSDKInstance.getContext(), MainActivity.class);
        ParamEntity param = new ParamEntity();
        // 根据需求自定义主题
        param.setTheme(R.style.LFileTheme);
        // Defaults when an option is absent or null: mutilyMode true, iconStyle 1, maxNum 30,
        // filterIsGreater true, filterFileSize 0, maxSize null. fileTypes, btnText, isNeedAlbum
        // and extraApps are set only when given.
        if(opt != null && opt.containsKey("mutilyMode") && opt.getBoolean("mutilyMode") != null) {
            param.setMutilyMode(opt.getBooleanValue("mutilyMode"));
        } else {
            param.setMutilyMode(true);
        }

        if(opt != null && opt.containsKey("iconStyle") && opt.getInteger("iconStyle") != null) {
            param.setIconStyle(opt.getInteger("iconStyle"));
        } else {
            param.setIconStyle(1);
        }

        // Applied only for a non-empty array; an empty or missing one leaves ParamEntity's own
        // default in place.
        if(opt != null && opt.containsKey("fileTypes") && opt.getJSONArray("fileTypes") != null && opt.getJSONArray("fileTypes").size() > 0) {
            param.setFileTypes(opt.getJSONArray("fileTypes").toArray(new String[0]));
        }

        if(opt != null && opt.containsKey("maxNum") && opt.getInteger("maxNum") != null) {
            param.setMaxNum(opt.getInteger("maxNum"));
        } else {
            param.setMaxNum(30);
        }

        if(opt != null && opt.containsKey("chooseMode") && opt.getInteger("chooseMode") != null) {
            param.setChooseMode(opt.getBoolean("chooseMode"));
        }

        if(opt != null && opt.containsKey("btnText") && !TextUtils.isEmpty(opt.getString("btnText"))) {
            param.setBtnText(opt.getString("btnText"));
        }

        if(opt != null && opt.containsKey("filterIsGreater") && opt.getBoolean("filterIsGreater") != null) {
            param.setGreater(opt.getBoolean("filterIsGreater"));
        } else {
            param.setGreater(true);
        }

        if(opt != null && opt.containsKey("filterFileSize") && opt.getLong("filterFileSize") != null) {
            param.setFileSize(opt.getLong("filterFileSize"));
        } else {
            param.setFileSize(0L);
        }

        if(opt != null && opt.containsKey("maxSize") && opt.getLong("maxSize") != null) {
            param.setMaxSize(opt.getLong("maxSize"));
        } else {
            param.setMaxSize(null);
        }

        // isNeedDetail and isCopyIfNeed are fields read when the result comes back; a call that
        // omits them sets them to false, so an earlier call's value does not carry over.
        if(opt != null && opt.containsKey("isNeedDetail") && opt.getBoolean("isNeedDetail") != null) {
            isNeedDetail = opt.getBoolean("isNeedDetail");
        } else {
            isNeedDetail = false;
        }

        if(opt != null && opt.containsKey("isNeedAlbum") && opt.getBoolean("isNeedAlbum") != null) {
            param.setNeedAlbum(opt.getBoolean("isNeedAlbum"));
        }
        // 自定义关联APP列表
        if(opt != null && opt.containsKey("extraApps") && opt.getJSONArray("extraApps") != null && opt.getJSONArray("extraApps").size() > 0) {
            param.setExtraApps(opt.getJSONArray("extraApps").toArray(new String[0]));
        }

        // Android 11 以下时，选中的文件拷贝到私有路径
        if(opt != null && opt.containsKey("copyIfNeed") && opt.getBoolean("copyIfNeed") != null) {
            isCopyIfNeed = opt.getBoolean("copyIfNeed");
        } else {
            isCopyIfNeed = false;
        }

        // The picker's starting path is always the external storage root; opt has no key that
        // changes it.
        param.setPath(Environment.getExternalStorageDirectory().getAbsolutePath());

        // The options travel under the "extra_options" key, and the picker's answer comes back
        // through onActivityResult with REQUEST_CODE.
        intent.putExtra("extra_options", param);
        ((Activity)mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
    }


    /**
     * 获取存储卡路径
     * @param opt 参数
     */
    @JSMethod(uiThread = true)
    public void getExternalStorageDirectory(JSONObject opt, JSCallback callBack) {
        // Answers with the bare path string, not the code/msg JSON object the other methods use;
        // opt is not read.
        callBack.invoke(Environment.getExternalStorageDirectory().getAbsolutePath());
    }


    /**
     * 不弹出选择框，根据参数直接查询目录下的文件
     * @param opt 参数
     * @param callBack 回调方法
     */
    @JSMethod(uiThread = false)
    public void getFilesWithoutUiAsync(JSONObject opt, JSCallback callBack) {
        // Runs off the UI thread. Any exception in the scan is reported as code "1" with the
        // exception message and null data, not thrown to the caller.
        try{
            // Without an Activity context the method returns without invoking the callback.
            if (mWXSDKInstance == null || !(mWXSDKInstance.getContext() instanceof Activity)) {
                return;
            }
            List<File> dataList = null;
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String path = rootPath;
            // A missing or empty "path" falls back to the external storage root.
            if(opt.containsKey("path") && !TextUtils.isEmpty(opt.getString("path"))) {
                path = opt.getString("path");
            }
            LFileFilter mLFileFilter = null;
            if(opt != null && opt.containsKey("fileTypes") && opt.getJSONArray("fileTypes") != null && opt.getJSONArray("fileTypes").size() > 0) {
                mLFileFilter = new LFileFilter(opt.getJSONArray("fileTypes").toArray(new String[0]));
            }
            boolean isNeedRareFiles = false;
            if(opt != null && opt.containsKey("isNeedRareFiles") && opt.getBoolean("isNeedRareFiles") != null) {
                isNeedRareFiles = opt.getBoolean("isNeedRareFiles");
            }
            boolean is_greater = true;
            if(opt != null && opt.containsKey("filterIsGreater") && opt.getBoolean("filterIsGreater") != null) {
                is_greater = opt.getBoolean("filterIsGreater");
            }
            long fileSize = 0L;
            if(opt != null && opt.containsKey("filterFileSize") && opt.getLong("filterFileSize") != null) {
                fileSize = opt.getLong("filterFileSize");
            }
            // With no fileTypes, an LFileFilter built from an empty array is passed. The size
            // threshold, its direction and isNeedRareFiles go to FileUtils unchanged, with
            // defaults true, 0 and false.
            dataList = FileUtils.getDeepFilesByDir(path, mLFileFilter == null ? new LFileFilter(new String[0]) : mLFileFilter, is_greater, fileSize, isNeedRareFiles);
            List<FileEntity> listData = new ArrayList<>();
            if(dataList != null && dataList.size() > 0) {
                File[] dataFiles = dataList.toArray(new File[0]);
                // Newest first: for x modified at 1000 and y at 2000, i is 1000 and the result is
                // 1, so y sorts before x. Returning the sign of the long difference avoids the
                // overflow that casting it to int could cause.
                Comparator<File> comp = new Comparator<File>() {
                    public int compare(File x, File y) {
                        if(x == null || y == null) {
                            return 0;
                        }
                        long i = (y.lastModified() - x.lastModified());
                        if (i > 0) {
                            return 1;
                        }
                        if (i == 0) {
                            return 0;
                        }
                        return -1;
                    }

                    @Override
                    public boolean equals(Object obj) {
                        return true;
                    }
                };
                // Parallel sort needs API 24 (N) and is used only above 100 files; smaller lists
                // and older devices use the sequential sort.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && dataFiles.length > 100) {
                    // 文件数超过100时，采用并行排序
                    Arrays.parallelSort(dataFiles, comp);
                } else{
                    //根据文件最后修改的时间 由新到旧排序.
                    Arrays.sort(dataFiles, comp);
                }
                // A fixed-size list view over the sorted array, so it keeps the newest-first
                // order.
                List<File> list = Arrays.asList(dataFiles);

                if(list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        long size = 0;
                        String type = "";
                        // 文件无法读取时，不解析类型
                        try (FileInputStream fis = new FileInputStream(list.get(i))) {
                            size = fis.getChannel().size();
                            try {
                                if (list != null && list.get(i) != null && !TextUtils.isEmpty(list.get(i).getAbsolutePath())) {
                                    type = list.get(i).getAbsolutePath().substring(list.get(i).getAbsolutePath().lastIndexOf(".") + 1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        FileEntity objTemp = new FileEntity(list.get(i).getName(), list.get(i).getPath(), list.get(i).lastModified(), size, type);
                        listData.add(objTemp);
                    }
                } else {
                    for (int i = 0; i < dataList.size(); i++) {
                        long size = 0;
                        String type = "";
                        // 文件无法读取时，不解析类型
                        try (FileInputStream fis = new FileInputStream(dataList.get(i))) {
                            size = fis.getChannel().size();
                            try {
                                if (dataList != null && dataList.get(i) != null && !TextUtils.isEmpty(dataList.get(i).getAbsolutePath())) {
                                    type = dataList.get(i).getAbsolutePath().substring(dataList.get(i).getAbsolutePath().lastIndexOf(".") + 1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        FileEntity objTemp = new FileEntity(dataList.get(i).getName(), dataList.get(i).getPath(), dataList.get(i).lastModified(), size, type);
                        listData.add(objTemp);
                    }
                }
            }
            // Success replies with a list of FileEntity; a scan that matches nothing gives an
            // empty list, not null.
            if(callBack != null) {
                JSONObject kvs = new JSONObject();
                kvs.put("code", "0");
                kvs.put("msg", "success");
                kvs.put("data", listData);
                callBack.invoke(kvs);
            }
        } catch (Exception e) {
            if(callBack != null) {
                JSONObject kvs = new JSONObject();
                kvs.put("code", "1");
                kvs.put("msg", e.getMessage());
                kvs.put("data", null);
                callBack.invoke(kvs);
            }
        }
    }

    /**
     * Replaces each path in the list, in place, with a copy under the external cache "copy"
     * directory. Every input path adds exactly one output path, so the count and order of the
     * caller's list are kept. Paths already inside the app's external directory, image and video
     * files, and failed copies keep their original path.
     */
    private void tryCopyFilesIfNeed(List<String> listSelectedFiles) {
        if(!isCopyIfNeed || listSelectedFiles == null || listSelectedFiles.size() == 0)
            return;

        ArrayList<String> outputPaths = new ArrayList<>();
        Context ctx = mUniSDKInstance.getContext();
        ContentResolver resolver = ctx.getContentResolver();
        // 应用外部私有目录路径
        String cachePre = ctx.getExternalCacheDir().getParent() + "/";
        // Matches a trailing "_digits" on the name without extension. For example, "report_3"
        // gives base "report" and count 3, so the next candidate is "report_4". Up to 9 digits
        // always fit an int; a longer number, such as a timestamp, stays part of the base name.
        Pattern pattern = Pattern.compile("_(\\d{1,9})$");
        // All copies share one flat directory, so same-named files from different folders are told
        // apart by the numbered suffix below.
        File privateDir = new File(ctx.getExternalCacheDir(), "copy");
        if(!privateDir.exists()){
            privateDir.mkdirs();
        }
        for (String origin: listSelectedFiles){
            if(origin.contains(cachePre)) {
                outputPaths.add(origin);
                continue;
            }

            File originFile = new File(origin);
            Uri originUri = Uri.fromFile(originFile);

            // 非图片/视频 均采用复制
            // ContentResolver.getType answers null for a file:// Uri, so the name gives the type.
            String mime = URLConnection.guessContentTypeFromName(originFile.getName());
            if(mime != null && (mime.startsWith("image/") || mime.startsWith("video/"))) {
                outputPaths.add(origin);
                continue;
            }

            try {
                String originName = originFile.getName();
                String filenamePart = originName;
                // 区分拓展名
                String ext = "";
                int idxDot = originName.lastIndexOf('.');
                // The extension is split off only when the dot is not first and the suffix with
                // its dot has at most 5 characters. "notes.docx" splits into "notes" and ".docx",
                // while "data.backup" and ".bashrc" keep their whole name.
                if(idxDot > 0 && originName.length() - idxDot <= 5){
                    ext = originName.substring(idxDot);
                    filenamePart = originName.substring(0, idxDot);
                }
                // 区分索引
                String fileBaseName = filenamePart;
                // With no numeric suffix, counting starts at 1, so the first clash tries "_2".
                int copyNum =  1;
                Matcher match = pattern.matcher(filenamePart);
                if(match.find()) {
                    MatchResult result = match.toMatchResult();
                    fileBaseName = filenamePart.substring(0,result.start());
                    copyNum = Integer.parseInt(result.group(1));
                }

                // The first candidate keeps the original name unchanged.
                File destFile = new File(privateDir, filenamePart + ext);
                boolean needCopy = true;
                // An existing file of equal length counts as an earlier copy and is reused;
                // otherwise the suffix goes up. For "report.pdf" clashing with files of other
                // sizes, it tries "report_2.pdf", then "report_3.pdf", and stops at the first name
                // where no regular file exists.
                while(destFile.isFile()){
                    if(isFileEqual(originFile, destFile)){
                        Log.d(TAG, String.format("skip copy file %s --> %s", origin, destFile.getAbsolutePath()));
                        outputPaths.add(destFile.getAbsolutePath());
                        needCopy = false;
                        break;
                    }

                    copyNum += 1;
                    String destName =  fileBaseName + "_" + copyNum;
                    destFile = new File(privateDir, destName + ext);
                }

                if(needCopy) {
                    Log.d(TAG, String.format("copy file %s --> %s", origin, destFile.getAbsolutePath()));
                    // openInputStream throws FileNotFoundException, an IOException, for an
                    // unreadable source, so that case lands in the catch and keeps the original
                    // path.
                    InputStream fileIn = resolver.openInputStream(originUri);
                    writeStream2File(fileIn, destFile);
                    outputPaths.add(destFile.getAbsolutePath());
                }
            } catch (IOException e) {
                Log.e(TAG, "copy public file to private error", e);
                outputPaths.add(origin);
            }
        }
        // Written back into the same list object so the caller sees the new paths without a return
        // value.
        listSelectedFiles.clear();
        listSelectedFiles.addAll(outputPaths);
    }

    /**
     * Any two files with the same byte count count as equal, whatever their content.
     */
    private boolean isFileEqual(File file, File file2) {
        // 仅比较文件大小
        return file.length() == file2.length();
    }

    /**
     * Both streams are closed by try-with-resources, including the one passed in. Data moves in 40
     * KiB chunks until read returns -1, and a read of 0 bytes simply loops again.
     */
    private void writeStream2File(InputStream in, File destFile) throws IOException {
        try (InputStream input = in; OutputStream os = new FileOutputStream(destFile)) {
            byte []buffer = new byte[40 * 1024];
            int read = input.read(buffer);
            while (read >= 0) {
                os.write(buffer, 0, read);
                read = input.read(buffer);
            }
        }
    }

    /**
     * Code "0" with isBack true and no "data" field tells the JS side the picker closed without a
     * selection.
     */
    private void callbackBackResult(JSCallback callback) {
        if (callback != null) {
            JSONObject kvs = new JSONObject();
            kvs.put("code", "0");
            kvs.put("msg", "success");
            kvs.put("isBack", true);
            callback.invoke(kvs);
        }
    }
}
