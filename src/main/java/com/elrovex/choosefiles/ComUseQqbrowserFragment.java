/*
 * Lists the files in a fixed directory on external storage, filtered by type and size settings
 * read from the hosting activity's "extra_options" extra, shows them newest first, and lets the
 * user search by name and pick files. initData builds the adapter and starts a background thread
 * that loads and sorts the files, then hands the result to the UI thread. mListFilesAll keeps the
 * full sorted result and mListFiles is what the list shows, so searching rebuilds mListFiles from
 * mListFilesAll. Selected paths live in the static MainActivity.listSelectedFiles list, which the
 * adapter also receives. initData uses the views found by initView(View), so those must be bound
 * before it runs.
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

public class ComUseQqbrowserFragment extends BaseFragment {
    /**
     * Rows currently shown, and the list that click positions index into. The search listener
     * clears and refills it in place and then calls notifyDataSetChanged, so the adapter must show
     * this same list object: the one given at construction, or the one given again after loading.
     */
    private List<File> mListFiles = new ArrayList<>();
    /**
     * Full sorted result of the last load, kept apart from mListFiles so a search can narrow the
     * shown rows and an empty query can restore them. It is only filled when the load finds at
     * least one file.
     */
    private List<File> mListFilesAll = new ArrayList<>();

    private PathAdapter mPathAdapter;

    private ParamEntity paramEntity;

    private EmptyRecyclerView mRecylerView;

    private View mEmptyView;

    private LFileFilter mFilter;
    private EditText etSearch;

    /**
     * Built when the fragment is constructed, from the external storage root plus a fixed
     * subdirectory.
     */
    private final String PATH_1 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/QQBrowser/editcopyfiles";


    public ComUseQqbrowserFragment() {
    }

    public static ComUseQqbrowserFragment newInstance() {

        return new ComUseQqbrowserFragment();
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the ids recylerview, empty_view and et_search, which
        // initView(View) looks up.
        return inflater.inflate(R.layout.fragment_com_use_wechat,container,false);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Redraws the rows when this page becomes visible, so selection changes made to the shared
        // list elsewhere show up. The null check covers the case where initData returned early and
        // no adapter exists.
        if(isVisibleToUser) {
            try {
                if (mPathAdapter != null) {
                    mPathAdapter.notifyDataSetChanged();
                }
            }catch (Exception e){e.printStackTrace();}
        }
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        paramEntity= getActivity().getIntent().getParcelableExtra("extra_options");
        // If storage is not mounted, no adapter or listeners are set up and the list stays empty.
        if (!checkSDState()){
            Toast.makeText(getActivity(), R.string.lfile_NotFoundPath, Toast.LENGTH_SHORT).show();
            return;
        }
        mFilter = new LFileFilter(paramEntity.getFileTypes());
        mPathAdapter = new PathAdapter(mListFiles, getActivity(), mFilter, paramEntity.isMutilyMode(),
                paramEntity.isGreater(), 0, MainActivity.listSelectedFiles);
        mRecylerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mPathAdapter.setmIconStyle(paramEntity.getIconStyle());
        mRecylerView.setAdapter(mPathAdapter);
        mRecylerView.setmEmptyView(mEmptyView);
        initListener();
        // The dialog opens before loading starts and is closed by the second posted task, after
        // the list update.
        showDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread because scanning the directory reads from disk.
                List<File> fileList = FileUtils.getRecentFilesByDir(PATH_1,mFilter,paramEntity.isGreater(),paramEntity.getFileSize()) ;
                List<File> listTmp = new ArrayList<>(); // 临时数据
                listTmp.addAll(fileList);
                // After the page has left, the fragment is detached and has no activity to update.
                final Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When nothing was found, mListFiles stays the initial empty list and is
                        // still handed to the adapter, so the empty view shows.
                        if (listTmp != null &&listTmp.size() > 0) {
                            File[] files = listTmp.toArray(new File[0]);
                            // The parallel sort is used only on API 24 and later and only for more
                            // than 100 files; smaller arrays use the ordinary sort with the same
                            // ordering.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && files.length > 100) {
                                Arrays.parallelSort(files, new Comparator<File>() {
                                    @Override
                                    public int compare(File o1, File o2) {
                                        if (o1 == null || o2 == null) return 0;
                                        // Sorts newest first: if o1 was modified at 2000 and o2 at
                                        // 1000, diff is -1000, the method returns -1 and o1 comes
                                        // first. Mapping the sign to -1, 0 or 1 avoids casting a
                                        // long difference to int.
                                        long diff =  o2.lastModified() - o1.lastModified();
                                        if (diff > 0) return 1;
                                        else if (diff == 0)
                                            return 0;
                                        else return -1;
                                    }

                                    @Override
                                    public boolean equals(Object obj) {
                                        return true;
                                    }
                                });
                            }
                            else {
                                Arrays.sort(files, new Comparator<File>() {
                                    @Override
                                    public int compare(File o1, File o2) {
                                        if (o1 == null || o2 == null) return 0;
                                        long diff =  o2.lastModified() - o1.lastModified();
                                        if (diff > 0) return 1;
                                        else if (diff == 0)
                                            return 0;
                                        else return -1;
                                    }

                                    @Override
                                    public boolean equals(Object obj) {
                                        return true;
                                    }
                                });
                            }
                            // The sorted array goes into a new list, then is copied into
                            // mListFilesAll, so the two lists are separate objects and clearing
                            // one leaves the other intact.
                            mListFiles = new ArrayList<File>(Arrays.asList(files));
                            mListFilesAll.clear();
                            mListFilesAll.addAll(mListFiles);
                        }
                        mPathAdapter.setmListData(mListFiles);
                        mPathAdapter.updateAllSelelcted();
                    }
                });
                // Posted after the update task, so on the UI thread it runs after the list has
                // been set.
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
            public void click(int position) {

                // Multi-select mode toggles the clicked path in the shared selection list.
                if (paramEntity != null && paramEntity.isMutilyMode()){
                    if (MainActivity.listSelectedFiles.contains(mListFiles.get(position).getAbsolutePath())){
                        MainActivity.listSelectedFiles.remove(mListFiles.get(position).getAbsolutePath());
                    }else{
                        if (paramEntity!=null&&paramEntity.getMaxNum()>0){
                            // Adding must not go past the limit: with maxNum 3 and three paths
                            // selected, 3 + 1 > 3, so a toast shows and the row is redrawn to show
                            // it as unselected.
                            if (MainActivity.listSelectedFiles.size()+1>paramEntity.getMaxNum()){
                                Toast.makeText(getActivity(),R.string.lfile_OutSize,Toast.LENGTH_SHORT).show();
                                if (mPathAdapter!=null){
                                    mPathAdapter.notifyItemChanged(position);
                                }
                                return;
                            }
                        }
                        MainActivity.listSelectedFiles.add(mListFiles.get(position).getAbsolutePath());
                    }
                    if (paramEntity!=null&&paramEntity.getMaxNum()>0){
                        if (MainActivity.listSelectedFiles.size()>paramEntity.getMaxNum()){
                            Toast.makeText(getActivity(),R.string.lfile_OutSize,Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    FileUtils.judgeMaxSize(paramEntity,mListFiles.get(position).getAbsolutePath(),getActivity(),mPathAdapter,position);
                    // Reports the updated selection to the activity after each toggle.
                    CommonUtils.sendSelectedData(MainActivity.listSelectedFiles, getActivity());
                }
                else if(paramEntity!=null&&paramEntity.isChooseMode()){

                    // Choose mode keeps exactly one path: the old selection is cleared before the
                    // clicked path is added.
                    MainActivity.listSelectedFiles.clear();
                    MainActivity.listSelectedFiles.add(mListFiles.get(position).getAbsolutePath());
                    chooseDone();
                    // 单选时直接将点击的文件路径传出去
                }
                else{
                    // Neither mode is set, so a click only shows a hint.
                    Toast.makeText(getActivity(), R.string.lfile_ChooseTip,Toast.LENGTH_SHORT).show();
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
                // An empty query restores every loaded file.
                if(TextUtils.isEmpty(editable.toString())){
                    if(mPathAdapter!=null) {
                        mListFiles.clear();
                        mListFiles.addAll(mListFilesAll);
                        mPathAdapter.notifyDataSetChanged();
                    }
                }else{
                    //过滤
                    List<File> listTmp = new ArrayList<>();
                    if(mListFilesAll!=null&&mListFilesAll.size()>0) {
                        for (int i = 0; i < mListFilesAll.size(); i++) {
                            // Case-sensitive substring match on the file name: "Rep" matches
                            // "Report.pdf" but not "report.pdf".
                            if (mListFilesAll.get(i).getName().contains(editable.toString())) {
                                listTmp.add(mListFilesAll.get(i));
                            }
                        }
                    }
                    if(mPathAdapter!=null) {
                        mListFiles.clear();
                        mListFiles.addAll(listTmp);
                        mPathAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        //列表滑动时收起软键盘
        mRecylerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Hides the keyboard when the list's scroll state changes, but only if it is
                // showing.
                if (CommonUtils.isSHowKeyboard(getActivity(), etSearch)) {
                    CommonUtils.hideInput(getActivity());
                }
            }
        });
    }
    /**
     * 单选，点击文件直接返回
     */
    private void chooseDone(){
        // Applies the maximum-count limit in choose mode too, before any result is returned.
        if (paramEntity!=null&&paramEntity.isChooseMode()) {//单选也判断最大值
            if (paramEntity!=null&&paramEntity.getMaxNum()>0){
                if (MainActivity.listSelectedFiles.size()>paramEntity.getMaxNum()){
                    Toast.makeText(getActivity(),R.string.lfile_OutSize,Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        // A result is returned and the activity finished only when at least one path is selected.
        if (MainActivity.listSelectedFiles!=null&&MainActivity.listSelectedFiles.size()>0){
            Intent intent = new Intent();
            // The cast requires the shared selection list to be an ArrayList at runtime; any other
            // List type throws ClassCastException here.
            intent.putStringArrayListExtra("respond", (ArrayList<String>) MainActivity.listSelectedFiles);
            // ChooseFilesModule.REQUEST_CODE is passed as the result code.
            getActivity().setResult(ChooseFilesModule.REQUEST_CODE, intent);
            getActivity().finish();
        }
    }
    private void initView(View view){
        mRecylerView = view.findViewById(R.id.recylerview);
        mEmptyView = view.findViewById(R.id.empty_view);
        etSearch = view.findViewById(R.id.et_search);
    }

    private boolean checkSDState(){
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as available, so read-only or removed storage returns false.
        return state.equals(Environment.MEDIA_MOUNTED);
    }
}
