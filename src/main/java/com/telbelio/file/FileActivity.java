/*
 * Hosts a tabbed file picker: each tab is a FileFragment built from the Type entries in the
 * launching Intent, and files chosen in any tab gather in the static selectedList. MAX_NUM and
 * selectedList are static so FileFragment can refresh the counters through setNumAndSize without
 * holding this Activity. initParams resets both on every onCreate, so it must run before the views
 * that read them. A bottom popup lists the current selection while dimming the window, and confirm
 * returns selectedList under fileList with result code 1.
 */
package com.telbelio.file;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义文件列表
 */
public class FileActivity extends AppCompatActivity {
    private PopupWindow popupWindow;
    private View popView;
    private String[] tabs;
    private List<Type> types;

    public static int MAX_NUM = 9;
    /**
     * Shared by all tabs; replaced by a fresh list on each onCreate, so a new picker starts empty.
     */
    public static List<File> selectedList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);
        initParams();
        initNumAndSize();
        initView();
        initPop();
    }

    /**
     * 初始化数据
     */
    private void initParams(){
        Intent intent = getIntent();
        // Falls back to 9 when the extra is absent; FileModule always sends 9 or a positive value
        // from its options.
        MAX_NUM = intent.getIntExtra("num",9);
        selectedList = new ArrayList<>();
        tabs = intent.getStringArrayExtra("tabs");
        // types and tabs are parallel arrays: types entry i fills the fragment shown under
        // tabs[i].
        types = intent.getParcelableArrayListExtra("types");
    }

    /**
     * 更改数量和大小
     */
    private void initNumAndSize(){
        setNumAndSize(findViewById(R.id.num),findViewById(R.id.size));
    }

    /**
     * 显示列表
     */
    private void initView(){
        TabLayout tab = findViewById(R.id.tl);
        ViewPager vp = findViewById(R.id.vp);
        List<FileFragment> fl = new ArrayList<>();
        for (int i=0;i<types.size();i++){
            fl.add(buildFragment(types.get(i),i));
        }
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the shown page is resumed; the adapter
        // still calls setMenuVisibility, which FileFragment uses to load a page when it is
        // selected.
        vp.setAdapter(new FragmentAdapter(getSupportFragmentManager(),FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT,tabs,fl));
        tab.setupWithViewPager(vp);
    }

    /**
     * 更改数量和大小
     */
    public static void setNumAndSize(TextView tvNum,TextView tvSize){
        String numStr = "数量："+selectedList.size()+"/"+FileActivity.MAX_NUM;
        long sizeLong = 0;
        for(File file:selectedList){
            sizeLong += file.getSize();
        }
        String sizeStr = "大小："+Tool.getSize(sizeLong);
        tvNum.setText(numStr);
        tvSize.setText(sizeStr);
    }

    /**
     * 初始化fragment
     */
    private FileFragment buildFragment(Type type,int key){
        FileFragment fragment = new FileFragment();
        Bundle bundle = new Bundle();
        // key is the tab index; the tab shown loads as soon as its view is created.
        bundle.putInt("key",key);
        bundle.putStringArray("types",type.getTypes());
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 提交
     */
    public void confirm(View view) {
        Intent intent = new Intent();
        // The cast relies on selectedList being an ArrayList, which both assignments in this class
        // create.
        intent.putParcelableArrayListExtra("fileList", (ArrayList<? extends Parcelable>) selectedList);
        // Result code 1 is the value FileModule.onActivityResult checks before answering.
        setResult(1,intent);
        FileActivity.this.finish();
    }

    /**
     * 初始化pop
     */
    private void initPop(){
        Log.e("demo","demo");
        popView = LayoutInflater.from(this).inflate(R.layout.pop_bottom,null);
        popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
        // Restores full opacity when the popup closes, undoing the 0.4 alpha set in pop.
        popupWindow.setOnDismissListener(() -> {
            WindowManager.LayoutParams lp=getWindow().getAttributes();
            lp.alpha=1.0f;
            getWindow().setAttributes(lp);
        });
    }

    /**
     * 显示或关闭pop
     */
    public void pop(View view){
        if (popupWindow.isShowing()){
            popupWindow.dismiss();
        }else{
            // The popup's contents are rebuilt on every open so they match the selection as it is
            // now.
            setPopList();
            //当弹出Popupwindow时，背景变半透明
            WindowManager.LayoutParams params=getWindow().getAttributes();
            params.alpha=0.4f;
            getWindow().setAttributes(params);
            //设置Popupwindow显示位置（从底部弹出）
            popupWindow.showAtLocation(view, Gravity.BOTTOM,0,0);
        }
    }

    /**
     * 设置pop内容
     */
    private void setPopList(){
        setNumAndSize(popView.findViewById(R.id.num),popView.findViewById(R.id.size));
        RecyclerView recyclerView = popView.findViewById(R.id.rv);
        View emptyView = popView.findViewById(R.id.empty);
        if (selectedList.size()>0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }else{
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        // A new adapter is created on each open, wrapping the shared selectedList itself.
        PopRecyclerAdapter adapter = new PopRecyclerAdapter(selectedList);
        recyclerView.setAdapter(adapter);
    }

    /**
     * FileFragment hands an implementation to its RecyclerAdapter; that implementation refreshes
     * the Activity's count and size views.
     */
    public interface CustomerListener {
        public void onSelectedFile();
    }
}
