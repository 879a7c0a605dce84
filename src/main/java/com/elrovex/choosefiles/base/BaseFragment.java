/*
 * Subclasses inflate their root in initView, bind views in onViewCreated and load data in
 * initData, which needs the host activity's intent and runs once that activity exists; one lazily
 * made progress dialog serves showDialog and closeDialog.
 */
package com.elrovex.choosefiles.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * 页面碎片基类：onCreateView 用 initView 的视图；子类在 onViewCreated 里绑定控件，之后才 initData
 */
public abstract class BaseFragment extends Fragment {

    public final String TAG = getClass().getSimpleName();
    private ProgressDialog mDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return initView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onViewCreated, so the views are bound by now.
        super.onActivityCreated(savedInstanceState);
        initData(savedInstanceState);
    }

    public abstract View initView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    public abstract void initData(@Nullable Bundle savedInstanceState);

    /**
     * 扫描文件夹时的加载框
     */
    public void showDialog() {
        // Created on first use and reused after, so repeated calls show the same dialog.
        if (mDialog == null) {
            mDialog = new ProgressDialog(getActivity());
            mDialog.setMessage("加载中...");
        }
        mDialog.show();
    }

    public void closeDialog() {
        // Does nothing if no dialog was made or it is already hidden.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
