/*
 * Lists files saved in fixed download folders on external storage, newest first, and lets the user
 * pick some of them. initData reads the caller's options from the host activity's intent and
 * builds the adapter. It then scans four of the folders on a background thread and hands the
 * merged, sorted list back on the UI thread. mListFilesAll keeps every scanned file, while
 * mListFiles holds what the adapter shows and is narrowed by the search box. Picks are stored as
 * absolute paths in the static MainActivity.listSelectedFiles. In multi-select mode they are
 * passed on after each click; in single-choice mode one path is returned to the caller at once.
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
 * 备注：最近使用
 */
public class ComUseWechatFragment extends BaseFragment {


    private EmptyRecyclerView mRecylerView;
    private PathAdapter mPathAdapter;
    private LFileFilter mFilter;
    /**
     * Files currently displayed. The scan result replaces this list outright, and after that the
     * search box clears and refills it in place.
     */
    private List<File> mListFiles = new ArrayList<>();
    /**
     * Full result of the last scan, kept so that clearing the search text can restore every file.
     * It is only filled when the scan finds at least one file.
     */
    private List<File> mListFilesAll = new ArrayList<>();
    private View mEmptyView;
    private EditText etSearch;
    /**
     * Options read from the launching intent under "extra_options". initData reads it directly, so
     * the intent must carry it.
     */
    private ParamEntity paramEntity;

    /*微信最近收到文件路径*/
    private final String PATH_1 = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/tencent/MicroMsg/Download";
    /**
     * PATH_1 to PATH_4 are scanned and merged in that order before sorting. PATH_5 is not passed
     * to the scan in initData.
     */
    private final String PATH_2 = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/Android/data/com.tencent.mm/MicroMsg/Download";
    private final String PATH_3 = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/Download/WeiXin";
    private final String PATH_4 = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/Pictures/WeiXin";
    private final String PATH_5 = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/QQBrowser/editcopyfiles";

    /**
     * Takes no arguments; every option comes from the host activity's intent instead.
     */
    public static ComUseWechatFragment newInstance() {
        return new ComUseWechatFragment();
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds mRecylerView, mEmptyView and etSearch. initData and initListener use all three and
        // would fail on null if they ran before this.
        initView(view);

    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_com_use_wechat, container, false);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Redraws every row when a pager shows this page, so rows reflect changes made elsewhere
        // to the shared selection list. Before initData builds the adapter, this does nothing.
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
        paramEntity = getActivity().getIntent().getParcelableExtra("extra_options");


        // Returning here leaves mPathAdapter null and skips initListener. That is why the other
        // callbacks check the adapter for null.
        if (!checkSDState()) {
            Toast.makeText(getActivity(), R.string.lfile_NotFoundPath, Toast.LENGTH_SHORT).show();
            return;
        }


        mFilter = new LFileFilter(paramEntity.getFileTypes());
        // The adapter starts on the still-empty mListFiles; the scan later hands it the real list
        // through setmListData.
        mPathAdapter = new PathAdapter(mListFiles, getActivity(), mFilter, paramEntity.isMutilyMode(), paramEntity.isGreater(), 0L, MainActivity.listSelectedFiles);

        mRecylerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mPathAdapter.setmIconStyle(paramEntity.getIconStyle());
        mRecylerView.setAdapter(mPathAdapter);
        mRecylerView.setmEmptyView(mEmptyView);




        // Must come after the adapter is built, because it registers the item click listener on
        // mPathAdapter.
        initListener();


        // The dialog stays up until the last post from the scan thread closes it.
        showDialog();

