/*
 * Lists recent files from seven fixed directories under external storage, filtered by the type and
 * size options in the hosting activity's "extra_options" extra, with newest files first, plus name
 * search and selection. The view is inflated and bound first; initData then builds the adapter on
 * those views and scans the directories on a worker thread. The merged, sorted result is posted
 * back to the UI thread. Selection lives in the static MainActivity.listSelectedFiles, which the
 * adapter also receives. Multi-select forwards that list through CommonUtils.sendSelectedData, and
 * single-select finishes the activity with the chosen path.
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

/**
 *
 *QQ/TIM文件
 */
public class ComUseQqFragment extends BaseFragment {
    private EmptyRecyclerView mRecylerView;
    private View mEmptyView;
    private PathAdapter mPathAdapter;
    /**
     * mListFiles is what the adapter shows and what click positions index into; mListFilesAll
     * keeps the last full scan so a search can be undone.
     */
    private List<File> mListFiles = new ArrayList<>();//展示的文件列表
    private List<File> mListFilesAll = new ArrayList<>();//所有的文件列表
    private ParamEntity paramEntity;
    private LFileFilter mFilter;
    private EditText etSearch;

    /**
     * Each path is built once, when the fragment is constructed, from the external storage root;
     * all seven are scanned with the same filter and size options.
     */
    private final String PATH_Q1 = Environment.getExternalStorageDirectory().getAbsolutePath()+"/tencent/QQfile_recv";
    private final String PATH_Q2 = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv";
    private final String PATH_Q3 = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Download/QQ";
    private final String PATH_Q4 = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Tencent/QQ_Images";
    private final String PATH_T1 = Environment.getExternalStorageDirectory().getAbsolutePath()+"/tencent/TIMfile_recv";
    private final String PATH_T2 = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.tencent.tim/Tencent/TIMfile_recv";
    private final String PATH_T3 = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Download/Tim";

