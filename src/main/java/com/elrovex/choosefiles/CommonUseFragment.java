/*
 * Hosts a ViewPager of file-list pages under a row of text tabs. Three pages are always present;
 * four more are added only when the options' extra-apps array contains the matching key. The
 * fragment list, the title list and the tab-view list are built in the same order, so index i
 * means the same page in all three. Selecting a page recolors the tabs and hides the keyboard.
 * Tapping a tab switches page: the first three tabs use fixed indexes, and the optional ones look
 * up their index.
 */
package com.elrovex.choosefiles;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.elrovex.choosefiles.base.BaseFragment;
import com.elrovex.choosefiles.model.ParamEntity;
import com.elrovex.choosefiles.utils.CommonUtils;
import com.elrovex.choosefiles.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CommonUseFragment extends BaseFragment {

    private ViewPager vpComUse;
    private TextView tvTabAll;
    private TextView tvTabWechat;
    private TextView tvTabQq;
    private TextView tvTabDing;
    private TextView tvTabFeishu;
    private TextView tvTabWps;
    private TextView tvQqBrowser;
    /**
     * Pages in tab order; rebuilt on each initData call.
     */
    private List<Fragment> fragments;
    private AdapterVpComUse adapterVpComUse;
    /**
     * Keys compared exactly against the entries of paramEntity.getExtraApps() by isHasApp.
     */
    private final String DING = "dingtalk";//参数名
    private final String FEISHU = "feishu";//参数名
    private final String WPS = "wps";//参数名
    private final String QQBROWSER = "qqbrowser";//参数名
    /**
     * Options read from the host activity's intent; when null, every optional tab and page is left
     * out.
     */
    private ParamEntity paramEntity;//配置属性

    public static CommonUseFragment newInstance() {
        CommonUseFragment fragment = new CommonUseFragment();
        return fragment;
    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_common_use, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        vpComUse = view.findViewById(R.id.vp_com_use);
        tvTabAll = view.findViewById(R.id.tv_tab_all);
        tvTabWechat = view.findViewById(R.id.tv_tab_wechat);
        tvTabQq = view.findViewById(R.id.tv_tab_qq);
        tvTabDing = view.findViewById(R.id.tv_tab_ding);
        tvTabFeishu = view.findViewById(R.id.tv_tab_feishu);
        tvTabWps = view.findViewById(R.id.tv_tab_wps);
        tvQqBrowser = view.findViewById(R.id.tv_tab_qqbrowser);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        paramEntity = getActivity().getIntent().getParcelableExtra("extra_options");
        // Tabs whose key is absent are set to GONE, so they take no space and cannot be tapped.
        if (isHasApp(DING)) {
            tvTabDing.setVisibility(View.VISIBLE);
        } else {
            tvTabDing.setVisibility(View.GONE);
        }
        if (isHasApp(FEISHU)) {
            tvTabFeishu.setVisibility(View.VISIBLE);
        } else {
            tvTabFeishu.setVisibility(View.GONE);
        }
        if (isHasApp(WPS)) {
            tvTabWps.setVisibility(View.VISIBLE);
        } else {
            tvTabWps.setVisibility(View.GONE);
        }
        if (isHasApp(QQBROWSER)) {
            tvQqBrowser.setVisibility(View.VISIBLE);
        } else {
            tvQqBrowser.setVisibility(View.GONE);
        }
        // Whatever the earlier state, this leaves fragments as a new empty list.
        if (fragments != null) fragments.clear();
        fragments = null;
        if (fragments == null) {
            fragments = new ArrayList<>();
        }
        // Order must match listTitles and listTitleViews below. Example: extra apps {"wps"} gives
        // pages All, Wechat, Qq, Wps, with tvTabWps at index 3 in the view list.
        fragments.add(new ComUseAllFragment());
        fragments.add(new ComUseWechatFragment());
        fragments.add(new ComUseQqFragment());
        if (isHasApp(DING)) {
            fragments.add(new ComUseDingFragment());
        }
        if (isHasApp(FEISHU)) {
            fragments.add(new ComUseFeishuFragment());
        }
        if (isHasApp(WPS)) {
            fragments.add(new ComUseWpsFragment());
        }
        if (isHasApp(QQBROWSER)) {
            fragments.add(new ComUseQqbrowserFragment());
        }
        List<String> listTitles = new ArrayList<>();
        listTitles.add("所有");
        listTitles.add("微信");
        listTitles.add("QQ");
        List<TextView> listTitleViews = new ArrayList<>();
        listTitleViews.add(tvTabAll);
        listTitleViews.add(tvTabWechat);
        listTitleViews.add(tvTabQq);
        if (isHasApp(DING)) {
            listTitles.add("钉钉");
            listTitleViews.add(tvTabDing);
        }
        if (isHasApp(FEISHU)) {
            listTitles.add("飞书");
            listTitleViews.add(tvTabFeishu);
        }
        if (isHasApp(WPS)) {
            listTitles.add("WPS");
            listTitleViews.add(tvTabWps);
        }
        if (isHasApp(QQBROWSER)) {
            listTitles.add("QQ浏览器");
            listTitleViews.add(tvQqBrowser);
        }
        // Pages are created through the child fragment manager, since they live inside this
        // fragment.
        adapterVpComUse = new AdapterVpComUse(getChildFragmentManager(), fragments, listTitles);
        vpComUse.setAdapter(adapterVpComUse);
        vpComUse.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                //页面切换了
                if (listTitles != null && i < listTitles.size()) {
                    Log.e(TAG, listTitles.get(i) + "--------");
                    if (getActivity() != null) CommonUtils.hideInput(getActivity());
                    if (listTitleViews != null && listTitleViews.size() > 0) {
                        //选中的标签变色判断
                        for (int j = 0; j < listTitleViews.size(); j++) {
                            TextView textView = listTitleViews.get(j);
                            if (j == i) {
                                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_blue01));
                            } else {
                                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black01));
                            }
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        //预加载
        vpComUse.setOffscreenPageLimit(fragments.size() + 1);
        // Fixed indexes 0 to 2 are valid because the first three pages are always added.
        tvTabAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vpComUse.setCurrentItem(0, true);
            }
        });
        tvTabWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vpComUse.setCurrentItem(1, true);
            }
        });
        tvTabQq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vpComUse.setCurrentItem(2, true);
            }
        });
        // Optional tabs look up their index, because it shifts with which other optional pages
        // exist.
        tvTabDing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vpComUse.setCurrentItem(getPosiByView(listTitleViews, tvTabDing), true);
            }
        });
        tvTabFeishu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vpComUse.setCurrentItem(getPosiByView(listTitleViews, tvTabFeishu), true);
            }
        });
        tvTabWps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vpComUse.setCurrentItem(getPosiByView(listTitleViews, tvTabWps), true);
            }
        });
        tvQqBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vpComUse.setCurrentItem(getPosiByView(listTitleViews, tvQqBrowser), true);
            }
        });
    }

    /**
     * 判断是否需要配置某些应用
     */
    private boolean isHasApp(String param) {
        // Returns true when any non-empty entry equals param; the comparison is case-sensitive.
        // Example: entries {"", "wps"} with param "wps" skip index 0 and match at index 1. A null
        // or empty array gives false.
        boolean isHasApp = false;
        //不为空才能判断
        if (paramEntity != null && paramEntity.getExtraApps() != null && paramEntity.getExtraApps().length > 0) {
            for (int i = 0; i < paramEntity.getExtraApps().length; i++) {
                if (StringUtils.isEmpty(paramEntity.getExtraApps()[i])) continue;
                if (paramEntity.getExtraApps()[i].equals(param)) {
                    isHasApp = true;
                    break;
                } else {
                    isHasApp = false;
                }
            }
        }
        return isHasApp;
    }

    /**
     * 根据View找位置
     */
    private int getPosiByView(List<TextView> tabViews, TextView view) {
        // Matches by view id rather than by object and returns the first hit. When the view is
        // missing or the inputs are null or empty it returns 0, which selects the first page.
        int position = 0;
        if (tabViews == null || tabViews.size() <= 0 || view == null) {
            return 0;
        }
        for (int i = 0; i < tabViews.size(); i++) {
            if (tabViews.get(i).getId() == view.getId()) {
                position = i;
                break;
            }
        }
        return position;
    }

}