        // Folder scans run off the main thread. Each call returns files from one folder, checked
        // against mFilter and the size options.
        new Thread(new Runnable() {
            @Override
            public void run() {


                List<File> list_WEIXIN = FileUtils.getRecentFilesByDir(PATH_4, mFilter, paramEntity.isGreater(), paramEntity.getFileSize());
                List<File> list_PC_WX = FileUtils.getRecentFilesByDir(PATH_3, mFilter, paramEntity.isGreater(), paramEntity.getFileSize());
                List<File> list_Android_10 = FileUtils.getRecentFilesByDir(PATH_2, mFilter, paramEntity.isGreater(), paramEntity.getFileSize());
                List<File> listFiles = FileUtils.getRecentFilesByDir(PATH_1, mFilter, paramEntity.isGreater(), paramEntity.getFileSize());
                List<File> list_A = new ArrayList<>();

                list_A.addAll(listFiles);
                list_A.addAll(list_Android_10);
                list_A.addAll(list_PC_WX);
                list_A.addAll(list_WEIXIN);


                // After the page has left, the fragment is detached and has no activity to update.
                final Activity activity = getActivity();
                // Stops before posting any work, so neither the list update nor closeDialog runs.
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // When nothing was found, both lists keep their old contents and the
                        // adapter is simply handed the current mListFiles.
                        if (list_A != null && list_A.size() > 0) {

                            File[] arrFiles = list_A.toArray(new File[]{});
                            // Above 100 files on API 24 and later, Arrays.parallelSort may split
                            // the work across threads; smaller lists and older devices use
                            // Arrays.sort. Both sorts use the same newest-first ordering.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && arrFiles.length > 100) {
                                Arrays.parallelSort(arrFiles, new Comparator<File>() {
                                    @Override
                                    public int compare(File o1, File o2) {
                                        // A null entry compares equal to anything, so it stays
                                        // where the merge put it relative to its neighbours.
                                        if (o1 != null && o2 != null) {
                                            // Subtracting o1 from o2 puts newer files first. For
                                            // example, o1 modified at 2000 and o2 at 5000 gives
                                            // diff 3000, which returns 1, so o1 sorts after o2.
                                            // Mapping the long difference to 1, 0 or -1 keeps its
                                            // sign, which a cast to int could lose.
                                            long diff = o2.lastModified() -
                                                    o1.lastModified();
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
                            } else {
                                Arrays.sort(arrFiles, new Comparator<File>() {
                                    @Override
                                    public int compare(File o1, File o2) {
                                        // Same newest-first rule as the parallel branch.
                                        if (o1 != null && o2 != null) {
                                            long diff = o2.lastModified() -
                                                    o1.lastModified();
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

                            // Copies the sorted array into a new mListFiles, then resets the
                            // search baseline mListFilesAll to match it.
                            mListFiles = new ArrayList<>(Arrays.asList(arrFiles));
                            mListFilesAll.clear();
                            mListFilesAll.addAll(mListFiles);
                        }


                        mPathAdapter.setmListData(mListFiles);
                        mPathAdapter.updateAllSelelcted();
                    }
                });

                // Posted after the list update from the same thread, so it runs on the main thread
                // only once the list has been set.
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
     * Wires the row click, search box and scroll listeners. It needs mPathAdapter and the bound
     * views to exist.
     */
    private void initListener() {

        mPathAdapter.setOnItemClickListener(new PathAdapter.OnItemClickListener() {

            @Override
            public void click(int position) {

                if (paramEntity != null && paramEntity.isMutilyMode()) {


                    // In multi-select mode a click toggles: a path that is already selected is
                    // removed.
                    if (MainActivity.listSelectedFiles.contains(mListFiles.get(position).getAbsolutePath())) {
                        MainActivity.listSelectedFiles.remove(mListFiles.get(position).getAbsolutePath());
                    } else {
                        // Rejects an add that would pass the limit. With getMaxNum() 3 and 3 paths
                        // selected, 3 + 1 = 4 > 3, so the toast shows, the row is redrawn from the
                        // unchanged selection, and nothing is added. A limit of 0 or less means no
                        // limit.
                        if (paramEntity != null && paramEntity.getMaxNum() > 0 && (MainActivity.listSelectedFiles.size() + 1) > paramEntity.getMaxNum()) {
                            Toast.makeText(getActivity(), R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
                            if (mPathAdapter != null) {
                                mPathAdapter.notifyItemChanged(position);
                            }
                            return;
                        }
                        MainActivity.listSelectedFiles.add(mListFiles.get(position).getAbsolutePath());
                    }
                    if (paramEntity != null && paramEntity.getMaxNum() > 0 && MainActivity.listSelectedFiles.size() > paramEntity.getMaxNum()) {
                        Toast.makeText(getActivity(), R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    FileUtils.judgeMaxSize(paramEntity, mListFiles.get(position).getAbsolutePath(), getActivity(),
                            mPathAdapter, position);

                    // Passes the updated shared selection on after each accepted click.
                    CommonUtils.sendSelectedData(MainActivity.listSelectedFiles, getActivity());
                } else if (paramEntity != null && paramEntity.isChooseMode()) {
                    // Single-choice mode replaces any earlier pick with this one path and finishes
                    // at once.
                    MainActivity.listSelectedFiles.clear();
                    MainActivity.listSelectedFiles.add(mListFiles.get(position).getAbsolutePath());
                    chooseDone();
                } else {
                    // With neither mode enabled, a click only shows a hint.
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

                // Non-empty text keeps the files from mListFilesAll whose name contains it. The
                // match is case-sensitive: "doc" matches "mydoc.pdf" but not "Doc.pdf".
                if (!TextUtils.isEmpty(s.toString())) {
                    List<File> list = new ArrayList<>();
                    if (mListFilesAll != null && mListFilesAll.size() > 0) {
                        for (int i = 0; i < mListFilesAll.size(); i++) {
                            if (mListFilesAll.get(i).getName().contains(s.toString())) {
                                list.add(mListFilesAll.get(i));
                            }
                        }

                    }

                    if (mPathAdapter != null) {
                        // Filtering only rewrites mListFiles and leaves mListFilesAll untouched,
                        // so clearing the text restores the full scan.
                        mListFiles.clear();
                        mListFiles.addAll(list);
                        mPathAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Empty text restores every scanned file.
                    if (mPathAdapter != null) {
                        mListFiles.clear();
                        mListFiles.addAll(mListFilesAll);
                        mPathAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        mRecylerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change of scroll state hides the soft keyboard if it is showing.
                if (CommonUtils.isSHowKeyboard(getActivity(), etSearch)) {
                    CommonUtils.hideInput(getActivity());
                }
            }
        });
    }


    /**
     * choose done
     */
    private void chooseDone() {
        // In single-choice mode, refuses to return more paths than a positive getMaxNum() allows.
        if (paramEntity != null && paramEntity.isChooseMode() && (paramEntity != null && paramEntity.getMaxNum() > 0 && MainActivity.listSelectedFiles.size() > paramEntity.getMaxNum())) {
            Toast.makeText(getActivity(), R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only a non-empty selection is returned. The paths go under "respond", with
        // ChooseFilesModule.REQUEST_CODE as the result code, before the activity finishes.
        if (MainActivity.listSelectedFiles != null && MainActivity.listSelectedFiles.size() > 0) {
            Intent intent = new Intent();
            // The cast requires listSelectedFiles to be an ArrayList at runtime; otherwise it
            // throws ClassCastException.
            intent.putStringArrayListExtra("respond", (ArrayList) MainActivity.listSelectedFiles);
            getActivity().setResult(ChooseFilesModule.REQUEST_CODE, intent);
            getActivity().finish();
        }
    }

    private void initView(View view) {

        mRecylerView = view.findViewById(R.id.recylerview);
        mEmptyView = view.findViewById(R.id.empty_view);
        etSearch = view.findViewById(R.id.et_search);

    }


    private boolean checkSDState() {
        // True only for MEDIA_MOUNTED. A read-only mount, MEDIA_MOUNTED_READ_ONLY, counts as not
        // available.
        return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

}
