/*
 * Subclasses supply a layout id and a setup step; the shared onCreate applies the theme from the
 * intent's options, falling back to LFileTheme when none are present.
 */
package com.elrovex.choosefiles.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.elrovex.choosefiles.R;
import com.elrovex.choosefiles.model.ParamEntity;

/**
 * 页面基类：先设主题，再设 initView 返回的布局，最后 initData
 */
public abstract class BaseActivity extends AppCompatActivity {

    public final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme comes from the options ChooseFilesModule puts in the intent.
        ParamEntity param = getIntent().getParcelableExtra("extra_options");
        // Must come before super.onCreate so the theme is in place before any view is inflated.
        setTheme(param != null ? param.getTheme() : R.style.LFileTheme);
        super.onCreate(savedInstanceState);
        setContentView(initView(savedInstanceState));
        initData(savedInstanceState);
    }

    public abstract int initView(Bundle savedInstanceState);

    public abstract void initData(Bundle savedInstanceState);
}
