/*
 * Shows a searchable list of files found in four fixed directories under external storage, newest
 * first, and lets the user pick from it. initData reads the options Parcelable from the host
 * activity's intent and builds the filter and adapter. It then scans the directories on a
 * background thread and hands the sorted merge back on the UI thread. Search rebuilds mListFiles
 * in place from the full copy in mListFilesAll. Taps add or remove absolute paths in the static
 * MainActivity.listSelectedFiles, which the adapter also receives; in choose mode a tap returns
 * the selection to the calling activity and finishes it. initData relies on mRecylerView,
 * mEmptyView and etSearch already bound by onViewCreated.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class ComUseWpsFragment extends BaseFragment {

    private EmptyRecyclerView mRecylerView;
    private View mEmptyView;
    private PathAdapter mPathAdapter;//适配器
    /**
     * Rows currently shown. Search refills this list in place, while a scan replaces it with a new
     * list that is then passed to the adapter again.
     */
    private List<File> mListFiles = new ArrayList<>();//数据
    /**
     * Full sorted scan result, used as the source for every search; it is only refilled when a
     * scan finds at least one file.
     */
    private List<File> mListFilesAll = new ArrayList<>();//数据
    private EditText etSearch;
    private LFileFilter mFilter;
    /**
     * Options read from the host activity's intent under "extra_options"; every later step reads
     * them.
     */
    private ParamEntity paramEntity;//配置属性
    //路径
    private final String PATH_1 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tencent/MicroMsg/Download";
    private final String PATH_2 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.tencent.mm/MicroMsg/Download";
    private final String PATH_3 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/WeiXin";
    private final String PATH_4 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/WeiXin";

    public static ComUseWpsFragment newInstance() {
        ComUseWpsFragment fragment = new ComUseWpsFragment();
        return fragment;
    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_com_use_wechat, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    /**
     * 是否可见
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Rows are redrawn when the page becomes visible because the adapter reads selection state
        // from the static MainActivity.listSelectedFiles, which this page does not own.
        // mPathAdapter is still null before initData has run, or when no storage was mounted.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            try {
                //可视状态下刷新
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
        // Must run first, since the filter, adapter, scan and click handling all read paramEntity.
        paramEntity = getActivity().getIntent().getParcelableExtra("extra_options");

        //先检查是否有SD卡
        if (!checkSDState()) {
            Toast.makeText(getActivity(), R.string.lfile_NotFoundPath, Toast.LENGTH_SHORT).show();
            return;
        }

        //初始化数据
        mFilter = new LFileFilter(paramEntity.getFileTypes());//文件过滤器，用于限定只显示指定类型的文件
        // The adapter gets the same mListFiles object that search later edits in place, plus the
        // shared selection list.
        mPathAdapter = new PathAdapter(mListFiles, getActivity(), mFilter, paramEntity.isMutilyMode(), paramEntity.isGreater(), 0, MainActivity.listSelectedFiles);
        mRecylerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        mPathAdapter.setmIconStyle(paramEntity.getIconStyle());
        mRecylerView.setAdapter(mPathAdapter);
        mRecylerView.setmEmptyView(mEmptyView);
        // initListener needs mPathAdapter, mRecylerView and etSearch, so it can only run after the
        // adapter is built.
        initListener();
        // The dialog stays up until the second runOnUiThread task below closes it.
        showDialog();
        //读取大量数据需要放在子线程中处理
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each directory is scanned with the same filter, size comparison flag and size
                // limit from the options.
                List<File> list_4 = FileUtils.getRecentFilesByDir(PATH_4, mFilter, paramEntity.isGreater(), paramEntity.getFileSize());
                List<File> list_3 = FileUtils.getRecentFilesByDir(PATH_3, mFilter, paramEntity.isGreater(), paramEntity.getFileSize());
                List<File> list_2 = FileUtils.getRecentFilesByDir(PATH_2, mFilter, paramEntity.isGreater(), paramEntity.getFileSize());
                List<File> list_1 = FileUtils.getRecentFilesByDir(PATH_1, mFilter, paramEntity.isGreater(), paramEntity.getFileSize());
                // The merge order PATH_1 to PATH_4 decides the order of files with equal
                // modification times, because both sorts below are stable.
                List<File> list_A = new ArrayList<>();
                list_A.addAll(list_1);
                list_A.addAll(list_2);
                list_A.addAll(list_3);
                list_A.addAll(list_4);
                // After the page has left, the fragment is detached and has no activity to update.
                final Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When nothing was found, mListFiles and mListFilesAll keep their old
                        // contents and only the adapter calls at the end run.
                        if (list_A != null && list_A.size() > 0) {
                            File[] array = list_A.toArray(new File[0]);
                            //根据文件修改日期进行排序（新的在前）
                            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && (array.length > 100)) {
                                Arrays.parallelSort(array, new Comparator<File>() {
                                    public int compare(File f1, File f2) {
                                        if (f1 == null || f2 == null) {
                                            return 0;
                                        }
                                        // Example: f1 changed at 1000 ms and f2 at 3000 ms gives
                                        // diff 2000 > 0, so 1 is returned and f1 sorts after the
                                        // newer f2. Returning the sign instead of casting the long
                                        // diff to int avoids overflow on large gaps.
                                        long diff = f2.lastModified() - f1.lastModified();
                                        if (diff > 0)
                                            return 1;
                                        else if (diff == 0)
                                            return 0;
                                        else
                                            return -1;
                                    }

                                    public boolean equals(Object obj) {
                                        return true;
                                    }
                                });
                            } else {
                                Arrays.sort(array, new Comparator<File>() {
                                    public int compare(File f1, File f2) {
                                        if (f1 == null || f2 == null) {
                                            return 0;
                                        }
                                        long diff = f2.lastModified() - f1.lastModified();
                                        if (diff > 0)
                                            return 1;
                                        else if (diff == 0)
                                            return 0;
                                        else
                                            return -1;
                                    }

                                    public boolean equals(Object obj) {
                                        return true;
                                    }
                                });
                            }

                            // A new list replaces mListFiles, so the adapter has to be handed it
                            // again below. mListFilesAll is refilled from it as the search source.
                            mListFiles = new ArrayList<File>(Arrays.asList(array));
                            mListFilesAll.clear();
                            mListFilesAll.addAll(mListFiles);
                        }
                        mPathAdapter.setmListData(mListFiles);
                        mPathAdapter.updateAllSelelcted();
                    }
                });
                //获取数据完成后 关闭加载框
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeDialog();
                    }
                });
            }
        }).start();

    }

    private void initListener() {
        mPathAdapter.setOnItemClickListener(new PathAdapter.OnItemClickListener() {
            @Override
            public void click(int posi) {
                // posi indexes mListFiles, which holds only the matching rows during a search, so
                // it points at the row that was tapped.
                if (paramEntity != null && paramEntity.isMutilyMode()) {
                    // Selection is kept as absolute paths. A tap on a path already selected
                    // removes it; otherwise the path is added.
                    if (MainActivity.listSelectedFiles.contains(mListFiles.get(posi).getAbsolutePath())) {
                        MainActivity.listSelectedFiles.remove(mListFiles.get(posi).getAbsolutePath());
                    } else {
                        //判断最大选择数量
                        if (paramEntity != null && paramEntity.getMaxNum() > 0 && MainActivity.listSelectedFiles.size() + 1 > paramEntity.getMaxNum()) {
                            Toast.makeText(getActivity(), R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
                            if (mPathAdapter != null) {
                                mPathAdapter.notifyItemChanged(posi);
                            }

                            return;
                        }
                        MainActivity.listSelectedFiles.add(mListFiles.get(posi).getAbsolutePath());
                    }
                    // Catches a list that was already above the limit before this tap, including
                    // removals that still leave it too long.
                    if (paramEntity != null && paramEntity.getMaxNum() > 0 && MainActivity.listSelectedFiles.size() > paramEntity.getMaxNum()) {
                        Toast.makeText(getActivity(), R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //判断大小是否超出
                    FileUtils.judgeMaxSize(paramEntity, mListFiles.get(posi).getAbsolutePath(), getActivity(), mPathAdapter, posi);
                    CommonUtils.sendSelectedData(MainActivity.listSelectedFiles, getActivity());
                } else if (paramEntity != null && paramEntity.isChooseMode()) {
                    // In choose mode a tap replaces any earlier selection with this one path and
                    // returns at once.
                    MainActivity.listSelectedFiles.clear();
                    MainActivity.listSelectedFiles.add(mListFiles.get(posi).getAbsolutePath());
                    chooseDone();
                } else {
                    // With neither mode set, taps only show a hint.
                    Toast.makeText(getActivity(), R.string.lfile_ChooseTip, Toast.LENGTH_SHORT).show();
                }
            }
        });
        //搜索框
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //获取了搜索内容
                if (TextUtils.isEmpty(editable.toString())) {
                    if (mPathAdapter != null) {
                        //展示所有
                        mListFiles.clear();
                        mListFiles.addAll(mListFilesAll);
                        mPathAdapter.notifyDataSetChanged();
                    }
                } else {
                    List<File> list = new ArrayList<>();
                    if (mListFilesAll != null && mListFilesAll.size() > 0) {
                        for (int i = 0; i < mListFilesAll.size(); i++) {
                            // The match is a case-sensitive substring of the file name only. It
                            // runs over the whole list, so a shorter term widens the result again.
                            if (mListFilesAll.get(i).getName().contains(editable.toString())) {
                                list.add(mListFilesAll.get(i));
                            }
                        }
                    }
                    if (mPathAdapter != null) {
                        //展示搜索到的数据
                        mListFiles.clear();
                        mListFiles.addAll(list);
                        mPathAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        //列表滑动隐藏输入法
        mRecylerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Fires on every scroll state change, and hides the keyboard only while it is showing
            // for etSearch.
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (CommonUtils.isSHowKeyboard(getActivity(), etSearch)) {
                    CommonUtils.hideInput(getActivity());
                }
            }
        });
    }

    //选择完成
    private void chooseDone() {
        // After a choose-mode tap the list holds exactly one path, so this check passes for any
        // positive maximum.
        if (paramEntity != null && paramEntity.isChooseMode()) {
            //判断最大选择数量
            if (paramEntity != null && paramEntity.getMaxNum() > 0 && MainActivity.listSelectedFiles.size() > paramEntity.getMaxNum()) {
                Toast.makeText(getActivity(), R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Returns the paths under "respond" and finishes the host activity; an empty selection
        // leaves the page open. The cast requires listSelectedFiles to be an ArrayList at runtime,
        // or it throws ClassCastException. ChooseFilesModule.REQUEST_CODE is passed as the result
        // code.
        if (MainActivity.listSelectedFiles != null && MainActivity.listSelectedFiles.size() > 0) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("respond", (ArrayList<String>) MainActivity.listSelectedFiles);
            getActivity().setResult(ChooseFilesModule.REQUEST_CODE, intent);
            getActivity().finish();
        }
    }

    /**
     * Binds the views from the inflated layout; initData and initListener use all three.
     */
    private void initView(View view) {
        mRecylerView = view.findViewById(R.id.recylerview);
        mEmptyView = view.findViewById(R.id.empty_view);
        etSearch = view.findViewById(R.id.et_search);
    }

    /**
     * True only for MEDIA_MOUNTED. States such as read-only or removed all count as no storage.
     */
    private boolean checkSDState() {
        boolean exists = false;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            exists = true;
        } else {
            exists = false;
        }
        return exists;
    }

}
