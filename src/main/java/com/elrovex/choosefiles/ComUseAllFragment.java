/*
 * Gathers files from a fixed set of folders under external storage and shows them newest first in
 * a list that can be searched and selected. initData builds the filter and adapter on the main
 * thread and scans every folder on a worker thread. It then posts the merged and sorted result
 * back to the UI thread. mListFilesAll keeps the full scan result while mListFiles holds the rows
 * on screen, so the search box can always rebuild the view from the full set. Selections are kept
 * as absolute paths in the static MainActivity.listSelectedFiles, which the adapter also receives.
 */
package com.elrovex.choosefiles;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrovex.choosefiles.adapter.PathAdapter;
import com.elrovex.choosefiles.base.BaseFragment;
import com.elrovex.choosefiles.filter.LFileFilter;
import com.elrovex.choosefiles.model.ParamEntity;
import com.elrovex.choosefiles.utils.CommonUtils;
import com.elrovex.choosefiles.utils.FileUtils;
import com.elrovex.choosefiles.utils.StringUtils;
import com.elrovex.choosefiles.widget.EmptyRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ComUseAllFragment extends BaseFragment {
    private PathAdapter mPathAdapter;
    private EmptyRecyclerView mRecylerView;
    private View mEmptyView;
    private EditText etSearch;
    private LFileFilter mFilter;

    /**
     * Rows currently on screen: replaced by a new list after the scan, then refilled in place by
     * the search watcher.
     */
    private List<File> mListFiles = new ArrayList<>();
    /**
     * Full sorted scan result; the search watcher filters from this copy, so clearing the query
     * brings back every file.
     */
    private List<File> mListFilesAll = new ArrayList<>();
    private ParamEntity mParamEntity;

    /**
     * Each path is resolved once, when the fragment object is created; initData decides the order
     * in which they are scanned and merged.
     */
    private final String PATH_W1 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tencent/MicroMsg/Download";
    private final String PATH_W2 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.tencent.mm/MicroMsg/Download";
    private final String PATH_W3 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/WeiXin";
    private final String PATH_W4 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/WeiXin";
    private final String PATH_Q1 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tencent/QQfile_recv";
    private final String PATH_Q2 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv";
    private final String PATH_Q3 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/QQ";
    private final String PATH_Q4 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Tencent/QQ_Images";
    private final String PATH_T1 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tencent/TIMfile_recv";
    private final String PATH_T2 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.tencent.tim/Tencent/TIMfile_recv";
    private final String PATH_T3 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Tim";
    private final String PATH_D1 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DingTalk";
    /**
     * Scanned only when the options ask for album files (isNeedAlbum).
     */
    private final String PATH_ALBUM = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera";

    public static ComUseAllFragment newInstance() {
        ComUseAllFragment fragment = new ComUseAllFragment();
        return fragment;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_com_use_all, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    /**
     * Re-binds every row when the page becomes visible, because MainActivity.listSelectedFiles is
     * static and can change while this page is hidden; mPathAdapter stays null until initData has
     * built it.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            try {
                if (mPathAdapter != null) {
                    mPathAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Options come from the hosting activity's intent under "extra_options"; the steps below
        // read them without a null check, so the starting intent must carry them.
        mParamEntity = getActivity().getIntent().getParcelableExtra("extra_options");

        //先判断是否挂载
        if (!checkSDState()) {
            // Returning here leaves mPathAdapter null, so no listeners are attached and no scan
            // starts.
            Toast.makeText(getActivity(), R.string.lfile_NotFoundPath, Toast.LENGTH_SHORT).show();
            return;
        }

        // One filter built from the requested file types is shared by the adapter and by every
        // directory scan below.
        mFilter = new LFileFilter(mParamEntity.getFileTypes());

        //设置适配器
        mPathAdapter = new PathAdapter(mListFiles, getActivity(), mFilter, mParamEntity.isMutilyMode(),
                mParamEntity.isGreater(), 0, MainActivity.listSelectedFiles);
        mRecylerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mPathAdapter.setmIconStyle(mParamEntity.getIconStyle());
        mRecylerView.setAdapter(mPathAdapter);
        // The empty view is shown while the list has no rows, including while the scan is still
        // running.
        mRecylerView.setmEmptyView(mEmptyView);

        // initListener dereferences mPathAdapter and etSearch, so it must run after the adapter is
        // created.
        initListener();

        // The dialog opened here is closed by the last runnable the worker thread posts.
        showDialog();

        // Directory scans run off the main thread; every folder uses the same filter and the same
        // size rule (isGreater with getFileSize).
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<File> list_w4 = FileUtils.getRecentFilesByDir(PATH_W4, mFilter,
                        mParamEntity.isGreater(), mParamEntity.getFileSize());
                List<File> list_w3 = FileUtils.getRecentFilesByDir(PATH_W3, mFilter,
                        mParamEntity.isGreater(), mParamEntity.getFileSize());
                List<File> list_w2 = FileUtils.getRecentFilesByDir(PATH_W2, mFilter,
                        mParamEntity.isGreater(), mParamEntity.getFileSize());
                List<File> list_w1 = FileUtils.getRecentFilesByDir(PATH_W1, mFilter,
                        mParamEntity.isGreater(), mParamEntity.getFileSize());

                List<File> list_q4 = FileUtils.getRecentFilesByDir(PATH_Q4, mFilter,
                        mParamEntity.isGreater(), mParamEntity.getFileSize());
                List<File> list_q3 = FileUtils.getRecentFilesByDir(PATH_Q3, mFilter,
                        mParamEntity.isGreater(), mParamEntity.getFileSize());
                List<File> list_q2 = FileUtils.getRecentFilesByDir(PATH_Q2, mFilter,
                        mParamEntity.isGreater(), mParamEntity.getFileSize());
                List<File> list_q1 = FileUtils.getRecentFilesByDir(PATH_Q1, mFilter,
                        mParamEntity.isGreater(), mParamEntity.getFileSize());

                List<File> list_t3 = FileUtils.getRecentFilesByDir(PATH_T3, mFilter,
                        mParamEntity.isGreater(), mParamEntity.getFileSize());
                List<File> list_t2 = FileUtils.getRecentFilesByDir(PATH_T2, mFilter,
                        mParamEntity.isGreater(), mParamEntity.getFileSize());
                List<File> list_t1 = FileUtils.getRecentFilesByDir(PATH_T1, mFilter,
                        mParamEntity.isGreater(), mParamEntity.getFileSize());

                // Starts empty so nothing is added for this folder unless its app title is listed
                // in getExtraApps.
                List<File> list_d1 = new ArrayList<>();
                if (isHasApp("dingtalk")) {
                    list_d1 = FileUtils.getRecentFilesByDir(PATH_D1, mFilter,
                            mParamEntity.isGreater(), mParamEntity.getFileSize());
                }

                // The merge does not remove duplicates, so a file returned by two scans is listed
                // twice. Both sorts below are stable, so files with equal modification times keep
                // this merge order.
                final List<File> list_A = new ArrayList<>();
                list_A.addAll(list_w4);
                list_A.addAll(list_w3);
                list_A.addAll(list_w2);
                list_A.addAll(list_w1);

                list_A.addAll(list_q4);
                list_A.addAll(list_q3);
                list_A.addAll(list_q2);
                list_A.addAll(list_q1);

                list_A.addAll(list_t3);
                list_A.addAll(list_t2);
                list_A.addAll(list_t1);

                if (isHasApp("dingtalk")) {
                    list_A.addAll(list_d1);
                }

                if (mParamEntity != null && mParamEntity.isNeedAlbum()) {
                    List<File> list_album = FileUtils.getRecentFilesByDir(PATH_ALBUM, mFilter,
                            mParamEntity.isGreater(), mParamEntity.getFileSize());
                    list_A.addAll(list_album);
                }

                // After the page has left, the fragment is detached and has no activity to update.
                final Activity activity = getActivity();
                if (activity == null) return;
                // Sorting and the list swap run on the UI thread, so the adapter's data only
                // changes there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On an empty result, mListFilesAll keeps its earlier contents and the
                        // adapter is handed the still-empty mListFiles.
                        if (list_A != null && list_A.size() > 0) {
                            File[] fileArr = new File[list_A.size()];
                            fileArr = list_A.toArray(fileArr);

                            // parallelSort needs API 24; it is only used for more than 100 files,
                            // and both branches use the same newest-first comparator.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && fileArr.length > 100) {
                                Arrays.parallelSort(fileArr, new Comparator<File>() {
                                    @Override
                                    public int compare(File file, File t1) {
                                        // A null entry compares as equal to anything, so it stays
                                        // where the stable sort leaves it.
                                        if (file == null || t1 == null) {
                                            return 0;
                                        }
                                        // Returning only the sign avoids narrowing the long
                                        // difference to int. Example: file at 1000 and t1 at 2000
                                        // gives 1000 > 0, returns 1, so the older file sorts after
                                        // the newer one.
                                        long lastModified = t1.lastModified() - file.lastModified();
                                        if (lastModified > 0) {
                                            return 1;
                                        } else if (lastModified == 0) {
                                            return 0;
                                        } else {
                                            return -1;
                                        }
                                    }

                                    @Override
                                    public boolean equals(Object o) {
                                        return true;
                                    }
                                });
                            } else {
                                Arrays.sort(fileArr, new Comparator<File>() {
                                    @Override
                                    public int compare(File file, File t1) {
                                        if (file == null || t1 == null) {
                                            return 0;
                                        }
                                        long lastModified = t1.lastModified() - file.lastModified();
                                        if (lastModified > 0) {
                                            return 1;
                                        } else if (lastModified == 0) {
                                            return 0;
                                        } else {
                                            return -1;
                                        }
                                    }

                                    @Override
                                    public boolean equals(Object o) {
                                        return true;
                                    }
                                });
                            }

                            // A fresh list goes to the adapter through setmListData, and
                            // mListFilesAll gets its own copy, so filtering mListFiles in place
                            // never loses scanned files.
                            mListFiles = new ArrayList<File>(Arrays.asList(fileArr));
                            mListFilesAll.clear();
                            mListFilesAll.addAll(mListFiles);
                        }

                        mPathAdapter.setmListData(mListFiles);
                        mPathAdapter.updateAllSelelcted();
                    }
                });


                // Posted after the result runnable, so it runs after the list is set; it runs
                // whether or not any files were found.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeDialog();
                    }
                });
            }
        }).start();

        // Any change in scroll state hides the soft keyboard if it is open over the search box.
        mRecylerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (CommonUtils.isSHowKeyboard(getActivity(), etSearch)) {
                    CommonUtils.hideInput(getActivity());
                }
            }
        });
    }

    private void initListener() {
        mPathAdapter.setOnItemClickListener(new PathAdapter.OnItemClickListener() {
            @Override
            public void click(int position) {
                // Multi-select mode: a click toggles the row's absolute path in the shared
                // selection list.
                if (mParamEntity != null && mParamEntity.isMutilyMode()) {
                    if (MainActivity.listSelectedFiles.contains(mListFiles.get(position).getAbsolutePath())) {
                        MainActivity.listSelectedFiles.remove(mListFiles.get(position).getAbsolutePath());
                    } else {
                        // A getMaxNum of 0 or less means no limit. Example: with a limit of 3 and
                        // 3 paths selected, 3 + 1 > 3, so the path is not added and the row is
                        // refreshed to clear its check.
                        if (mParamEntity != null && mParamEntity.getMaxNum() > 0 &&
                                (MainActivity.listSelectedFiles.size() + 1 > mParamEntity.getMaxNum())) {
                            Toast.makeText(getActivity(), R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
                            // 刷新该项，撤销其勾选状态
                            if (mPathAdapter != null) {
                                mPathAdapter.notifyItemChanged(position);
                            }
                            return;
                        } else {
                            MainActivity.listSelectedFiles.add(mListFiles.get(position).getAbsolutePath());
                        }
                    }

                    // The check above only guards additions, so this one catches a list that was
                    // already over the limit before this click.
                    if (mParamEntity != null && mParamEntity.getMaxNum() > 0 &&
                            (MainActivity.listSelectedFiles.size() > mParamEntity.getMaxNum())) {
                        Toast.makeText(getActivity(), R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Passes the clicked path and row position to FileUtils.judgeMaxSize, then
                    // CommonUtils.sendSelectedData receives the whole selection list.
                    FileUtils.judgeMaxSize(mParamEntity, mListFiles.get(position).getAbsolutePath(),
                            getActivity(), mPathAdapter, position);
                    CommonUtils.sendSelectedData(MainActivity.listSelectedFiles, getActivity());
                } else if (mParamEntity != null && mParamEntity.isChooseMode()) {
                    MainActivity.listSelectedFiles.clear();
                    MainActivity.listSelectedFiles.add(mListFiles.get(position).getAbsolutePath());
                    chooseDone();
                } else {
                    // Reached when neither mode is set or the options are missing; the click only
                    // shows a tip.
                    Toast.makeText(getActivity(), R.string.lfile_ChooseTip, Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Only afterTextChanged acts, rebuilding mListFiles from mListFilesAll on every edit.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty query restores every scanned file, keeping the order of the sorted
                // scan.
                if (TextUtils.isEmpty(editable.toString())) {
                    if (mPathAdapter != null) {
                        mListFiles.clear();
                        mListFiles.addAll(mListFilesAll);
                        mPathAdapter.notifyDataSetChanged();
                    }
                } else {
                    List<File> mList = new ArrayList<>();
                    if (mListFilesAll != null && mListFilesAll.size() > 0) {
                        for (int i = 0; i < mListFilesAll.size(); i++) {
                            // The match is a case-sensitive substring test on the file name only.
                            // Example: the query "Rep" matches "Report.pdf" but not "report.pdf"
                            // or a matching parent folder.
                            if (mListFilesAll.get(i).getName().contains(editable.toString())) {
                                mList.add(mListFilesAll.get(i));
                            }
                        }
                    }
                    if (mPathAdapter != null) {
                        mListFiles.clear();
                        mListFiles.addAll(mList);
                        mPathAdapter.notifyDataSetChanged();
                    }
                }

            }
        });
    }

    /**
     * Returns the selected paths to the caller under "respond", using
     * ChooseFilesModule.REQUEST_CODE as the result code, then finishes the activity.
     */
    private void chooseDone() {
        if (mParamEntity != null && mParamEntity.isChooseMode()) {
            if (mParamEntity != null && mParamEntity.getMaxNum() > 0 &&
                    (MainActivity.listSelectedFiles.size() > mParamEntity.getMaxNum())) {
                Toast.makeText(getActivity(), R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // With nothing selected it returns quietly and the activity stays open.
        if (MainActivity.listSelectedFiles == null || MainActivity.listSelectedFiles.size() <= 0) {
            return;
        }
        Intent intent = new Intent();
        // The cast requires MainActivity.listSelectedFiles to be an ArrayList at runtime.
        intent.putStringArrayListExtra("respond", (ArrayList<String>) MainActivity.listSelectedFiles);
        getActivity().setResult(ChooseFilesModule.REQUEST_CODE, intent);
        getActivity().finish();
    }

    /**
     * Looks up the list, the empty-state view and the search box; initData and initListener
     * dereference all three.
     */
    private void initView(View view) {
        mRecylerView = view.findViewById(R.id.recylerview);
        mEmptyView = view.findViewById(R.id.empty_view);
        etSearch = view.findViewById(R.id.et_search);
    }

    /**
     * True only for MEDIA_MOUNTED; any other state, including read-only media, counts as
     * unavailable.
     */
    private boolean checkSDState() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when an entry of getExtraApps exactly equals title, with case counted and empty entries
     * skipped. It returns false when the options or the array are null or the array is empty.
     */
    private boolean isHasApp(String title) {
        boolean mFlag = false;

        if (mParamEntity != null && mParamEntity.getExtraApps() != null && mParamEntity.getExtraApps().length > 0) {
            for (int i = 0; i < mParamEntity.getExtraApps().length; i++) {
                if (!StringUtils.isEmpty(mParamEntity.getExtraApps()[i]) && mParamEntity.getExtraApps()[i].equals(title)) {
                    mFlag = true;
                    break;
                }
            }
        }

        return mFlag;
    }
}
