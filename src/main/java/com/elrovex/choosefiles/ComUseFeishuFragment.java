/*
 * Shows recent files from four fixed folders under external storage as a searchable, newest-first
 * list, and records the user's picks in the static MainActivity.listSelectedFiles. initData reads
 * the options from the host activity's intent, scans the folders on a background thread and hands
 * the sorted result to the adapter on the UI thread. The search box filters mListFilesAll into
 * mListFiles, the list the adapter shows. Item clicks either toggle entries in the shared
 * selection or, in single-choice mode, finish the activity with the chosen path.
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

public class ComUseFeishuFragment extends BaseFragment {

    private EmptyRecyclerView mRecylerView;
    private View mEmptyView;
    private EditText etSearch;

    /**
     * The list the adapter displays; search edits it in place, so it must stay the same instance
     * the adapter holds.
     */
    private List<File> mListFiles = new ArrayList<>();
    /**
     * Full scan result kept so the search filter can rebuild mListFiles and an empty query can
     * restore it.
     */
    private List<File> mListFilesAll = new ArrayList<>();

    private PathAdapter mPathAdapter;
    private LFileFilter mFilter;
    private ParamEntity paramEntity;
    /**
     * The four folder paths are built from the external storage root when the fragment is
     * constructed.
     */
    private final String PATH_1 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tencent/MicroMsg/Download";
    private final String PATH_2 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.tencent.mm/MicroMsg/Download";
    private final String PATH_3 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/WeiXin";
    private final String PATH_4 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/WeiXin";

    public static ComUseFeishuFragment newInstance() {
        ComUseFeishuFragment fragment = new ComUseFeishuFragment();
        return fragment;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_com_use_wechat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    /**
     * The selection list is static and shared, so on becoming visible the adapter is redrawn to
     * show its current marks.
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

    /**
     * Uses mRecylerView and the other views, so initView(View) must already have looked them up.
     */
    @Override
    public void initData(Bundle savedInstanceState) {
        //从Intent中拿到我们的参数封装类
        paramEntity = getActivity().getIntent().getParcelableExtra("extra_options");
        // If storage is not mounted this returns before the adapter exists, so no list, click or
        // search listener is set up.
        if (!checkSDState()) {
            Toast.makeText(getActivity(), R.string.lfile_NotFoundPath, Toast.LENGTH_SHORT).show();
            return;
        }
        //初始化一个文件类型过滤器
        mFilter = new LFileFilter(paramEntity.getFileTypes());
        // The adapter gets the shared static selection list, so marks persist across fragments
        // using the same list.
        mPathAdapter = new PathAdapter(mListFiles, getActivity(), mFilter, paramEntity.isMutilyMode(),paramEntity.isGreater(),0L, MainActivity.listSelectedFiles);
        //mRecylerView 初始化
        mRecylerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mPathAdapter.setmIconStyle(paramEntity.getIconStyle());
        mRecylerView.setAdapter(mPathAdapter);
        mRecylerView.setmEmptyView(mEmptyView);
        initListener();
        // The dialog stays up until the closeDialog task queued on the UI thread after the list
        // update runs.
        showDialog();
        // Scanning the four folders touches the disk, so it runs off the UI thread. The list and
        // adapter are only updated inside runOnUiThread, on the activity the fragment still has
        // when the work finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each folder is scanned with the same filter and size settings from paramEntity.
                List<File> filesPath4 = FileUtils.getRecentFilesByDir(PATH_4,mFilter,paramEntity.isGreater(),paramEntity.getFileSize());
                List<File> filesPath3 = FileUtils.getRecentFilesByDir(PATH_3,mFilter,paramEntity.isGreater(),paramEntity.getFileSize());
                List<File> filesPath2 = FileUtils.getRecentFilesByDir(PATH_2,mFilter,paramEntity.isGreater(),paramEntity.getFileSize());
                List<File> filesPath1 = FileUtils.getRecentFilesByDir(PATH_1,mFilter,paramEntity.isGreater(),paramEntity.getFileSize());
                // Folders are added in order 1 to 4. Both sort calls are stable, so files with
                // equal modification times keep this order.
                List<File> allFiles = new ArrayList<>();
                allFiles.addAll(filesPath1);
                allFiles.addAll(filesPath2);
                allFiles.addAll(filesPath3);
                allFiles.addAll(filesPath4);
                // After the page has left, the fragment is detached and has no activity to update.
                final Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With no files found, mListFiles keeps its earlier contents and is still
                        // handed to the adapter below.
                        if(allFiles != null && allFiles.size()>0){
                            File[] fileArray =  allFiles.toArray(new File[0]);
                            // Parallel sorting is used only from API 24 and only for more than 100
                            // files, where splitting the work can pay off.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && fileArray.length > 100) {
                                Arrays.parallelSort(fileArray, new Comparator<File>() {
                                    @Override
                                    public int compare(File file1, File file2) {
                                        if (file1 == null || file2 == null)
                                            return 0;
                                        // Sorts newest first: with file1 modified at 1000 and
                                        // file2 at 2000, diff is 1000, so 1 is returned and file2
                                        // comes first.
                                        long diff = file2.lastModified() - file1.lastModified();
                                        if (diff > 0) {
                                            return 1;
                                        } else if (diff == 0) {
                                            return 0;
                                        } else {
                                            return -1;
                                        }
                                    }

                                    @Override
                                    public boolean equals(Object obj) {
                                        return true;
                                    }
                                });
                            } else {
                                Arrays.sort(fileArray, new Comparator<File>() {
                                    @Override
                                    public int compare(File file1, File file2) {
                                        if (file1 == null || file2 == null)
                                            return 0;
                                        long diff = file2.lastModified() - file1.lastModified();
                                        if (diff > 0) {
                                            return 1;
                                        } else if (diff == 0) {
                                            return 0;
                                        } else {
                                            return -1;
                                        }
                                    }

                                    @Override
                                    public boolean equals(Object obj) {
                                        return true;
                                    }
                                });
                            }

                            // mListFiles is replaced by a new list, so the adapter must be given
                            // it again below, or search would edit a list the adapter no longer
                            // shows.
                            mListFiles = new ArrayList<File>(Arrays.asList(fileArray));
                            mListFilesAll.clear();
                            mListFilesAll.addAll(mListFiles);
                        }
                        // Runs on the UI thread because the adapter and its lists may only be
                        // touched there.
                        mPathAdapter.setmListData(mListFiles);
                        mPathAdapter.updateAllSelelcted();
                    }
                });

                // Posted after the update task on the same main thread, so the dialog closes only
                // once the list is shown.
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
     * Must run after mPathAdapter is created, since the click listener is set on it.
     */
    private void initListener() {
        mPathAdapter.setOnItemClickListener(new PathAdapter.OnItemClickListener() {
            @Override
            public void click(int position) {
                //拿到数据
                if (paramEntity != null && paramEntity.isMutilyMode()) {
                    // Multi mode toggles by absolute path: a selected path is removed, an
                    // unselected one is added.
                    if (MainActivity.listSelectedFiles.contains(mListFiles.get(position).getAbsolutePath())) {
                        MainActivity.listSelectedFiles.remove(mListFiles.get(position).getAbsolutePath());
                    } else {
                        //添加校验
                        if (paramEntity != null && paramEntity.getMaxNum() > 0 && (MainActivity.listSelectedFiles.size() + 1) > paramEntity.getMaxNum()) {
                            Toast.makeText(getActivity(), R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
                            if (mPathAdapter != null) {
                                // Redraws the item so it shows as unselected again after the add
                                // is refused. For example, with maxNum 3 and three paths already
                                // selected, 3 + 1 > 3 blocks a fourth.
                                mPathAdapter.notifyItemChanged(position);
                            }
                            return;
                        }
                        MainActivity.listSelectedFiles.add(mListFiles.get(position).getAbsolutePath());
                    }
                    // A second limit check after the toggle, in case the list already held more
                    // than maxNum paths.
                    if (paramEntity != null && paramEntity.getMaxNum() > 0 && MainActivity.listSelectedFiles.size() > paramEntity.getMaxNum()) {
                        Toast.makeText(getActivity(), R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Runs the size check for the clicked file, then sends the current selection
                    // through CommonUtils.
                    FileUtils.judgeMaxSize(paramEntity, mListFiles.get(position).getAbsolutePath(), getActivity(), mPathAdapter, position);
                    CommonUtils.sendSelectedData(MainActivity.listSelectedFiles, getActivity());
                } else if (paramEntity != null && paramEntity.isChooseMode()) {
                    // Single-choice mode keeps exactly one path and finishes right away through
                    // chooseDone.
                    MainActivity.listSelectedFiles.clear();
                    MainActivity.listSelectedFiles.add(mListFiles.get(position).getAbsolutePath());
                    chooseDone();
                } else {
                    // With neither mode set, a click only shows a hint.
                    Toast.makeText(getActivity(), R.string.lfile_ChooseTip, Toast.LENGTH_SHORT).show();
                }
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty query restores the full scan result instead of filtering.
                if (TextUtils.isEmpty(editable.toString())) {
                    if (mPathAdapter != null) {
                        mListFiles.clear();
                        mListFiles.addAll(mListFilesAll);
                        mPathAdapter.notifyDataSetChanged();
                    }
                    return;
                }
                List<File> temps = new ArrayList<>();
                if (mListFilesAll != null && mListFilesAll.size() > 0) {
                    for (int i = 0; i < mListFilesAll.size(); i++) {
                        // Matching is a case-sensitive substring test on the file name only, not
                        // the path.
                        if (mListFilesAll.get(i).getName().contains(editable.toString())) {
                            temps.add(mListFilesAll.get(i));
                        }
                    }
                }
                if (mPathAdapter != null) {
                    mListFiles.clear();
                    mListFiles.addAll(temps);
                    mPathAdapter.notifyDataSetChanged();
                }
            }
        });

        mRecylerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll state change hides the soft keyboard if it is showing.
                if (CommonUtils.isSHowKeyboard(getActivity(), etSearch)) {
                    CommonUtils.hideInput(getActivity());
                }
            }
        });
    }


    /**
     * Returns the selection to the caller and closes the activity, but only if at least one path
     * is selected.
     */
    private void chooseDone() {
        if (paramEntity != null && paramEntity.isChooseMode()) {
            //添加校验
            if (paramEntity != null && paramEntity.getMaxNum() > 0 && MainActivity.listSelectedFiles.size() > paramEntity.getMaxNum()) {
                Toast.makeText(getActivity(), R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (MainActivity.listSelectedFiles != null && MainActivity.listSelectedFiles.size() > 0) {
            Intent data = new Intent();
            // The cast requires MainActivity.listSelectedFiles to be an ArrayList at runtime;
            // otherwise it throws ClassCastException.
            data.putStringArrayListExtra("respond", (ArrayList<String>) MainActivity.listSelectedFiles);
            // ChooseFilesModule.REQUEST_CODE is passed as the result code, so the caller must
            // check that value rather than RESULT_OK.
            getActivity().setResult(ChooseFilesModule.REQUEST_CODE, data);
            getActivity().finish();
        }
    }

    private void initView(View view) {
        mRecylerView = view.findViewById(R.id.recylerview);
        mEmptyView = view.findViewById(R.id.empty_view);
        etSearch = view.findViewById(R.id.et_search);
    }

    /**
     * 判断SD卡是否可用
     *
     * @return true: 可用  false: 不可用
     */
    private boolean checkSDState() {
        // Only the fully mounted, read-write state counts as usable. Read-only or removed storage
        // makes initData stop.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

}
