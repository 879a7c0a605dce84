/*
 * Lists the files found under the DingTalk folder of external storage so the user can pick one or
 * several of them. initData reads options from the host activity's intent and builds the adapter.
 * It then scans the folder on a background thread and sorts the results newest first on the main
 * thread, keeping a full copy for the search box to filter against. Taps add or remove absolute
 * paths in the static list MainActivity.listSelectedFiles. Multi mode reports each change through
 * CommonUtils.sendSelectedData, while single mode returns the one path as the activity result and
 * finishes.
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
import com.elrovex.choosefiles.widget.EmptyRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 钉钉目录文件列表
 */
public class ComUseDingFragment extends BaseFragment {

    /**
     * Search box; each edit refilters the shown rows from mListFilesAll.
     */
    private EditText etSearch;
    private EmptyRecyclerView mRecylerView;
    private LFileFilter mFilter;
    private PathAdapter mPathAdapter;
    /**
     * Rows currently shown. The sorted scan result replaces it, and after that the search box
     * empties and refills it in place.
     */
    private List<File> mListFiles = new ArrayList<>();
    /**
     * Full sorted scan result, left unchanged by searches so that clearing the query can restore
     * every row.
     */
    private List<File> mListFilesAll = new ArrayList<>();

    private ParamEntity paramEntity;
    private View mEmptyView;
    /**
     * Built when the fragment is constructed: the external storage root plus /DingTalk, the only
     * folder scanned.
     */
    private final String PATH_1 = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/DingTalk";

