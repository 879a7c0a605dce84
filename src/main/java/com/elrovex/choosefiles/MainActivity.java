/*
 * Runs a file picker screen with two fragment pages, common-use and inner sdcard, in a ViewPager
 * kept in step with a spinner. The selected paths live in a public static list, which a local
 * broadcast receiver replaces whenever the pages report a change. The screen shows the total size
 * and count of that list on the send button, and the send button returns the list to the caller as
 * the "respond" extra. Storage permissions are requested through EasyPermissions, and all-files
 * access through the settings screen on Android 11 and up. After a grant, or on return from
 * settings, updateAll clears the selection and rebuilds the receiver and pages.
 */
package com.elrovex.choosefiles;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.elrovex.choosefiles.base.BaseActivity;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import com.elrovex.choosefiles.model.ParamEntity;
import com.elrovex.choosefiles.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the EasyPermissions callbacks so that permission results forwarded in
 * onRequestPermissionsResult arrive at onPermissionsGranted or onPermissionsDenied.
 */
public class MainActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Options from the "extra_options" extra; may be null, and every use checks for that, falling
     * back to the default button text and a limit of 30.
     */
    private ParamEntity mParamEntity;
    private ViewPager vpMain;
    private Spinner spFileFrom;
    private List<Fragment> listMainFragments;
    private FileSelectedBroadcastReceiver fileSelectedBroadcastReceiver;
    /**
     * Shared by reference: the receiver swaps in the list it is given, and the send button casts
     * it to ArrayList, so any list stored here must be an ArrayList.
     */
    public static List<String> listSelectedFiles = new ArrayList<>();
    private TextView tvCurSelecteds;
    private Button btnSend;
    private LinearLayout llSpanChoose;
    private View viewSelectedAll;
    private ImageView ivBack;
    /**
     * Request code for the all-files-access settings screen, matched again in onActivityResult.
     */
    private final int REQUEST_PERMISSION11 = 50025;
    /**
     * Request code passed to EasyPermissions and reported back in the permission callbacks.
     */
    private static final int RC_STORAGE_PERM = 123;
    /**
     * hasPermissions is true only when both of these are held.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On Android 11 and up the result code is not trusted, so access is checked again before
        // reloading.
        if (requestCode == REQUEST_PERMISSION11) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {//如果有权限
                    try {
                        updateAll();
                    } catch (Exception e) {

                    }
                }
            }
        } else if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            // Back from the app settings screen; this branch reloads without checking any
            // permission.
            updateAll();
        }
    }

    /**
     * 获取布局文件
     */
    @Override
    public int initView(Bundle savedInstanceState) {
        return R.layout.activity_main_file_choosefile;
    }


    /**
     * 初始化数据
     */
    @Override
    public void initData(Bundle savedInstanceState) {
        // Null when the caller passes no options.
        mParamEntity = getIntent().getParcelableExtra("extra_options");
        // Cleared in place because the static list can still hold paths from an earlier launch of
        // this screen.
        if (listSelectedFiles != null) {
            listSelectedFiles.clear();
        } else {
            listSelectedFiles = new ArrayList<>();
        }

        llSpanChoose = findViewById(R.id.ll_span_choose);
        ivBack = findViewById(R.id.toolbar_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tvCurSelecteds = findViewById(R.id.tv_cur_selecteds);
        btnSend = findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty list the tap does nothing; updataSelectedView also keeps the
                // button disabled then.
                if (listSelectedFiles != null && listSelectedFiles.size() > 0) {
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("respond", (ArrayList<String>) listSelectedFiles);
                    // The result code is ChooseFilesModule.REQUEST_CODE, not RESULT_OK, so the
                    // receiving side must compare against that value.
                    setResult(ChooseFilesModule.REQUEST_CODE, intent);
                    finish();
                }
            }
        });
        // With no options the multi-select bar is shown; with options it is shown only when
        // isMutilyMode is true.
        if (getIntent().getParcelableExtra("extra_options") == null) {
            llSpanChoose.setVisibility(View.VISIBLE);
        } else {
            if (!((ParamEntity) getIntent().getParcelableExtra("extra_options")).isMutilyMode()) {
                llSpanChoose.setVisibility(View.GONE);
            } else {
                llSpanChoose.setVisibility(View.VISIBLE);
            }
        }
        // The label is filled first from the just-cleared list, so it starts at size zero and
        // count zero.
        updataSelectedView();
        initReceiver();
        initViewPage();

        //权限
        if (!EasyPermissions.hasPermissions(this, PERMISSIONS)) {
            Log.e(TAG, "无读取内部存储权限");
            EasyPermissions.requestPermissions(this, getString(R.string.permission_storage), RC_STORAGE_PERM, PERMISSIONS);
        } else {
            Log.e(TAG, "有读取内部存储权限");
        }

        // Runs whatever the legacy permission state is, so on Android 11 and up the permission
        // dialog and the settings screen can both be started.
        checkAndroid11Permission();
    }

    /**
     * Called after permission changes; initReceiver does nothing when the receiver already exists,
     * so repeated calls keep a single registration.
     */
    private void updateAll() {
        if (listSelectedFiles != null) {
            listSelectedFiles.clear();
        } else {
            listSelectedFiles = new ArrayList<String>();
        }
        updataSelectedView();
        initReceiver();
        initViewPage();
    }

    /**
     * 从次请求 sdcard / android 目录权限
     */
    private void checkAndroid11Permission() {
        // Below Android 11, or when access is already granted, nothing is started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            try {
                //先用直接跳转到本应用管理所有文件的界面
                Intent intent = new Intent(
                        "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                        Uri.parse("package:" + getPackageName()));
                // The result comes back in onActivityResult under the same code.
                startActivityForResult(intent, REQUEST_PERMISSION11);
            } catch (Exception e) {
                //直接跳转到目标界面失败就来这里，跳转到管理所有文件的界面
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                // Falls back to the general all-files-access list, where the user has to find this
                // app.
                startActivityForResult(intent, REQUEST_PERMISSION11);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in initReceiver.
        if (fileSelectedBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(fileSelectedBroadcastReceiver);
            fileSelectedBroadcastReceiver = null;
        }
        // Emptied so the static list does not carry paths into the next launch.
        if (listSelectedFiles != null) listSelectedFiles.clear();
        super.onDestroy();
    }

    /**
     * 注册广播
     */
    private void initReceiver() {
        // The null check keeps the receiver registered at most once per activity, even though
        // updateAll calls this again.
        if (fileSelectedBroadcastReceiver == null) {
            fileSelectedBroadcastReceiver = new FileSelectedBroadcastReceiver();
            fileSelectedBroadcastReceiver.setOnDataChangedListener(new FileSelectedBroadcastReceiver.OnDataChangedListener() {
                @Override
                public void onDataChanged(List<String> arrayList) {
                    // A null payload keeps the current list but still refreshes the label and
                    // button.
                    if (arrayList != null) listSelectedFiles = arrayList;
                    updataSelectedView();
                }
            });
            IntentFilter intentFilter = new IntentFilter();
            // Only local broadcasts with this exact action reach the receiver, so senders must use
            // the same string.
            intentFilter.addAction("receiver_action_data_callback");
            LocalBroadcastManager.getInstance(this).registerReceiver(fileSelectedBroadcastReceiver, intentFilter);
        }
    }

    /**
     * 更新已选文件大小
     */
    private void updataSelectedView() {
        // Sums the byte sizes of paths that exist, while the count on the button includes every
        // path. For example, files of 1,000 and 2,500 bytes plus one deleted path give 3,500 bytes
        // and a count of 3 against the limit.
        if (listSelectedFiles != null) {
            long cur_selecteds_size = 0;
            for (int i = 0; i < listSelectedFiles.size(); i++) {
                File file = new File(listSelectedFiles.get(i));
                if (file.exists()) {
                    // A file that cannot be opened is logged and adds nothing to the total.
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(file);
                        // The channel's size is the file's whole length, also past 2 GB.
                        cur_selecteds_size += fis.getChannel().size();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            tvCurSelecteds.setText(FileUtils.getReadableFileSize01(cur_selecteds_size));

            // Both branches build the same label; they differ only in whether the button is
            // enabled.
            if (listSelectedFiles.size() > 0) {
                btnSend.setEnabled(true);
                String send_str = "发送（";
                if (mParamEntity != null && !TextUtils.isEmpty(mParamEntity.getBtnText())) {
                    send_str = mParamEntity.getBtnText() + "（";
                }
                // The limit defaults to 30 when options are absent or getMaxNum is zero or less;
                // here it is only shown in the label.
                int maxNum = 30;
                if (mParamEntity != null && mParamEntity.getMaxNum() > 0) {
                    maxNum = mParamEntity.getMaxNum();
                }
                btnSend.setText(send_str + (listSelectedFiles.size()) + "/" + maxNum + "）");
            } else {
                String send_str = "发送（";
                if (mParamEntity != null && !TextUtils.isEmpty(mParamEntity.getBtnText())) {
                    send_str = mParamEntity.getBtnText() + "（";
                }
                int maxNum = 30;
                if (mParamEntity != null && mParamEntity.getMaxNum() > 0) {
                    maxNum = mParamEntity.getMaxNum();
                }
                btnSend.setText(send_str + (listSelectedFiles.size()) + "/" + maxNum + "）" );
                btnSend.setEnabled(false);
            }
        }
    }

    /**
     * 初始化视图容器
     */
    private void initViewPage() {
        vpMain = findViewById(R.id.vp_main);
        spFileFrom = findViewById(R.id.sp_file_from);
        viewSelectedAll = findViewById(R.id.ib_selected_all);
        // Each call builds fresh fragment instances and a new adapter, so the pages reload from
        // scratch.
        if (listMainFragments != null) listMainFragments.clear();
        listMainFragments = null;
        if (listMainFragments == null)
            listMainFragments = new ArrayList<Fragment>();
        listMainFragments.add(CommonUseFragment.newInstance());
        listMainFragments.add(InnerSdcardFragment.newInstance());

        AdapterVpMain adapterVpMain = new AdapterVpMain(getSupportFragmentManager(), listMainFragments);
        vpMain.setAdapter(adapterVpMain);
        // The listener of an earlier call is removed first, so each call leaves one page listener.
        vpMain.clearOnPageChangeListeners();
        vpMain.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Only pages 0 and 1 move the spinner; the positions match one to one.
                if (i == 0) {
                    spFileFrom.setSelection(0);
                } else if (i == 1) {
                    spFileFrom.setSelection(1);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        spFileFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The spinner position is used directly as the page index, so the spinner entries
                // must be in page order.
                vpMain.setCurrentItem(position, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        viewSelectedAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tag "0" means not all selected; the view must already carry a non-null tag,
                // either from the layout or from setSelectedAllStatus.
                if (viewSelectedAll.getTag().equals("0")) {
                    //当前未选
                    setSelectedAllStatus(1);
                } else {
                    setSelectedAllStatus(0);
                }
            }
        });
    }

    /**
     * 设置全选状态
     */
    public void setSelectedAllStatus(int flag) {
        // Only flag 0 clears the state; any other value sets it. The shown code changes just the
        // tag and the icon.
        if (flag == 0) {
            //未全选
            viewSelectedAll.setTag("0");
            viewSelectedAll.setBackground(getResources().getDrawable(R.mipmap.icon_selected_none));
        } else {
            //全选
            viewSelectedAll.setTag("1");
            viewSelectedAll.setBackground(getResources().getDrawable(R.mipmap.icon_selected_all));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions reads the results and calls onPermissionsGranted or onPermissionsDenied
        // on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Log.d(TAG, "onPermissionsGranted:" + requestCode
                + ":"
                + perms.size());
        //读取内部存储空间权限授权成功后，更新UI
        updateAll();

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode
                + ":"
                + perms.size());
        // The settings dialog returns with DEFAULT_SETTINGS_REQ_CODE, which onActivityResult
        // handles by calling updateAll.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {//如果多个权限里面有永久拒绝的权限
            new AppSettingsDialog.Builder(this).build().show();//弹出设置权限的dialog
        }
    }
}