    /**
     * Takes no arguments because the options are read from the activity's intent, not from
     * fragment arguments.
     */
    public static ComUseQqFragment newInstance() {
        ComUseQqFragment fragment = new ComUseQqFragment();
        return fragment;
    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_com_use_qq,container, false);
    }

    @Override
    public void onViewCreated(@NonNull  View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initData uses mRecylerView and etSearch, so these views must be bound before it runs.
        initView(view);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When this page becomes visible, its rows are redrawn so selections made on other pages
        // through the shared static list show up; the adapter is null until initData has created
        // it.
        if (isVisibleToUser) {
            try{
                if(mPathAdapter != null) {
                    mPathAdapter.notifyDataSetChanged();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {

        // Every option below comes from this entity, so a missing extra leaves it null and the
        // first paramEntity call fails.
        paramEntity=getActivity().getIntent().getParcelableExtra("extra_options");
        // If storage is not mounted, the method returns before an adapter exists, which is why
        // later code checks mPathAdapter for null.
        if(!checkSDState()){
            Toast.makeText(getActivity(),R.string.lfile_NotFoundPath, Toast.LENGTH_SHORT).show();
            return;
        }
        //得到文件过滤器
        mFilter = new LFileFilter(paramEntity.getFileTypes());
        mPathAdapter=new PathAdapter(mListFiles,getActivity(),mFilter,paramEntity.isMutilyMode(),paramEntity.isGreater(),0,MainActivity.listSelectedFiles);
        mRecylerView.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false));
        mPathAdapter.setmIconStyle(paramEntity.getIconStyle());
        mRecylerView.setAdapter(mPathAdapter);
        // The empty view shows while the adapter has no rows, including during the scan.
        mRecylerView.setmEmptyView(mEmptyView);
        initListener();
        // The dialog opened here is closed by the second runnable posted at the end of the worker
        // thread.
        showDialog();
        // Directory scanning runs off the main thread; only the sort and the adapter update are
        // posted back to it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<File> list1 = FileUtils.getRecentFilesByDir(PATH_Q1,mFilter,paramEntity.isGreater(),paramEntity.getFileSize());
                List<File> list2 = FileUtils.getRecentFilesByDir(PATH_Q2,mFilter,paramEntity.isGreater(),paramEntity.getFileSize());
                List<File> list3 = FileUtils.getRecentFilesByDir(PATH_Q3,mFilter,paramEntity.isGreater(),paramEntity.getFileSize());
                List<File> list4 = FileUtils.getRecentFilesByDir(PATH_Q4,mFilter,paramEntity.isGreater(),paramEntity.getFileSize());
                List<File> list5 = FileUtils.getRecentFilesByDir(PATH_T1,mFilter,paramEntity.isGreater(),paramEntity.getFileSize());
                List<File> list6 = FileUtils.getRecentFilesByDir(PATH_T2,mFilter,paramEntity.isGreater(),paramEntity.getFileSize());
                List<File> list7 = FileUtils.getRecentFilesByDir(PATH_T3,mFilter,paramEntity.isGreater(),paramEntity.getFileSize());

                // Results are concatenated in path order; the sort below puts them in time order.
                final List<File> list_A = new ArrayList<>();
                list_A.addAll(list1);
                list_A.addAll(list2);
                list_A.addAll(list3);
                list_A.addAll(list4);
                list_A.addAll(list5);
                list_A.addAll(list6);
                list_A.addAll(list7);
                // After the page has left, the fragment is detached and has no activity to update.
                final Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // list_A is never null here. When it is empty, the sort and the search
                        // snapshot are skipped, but the adapter is still given the current
                        // mListFiles.
                        if (list_A != null && list_A.size() > 0) {

                            // 按时间降序排列
                            File[] files = list_A.toArray(new File[]{});
                            // parallelSort needs API 24 (N) or later and is used only for more
                            // than 100 files; otherwise the same comparator is used with
                            // Arrays.sort.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && files.length > 100) {
                                Arrays.parallelSort(files, new Comparator<File>() {
                                    @Override
                                    public int compare(File file1, File file2) {
                                        if (file1 != null && file2 != null) {
                                            // The difference is taken as file2 minus file1 so
                                            // newer files sort first. For example, if file1 was
                                            // modified at 1000 and file2 at 2000, diff is 1000 and
                                            // the result is 1, so file1 goes after file2. Mapping
                                            // the sign to -1, 0 or 1 avoids narrowing the long
                                            // difference to int.
                                            long diff = file2.lastModified() - file1.lastModified();
                                            if (diff > 0) {
                                                return 1;
                                            } else if (diff == 0) {
                                                return 0;
                                            } else {
                                                return -1;
                                            }
                                        }
                                        // A null entry compares as equal to any other entry.
                                        return 0;
                                    }

                                    @Override
                                    public boolean equals(Object obj) {
                                        return true;
                                    }
                                });
                            } else {
                                Arrays.sort(files, new Comparator<File>() {
                                    @Override
                                    public int compare(File file1, File file2) {
                                        if (file1 != null && file2 != null) {
                                            long diff = file2.lastModified() - file1.lastModified();
                                            if (diff > 0) {
                                                return 1;
                                            } else if (diff == 0) {
                                                return 0;
                                            } else {
                                                return -1;
                                            }
                                        }
                                        return 0;
                                    }

                                    @Override
                                    public boolean equals(Object obj) {
                                        return true;
                                    }
                                });
                            }
                            // mListFiles is replaced by a new list here, and the next lines hand
                            // it to the adapter.
                            mListFiles = new ArrayList<>(Arrays.asList(files));

                            // The snapshot is refreshed only after a non-empty scan, so searching
                            // filters the latest full result.
                            mListFilesAll.clear();
                            mListFilesAll.addAll(mListFiles);
                        }
                        mPathAdapter.setmListData(mListFiles);
                        mPathAdapter.updateAllSelelcted();
                    }
                });

                // This runnable is queued after the one above, so the dialog closes only after the
                // list has been handed to the adapter.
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
     * 监听
     */
    private void initListener() {
        // position indexes mListFiles, the currently shown and possibly search-filtered list, not
        // the full scan.
        mPathAdapter.setOnItemClickListener(new PathAdapter.OnItemClickListener() {

            @Override
            public void click(int position) {
                //  判断是单选还是多选模式
                if(paramEntity!=null && paramEntity.isMutilyMode()){
                    //多选模式
                    if(MainActivity.listSelectedFiles.contains(mListFiles.get(position).getAbsolutePath())){
                        MainActivity.listSelectedFiles.remove(mListFiles.get(position).getAbsolutePath());
                    }else{
                        //判断选择的文件个数
                        if(paramEntity!=null && paramEntity.getMaxNum()>0 && MainActivity.listSelectedFiles.size()+1>paramEntity.getMaxNum()) {
                            Toast.makeText(getActivity(), R.string.lfile_OutSize,Toast.LENGTH_SHORT).show();
                            if(mPathAdapter!=null){
                                mPathAdapter.notifyItemChanged(position);
                            }
                            return;
                        }
                        MainActivity.listSelectedFiles.add(mListFiles.get(position).getAbsolutePath());
                    }
                    //判断选择的文件个数
                    if(paramEntity!=null && paramEntity.getMaxNum()>0 && MainActivity.listSelectedFiles.size()>paramEntity.getMaxNum()) {
                        Toast.makeText(getActivity(), R.string.lfile_OutSize,Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //检查文件大小并发送已选择的文件列表
                    FileUtils.judgeMaxSize(paramEntity,mListFiles.get(position).getAbsolutePath(),getActivity(),mPathAdapter,position);
                    // The whole shared selection is sent after every change, not just the clicked
                    // path.
                    CommonUtils.sendSelectedData(MainActivity.listSelectedFiles,getActivity());
                } else if(paramEntity!=null && paramEntity.isChooseMode()) {
                    //单选模式
                    MainActivity.listSelectedFiles.clear();
                    MainActivity.listSelectedFiles.add(mListFiles.get(position).getAbsolutePath());
                    chooseDone();
                } else {
                    // When neither mode is enabled, clicks only show a tip and change no
                    // selection.
                    Toast.makeText(getActivity(), R.string.lfile_ChooseTip,Toast.LENGTH_SHORT).show();
                }
            }
        });

        //搜索功能
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty query copies the full scan back into the shown list and redraws it.
                if(TextUtils.isEmpty(s.toString())){
                    if (mPathAdapter != null) {
                        mListFiles.clear();
                        mListFiles.addAll(mListFilesAll);
                        mPathAdapter.notifyDataSetChanged();

                    }
                } else{
                    List<File> searchList = new ArrayList<>();
                    if(mListFilesAll!=null && mListFilesAll.size()>0){
                        for (int i = 0; i < mListFilesAll.size(); i++) {
                            // The match is a case-sensitive substring test on the file name only.
                            // For example, "Rep" matches "Report.pdf" but not "report.pdf" or a
                            // directory name.
                            if(mListFilesAll.get(i).getName().contains(s.toString())){
                                searchList.add(mListFilesAll.get(i));
                            }
                        }
                    }
                    if (mPathAdapter != null) {
                        mListFiles.clear();
                        mListFiles.addAll(searchList);
                        mPathAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // Any change in scroll state hides the soft keyboard if it is showing for the search
        // field.
        mRecylerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull  RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(CommonUtils.isSHowKeyboard(getActivity(), etSearch)){
                    CommonUtils.hideInput(getActivity());
                }
            }
        });
    }

    //单选模式下直接点选后返回结果
    private void chooseDone() {
        // The limit is checked again before the activity finishes with the result.
        if(paramEntity!=null && paramEntity.isChooseMode()){
            //判断选择的文件个数
            if(paramEntity!=null && paramEntity.getMaxNum()>0
                    && MainActivity.listSelectedFiles.size()>paramEntity.getMaxNum()) {
                Toast.makeText(getActivity(), R.string.lfile_OutSize,Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Nothing is returned while the selection is empty, and the activity stays open.
        if (MainActivity.listSelectedFiles != null && MainActivity.listSelectedFiles.size() > 0) {
            Intent intent = new Intent();
            // The cast requires the shared list to be an ArrayList at runtime; any other List type
            // would throw ClassCastException.
            intent.putStringArrayListExtra("respond", (ArrayList<String>) MainActivity.listSelectedFiles);
            // ChooseFilesModule.REQUEST_CODE is passed as the result code, so the receiver must
            // compare against that value.
            getActivity().setResult(ChooseFilesModule.REQUEST_CODE, intent);
            getActivity().finish();
        }
    }

    /**
     * 初始化View
     */
    private void initView(View contentView){
        mRecylerView=contentView.findViewById(R.id.recylerview);
        mEmptyView=contentView.findViewById(R.id.empty_view);
        etSearch=contentView.findViewById(R.id.et_search);
    }

    /**
     * 检查SD卡状态
     */
    private boolean checkSDState(){
       // This returns true only for a readable and writable mount. A read-only mount or a missing
       // card gives false, and initData then stops.
       return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }
}
