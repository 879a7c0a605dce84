/*
 * Exposes open to uni-app JavaScript: it checks the options, launches FileActivity for a result
 * with the maximum count and one tab per list entry, and converts the returned selection to JSON.
 * The callback from the latest open call is kept in a field and used by onActivityResult, which
 * answers only for request code 1 with result code 1.
 */
package com.telbelio.file;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

// 资源选择插件
public class FileModule extends UniModule{
    private UniJSCallback callback;

    @UniJSMethod
    public void open(JSONObject options,UniJSCallback callback){
        this.callback = callback;

        // 最大选择数量
        int num = 9;
        // Any failure while reading num, including a missing key, is swallowed and the default 9
        // stays; zero or negative values also keep 9.
        try {
            int n = options.getInteger("num");
            if (n>0){
                num = n;
            }
        }catch (Throwable e){}

        // 筛选类型
        String[] tabs;
        List<Type> types = new ArrayList<>();
        // Each entry needs a name and a non-empty values array; e.g. one entry with name 文档 and
        // values pdf and doc gives tabs of length 1 and one Type holding pdf and doc. Any
        // violation or exception answers code 0 and returns before launching.
        try {
            JSONArray arr = options.getJSONArray("list");
            if (arr.size() <= 0){
                throw new Exception("至少配置一个参数");
            }
            tabs = new String[arr.size()];
            for (int i=0;i<arr.size();i++){
                JSONObject obj = arr.getJSONObject(i);
                // 类型名称
                String name = obj.getString("name");
                if (name == null){
                    throw new Exception("name必须配置");
                }
                tabs[i] = name;
                // 具体类型
                JSONArray values = obj.getJSONArray("values");
                if (values.size() <= 0){
                    throw new Exception("value至少配置一个");
                }
                String[] strValues = new String[values.size()];
                for (int j=0;j<values.size();j++){
                    strValues[j] = values.getString(j);
                }
                types.add(new Type(strValues));
            }
        }catch (Throwable e){
            JSONObject json = new JSONObject();
            json.put("code", 0);
            json.put("msg", "list参数不正确");
            callback.invoke(json);
            return;
        }

        // Request code 1 here is matched in onActivityResult.
        Intent intent = new Intent(mUniSDKInstance.getContext(), FileActivity.class);
        intent.putExtra("num",num);
        intent.putExtra("tabs",tabs);
        intent.putParcelableArrayListExtra("types", (ArrayList<? extends Parcelable>) types);
        ((Activity)mUniSDKInstance.getContext()).startActivityForResult(intent, 1);
    }

    /**
     * 回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 is the code FileActivity.confirm sets, so other results produce no answer.
        if (requestCode == 1 && resultCode == 1){
            JSONObject json = new JSONObject();
            List<File> list = data.getParcelableArrayListExtra("fileList");
            String[] files = new String[list.size()];
            JSONArray details = new JSONArray();
            JSONObject file;
            String filePath;
            for (int i=0;i<list.size();i++){
                File fileObject = list.get(i);
                // Each file URL is the fixed primary storage root followed by the relative path
                // built in FileFragment.
                filePath = "file:///storage/emulated/0/"+fileObject.getFullName();
                files[i] = filePath;

                file = new JSONObject();
                file.put("name", fileObject.getName());
                file.put("url", filePath);
                file.put("size", fileObject.getSize());
                details.add(file);
            }
            // Code 1 signals success here, unlike the code 0 sent for bad options; list holds the
            // URLs and detailList adds name and size for each file, in selection order.
            json.put("code", 1);
            json.put("msg", "获取文件成功");
            json.put("list", files);
            json.put("detailList", details);
            callback.invoke(json);
        }
    }
}
