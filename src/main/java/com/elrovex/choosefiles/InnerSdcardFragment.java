/*
 * Storage page of the picker: it reads the options from the host activity's intent, lists one
 * folder at a time and lets the user walk down into folders and back up to the starting path. Taps
 * on files edit MainActivity.listSelectedFiles, the list the adapter also reads, then broadcast
 * it; in choose mode a tap ends the activity with that file. BaseFragment runs onViewCreated
 * before initData, so views are bound before the adapter and listeners are set, and openFolder
 * needs both.
 */
package com.elrovex.choosefiles;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.elrovex.choosefiles.adapter.PathAdapter;
import com.elrovex.choosefiles.base.BaseFragment;
import com.elrovex.choosefiles.filter.LFileFilter;
import com.elrovex.choosefiles.model.ParamEntity;
import com.elrovex.choosefiles.utils.CommonUtils;
import com.elrovex.choosefiles.utils.FileUtils;
import com.elrovex.choosefiles.widget.EmptyRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 内部存储：从存储根目录起浏览文件夹，列出文件夹和符合条件的文件
 */
public class InnerSdcardFragment extends BaseFragment {

    private EmptyRecyclerView mRecylerView;
    private View mEmptyView;
    private TextView tvPath;
    private TextView tvBack;
    private PathAdapter mPathAdapter;
    private LFileFilter mFilter;
    private ParamEntity paramEntity;
    /**
     * The adapter is built on this same list object, so openFolder refills it in place rather than
     * replacing it.
     */
    private List<File> mListFiles = new ArrayList<>();
    /**
     * Folder now shown; tvBack climbs from it.
     */
    private String mPath;

    public static InnerSdcardFragment newInstance() {
        return new InnerSdcardFragment();
    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inner_sdcard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecylerView = view.findViewById(R.id.recylerview);
        mEmptyView = view.findViewById(R.id.empty_view);
        tvPath = view.findViewById(R.id.tv_path);
        tvBack = view.findViewById(R.id.tv_back);
    }

    /**
     * Selections made on the other page show when this one comes back.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && mPathAdapter != null) {
            mPathAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        // The host activity must carry the options under "extra_options"; the lines below use them
        // with no null check.
        paramEntity = getActivity().getIntent().getParcelableExtra("extra_options");
        mFilter = new LFileFilter(paramEntity.getFileTypes());
        // The adapter gets the shared static selection list, so its checkboxes reflect picks made
        // on any page.
        mPathAdapter = new PathAdapter(mListFiles, getActivity(), mFilter, paramEntity.isMutilyMode(),
                paramEntity.isGreater(), paramEntity.getFileSize(), MainActivity.listSelectedFiles);
        mRecylerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mPathAdapter.setmIconStyle(paramEntity.getIconStyle());
        mRecylerView.setAdapter(mPathAdapter);
        mRecylerView.setmEmptyView(mEmptyView);
        mPathAdapter.setOnItemClickListener(new PathAdapter.OnItemClickListener() {
            @Override
            public void click(int position) {
                File file = mListFiles.get(position);
                // Folders open in place; files branch on mode, with multi-select taking precedence
                // over choose mode when both are set.
                if (file.isDirectory()) {
                    openFolder(file.getAbsolutePath());
                } else if (paramEntity.isMutilyMode()) {
                    if (MainActivity.listSelectedFiles.contains(file.getAbsolutePath())) {
                        MainActivity.listSelectedFiles.remove(file.getAbsolutePath());
                    } else {
                        // A maxNum of 0 or less means no cap; with maxNum 3 and three picked, 3 +
                        // 1 > 3 refuses the fourth.
                        if (paramEntity.getMaxNum() > 0 && MainActivity.listSelectedFiles.size() + 1 > paramEntity.getMaxNum()) {
                            Toast.makeText(getActivity(), R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
                            // The adapter already flipped the box on tap, so redrawing the row
                            // restores it from the list.
                            mPathAdapter.notifyItemChanged(position);
                            return;
                        }
                        MainActivity.listSelectedFiles.add(file.getAbsolutePath());
                    }
                    // Runs after the add, so it may take the file straight back out if the total
                    // size now passes maxSize.
                    FileUtils.judgeMaxSize(paramEntity, file.getAbsolutePath(), getActivity(), mPathAdapter, position);
                    // The whole list is broadcast after every add or removal.
                    CommonUtils.sendSelectedData(MainActivity.listSelectedFiles, getActivity());
                } else if (paramEntity.isChooseMode()) {
                    // Choose mode returns one file: the list is reset to just this path and sent
                    // back under "respond" before the activity closes.
                    MainActivity.listSelectedFiles.clear();
                    MainActivity.listSelectedFiles.add(file.getAbsolutePath());
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("respond", (ArrayList<String>) MainActivity.listSelectedFiles);
                    getActivity().setResult(ChooseFilesModule.REQUEST_CODE, intent);
                    getActivity().finish();
                } else {
                    // With neither mode set, files cannot be picked, only folders opened.
                    Toast.makeText(getActivity(), R.string.lfile_ChooseTip, Toast.LENGTH_SHORT).show();
                }
            }
        });
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Never above the storage root the page started at.
                if (!mPath.equals(paramEntity.getPath())) {
                    openFolder(new File(mPath).getParent());
                }
            }
        });
        openFolder(paramEntity.getPath());
    }

    /**
     * 列出文件夹：先文件夹后文件，各按名称排序
     */
    private void openFolder(String path) {
        mPath = path;
        tvPath.setText(path);
        List<File> list = new ArrayList<>();
        // mFilter lets every folder through and files only by extension; a path that is not a
        // readable folder gives null and so an empty page.
        File[] files = new File(path).listFiles(mFilter);
        if (files != null) {
            for (File file : files) {
                // Folders skip the size rule; a file must also pass isSizeOk.
                if (file.isDirectory() || FileUtils.isSizeOk(file, paramEntity.isGreater(), paramEntity.getFileSize())) {
                    list.add(file);
                }
            }
        }
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Folder "z" sorts before file "A.txt", and files "a.txt" and "B.txt" keep that
                // order since case is ignored.
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        mListFiles.clear();
        mListFiles.addAll(list);
        mPathAdapter.notifyDataSetChanged();
        // Recomputed for each folder so the select-all state matches the new rows.
        mPathAdapter.updateAllSelelcted();
    }
}