    /**
     * Takes no arguments; every option is read later from the host activity's intent in initData.
     */
    public static ComUseDingFragment newInstance() {
        ComUseDingFragment fg = new ComUseDingFragment();
        return fg;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the recylerview, empty_view and et_search ids that initView
        // looks up.
        View view = inflater.inflate(R.layout.fragment_com_use_wechat, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds the view fields that initData and initListener later use.
        initView(view);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Selection lives in MainActivity.listSelectedFiles, so the rows are redrawn whenever this
        // page becomes visible. The adapter is null until initData builds it, and stays null if
        // storage is missing.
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
        // Options come from the intent extra extra_options and supply file types, modes, the size
        // threshold and the maximum count used below.
        paramEntity = getActivity().getIntent().getParcelableExtra("extra_options");
        // SD卡是否存在
        if (!checkSDState()) {
            // On failure nothing is set up: no adapter and no listeners, so the page stays empty.
            Toast.makeText(getActivity(), R.string.lfile_NotFoundPath, Toast.LENGTH_SHORT).show();
            return;
        }

        mFilter = new LFileFilter(paramEntity.getFileTypes());

        // 适配器
        mPathAdapter = new PathAdapter(mListFiles, getActivity(), mFilter, paramEntity.isMutilyMode(), paramEntity.isGreater(), 0L, MainActivity.listSelectedFiles);
        // 设置布局管理器
        mRecylerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // 设置适配器
        mPathAdapter.setmIconStyle(paramEntity.getIconStyle());
        mRecylerView.setAdapter(mPathAdapter);
        mRecylerView.setmEmptyView(mEmptyView);

        // The listeners need mPathAdapter, so they are attached only after it exists.
        initListener();
        showDialog();
        // The scan reads the file system, so it runs off the main thread; the dialog shown just
        // before is closed by the last runnable this thread posts.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Filters by the option file types, the greater flag and the size threshold.
                List<File> recentFiles = FileUtils.getRecentFilesByDir(PATH_1, mFilter, paramEntity.isGreater(), paramEntity.getFileSize());
                final List<File> recentFileList = new ArrayList<>();
                recentFileList.addAll(recentFiles);
                // After the page has left, the fragment is detached and has no activity to update.
                final Activity activity = getActivity();
                if (activity == null) return;
                //转到主线程更新UI
                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        if (recentFileList != null && recentFileList.size() > 0) {
                            File[] chatFiles = recentFileList.toArray(new File[0]);

                            // Arrays.parallelSort exists only from API 24, and for 100 files or
                            // fewer the plain sort is used anyway.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && chatFiles.length > 100) { //适配低版本手机
                                Arrays.parallelSort(chatFiles, new Comparator<File>() {
                                    @Override
                                    public int compare(File o1, File o2) {
                                        if (o1 != null && o2 != null) {
                                            // The sign of the difference is returned instead of
                                            // casting the long to int, which could overflow.
                                            // Example: o1 modified at 1000 ms and o2 at 2000 ms
                                            // give diff 1000, so 1 is returned and o1 sorts after
                                            // o2, putting newer files first.
                                            long diff = o2.lastModified() - o1.lastModified();
                                            if (diff > 0)
                                                return 1;
                                            else if (diff == 0)
                                                return 0;
                                            else
                                                return -1;
                                        }
                                        // A null entry is treated as equal to any other file.
                                        return 0;
                                    }

                                    @Override
                                    public boolean equals(Object obj) {
                                        return true;
                                    }
                                });
                            } else {
                                // Same newest-first ordering as the parallel branch.
                                Arrays.sort(chatFiles, new Comparator<File>() {
                                    @Override
                                    public int compare(File o1, File o2) {
                                        if (o1 != null && o2 != null) {
                                            long diff = o2.lastModified() - o1.lastModified();
                                            if (diff > 0)
                                                return 1;
                                            else if (diff == 0)
                                                return 0;
                                            else
                                                return -1;
                                        }
                                        return 0;
                                    }

                                    @Override
                                    public boolean equals(Object obj) {
                                        return true;
                                    }
                                });
                            }
                            // A new list object replaces the field, so the adapter has to receive
                            // it through setmListData below. The full copy for searches is
                            // refilled from it.
                            mListFiles = new ArrayList<>(Arrays.asList(chatFiles));
                            mListFilesAll.clear();
                            mListFilesAll.addAll(mListFiles);
                        }
                        // When the scan found nothing, the adapter gets the list that was held
                        // before the scan.
                        mPathAdapter.setmListData(mListFiles);
                        mPathAdapter.updateAllSelelcted();


                    }
                });

                // Posted after the list update, so on the main thread the dialog closes only once
                // the rows are in place.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        closeDialog();

                    }
                });
            }
        }).start();
    }

    /**
     * 初始化监听
     */
    private void initListener() {

        // position indexes mListFiles, the list currently shown, not the full scan result.
        mPathAdapter.setOnItemClickListener(new PathAdapter.OnItemClickListener() {
            @Override
            public void click(int position) {

                // 传递数据
                if (paramEntity != null && paramEntity.isMutilyMode()) {
                    // 是否包含
                    if (MainActivity.listSelectedFiles.contains(mListFiles.get(position).getAbsolutePath())) {
                        MainActivity.listSelectedFiles.remove(mListFiles.get(position).getAbsolutePath());
                    } else {
                        // A getMaxNum of zero or less means no limit. Example: with a limit of 3
                        // and 3 paths selected, 3 + 1 > 3 rejects the new path.
                        if (paramEntity != null && paramEntity.getMaxNum() > 0 && MainActivity.listSelectedFiles.size() + 1 > paramEntity.getMaxNum()) {
                            Toast.makeText(getActivity(), R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
                            //取消勾选
                            if (mPathAdapter != null) {
                                // Redraws the row so that it shows as not selected again.
                                mPathAdapter.notifyItemChanged(position);
                            }

                            return;
                        }

                        MainActivity.listSelectedFiles.add(mListFiles.get(position).getAbsolutePath());

                    }

                    // 文件个数判断
                    if (paramEntity != null && paramEntity.getMaxNum() > 0 && MainActivity.listSelectedFiles.size() > paramEntity.getMaxNum()) {
                        Toast.makeText(getActivity(), R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // 判断文件大小
                    FileUtils.judgeMaxSize(paramEntity, mListFiles.get(position).getAbsolutePath(), getActivity(),
                            mPathAdapter, position);

                    // Reports the whole current selection after every accepted change.
                    CommonUtils.sendSelectedData(MainActivity.listSelectedFiles, getActivity());
                } else if (paramEntity != null && paramEntity.isChooseMode()) { // 单选
                    // Single choice resets the shared list, so only this path is returned.
                    MainActivity.listSelectedFiles.clear();
                    MainActivity.listSelectedFiles.add(mListFiles.get(position).getAbsolutePath());
                    // 返回数据
                    chooseDone();
                } else {
                    // Neither multi nor choose mode is set, so taps only show a hint.
                    Toast.makeText(getActivity(), R.string.lfile_ChooseTip, Toast.LENGTH_SHORT).show();
                }


            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // An empty query restores every scanned file from mListFilesAll. mListFiles is
                // edited in place, which relies on the adapter still holding this list object.
                if (TextUtils.isEmpty(s.toString())){
                    if (mPathAdapter != null){
                        mListFiles.clear();
                        mListFiles.addAll(mListFilesAll);
                        mPathAdapter.notifyDataSetChanged();
                    }
                }else {
                    List<File> listFilter = new ArrayList<>();

                    if (mListFilesAll !=null && mListFilesAll.size()>0){
                        for (int i=0;i<mListFilesAll.size();i++){
                            // A case-sensitive substring test on the file name only. Example: the
                            // query Rep keeps Report.pdf but drops report.pdf.
                            if (mListFilesAll.get(i).getName().contains(s.toString())){
                                listFilter.add(mListFilesAll.get(i));
                            }
                        }
                    }

                    if (mPathAdapter != null){
                        mListFiles.clear();
                        mListFiles.addAll(listFilter);
                        mPathAdapter.notifyDataSetChanged();
                    }
                }


            }
        });

        mRecylerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change in scroll state hides the soft keyboard if it is open.
                if (CommonUtils.isSHowKeyboard(getActivity(),etSearch)){
                    CommonUtils.hideInput(getActivity());
                }
            }

        });


    }


    /**
     * 返回数据
     */
    private void chooseDone() {
        // 判断文件个数
        if (paramEntity != null && paramEntity.isChooseMode()) {
            // Rejects a selection larger than a positive getMaxNum.
            if (paramEntity != null && paramEntity.getMaxNum() > 0 && MainActivity.listSelectedFiles.size() > paramEntity.getMaxNum()) {
                Toast.makeText(getActivity(), R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // An empty selection leaves the activity open.
        if (MainActivity.listSelectedFiles != null && MainActivity.listSelectedFiles.size() > 0) {
            Intent intent = new Intent();
            // The cast requires MainActivity.listSelectedFiles to be an ArrayList at runtime.
            intent.putStringArrayListExtra("respond", (ArrayList<String>) MainActivity.listSelectedFiles);
            // The receiving side sees ChooseFilesModule.REQUEST_CODE as the result code, not
            // RESULT_OK.
            getActivity().setResult(ChooseFilesModule.REQUEST_CODE, intent);
            getActivity().finish();
        }
    }

    private void initView(View view) {
        mRecylerView = view.findViewById(R.id.recylerview);
        mEmptyView = view.findViewById(R.id.empty_view);
        etSearch = view.findViewById(R.id.et_search);
    }

    /**
     * 判断SD卡状态
     */
    private boolean checkSDState() {
        // Only a fully mounted volume passes; MEDIA_MOUNTED_READ_ONLY and every other state return
        // false.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

}
