/*
 * Shows one tab of the picker: a paged list of shared-storage files whose display names end in one
 * of the tab's extensions, newest first. Pages of limit rows are read from the MediaStore files
 * collection when the view is created for the shown tab, the first time the tab becomes visible,
 * and when the list is scrolled to the bottom and comes to rest. loadData is guarded by isLoading
 * and isEnd, advances page only after a non-empty page, and replaces the empty view with the list
 * once rows have arrived. The view is inflated once and reused when onCreateView is called again.
 */
package com.telbelio.file;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class FileFragment extends Fragment{
    /**
     * Kept across onCreateView calls so a repeated call returns the same list with its loaded
     * pages.
     */
    private View view;
    private RecyclerView recyclerView;
    private View empty;
    private RecyclerAdapter adapter;

    /**
     * Stays -1 until onCreateView reads the arguments; setMenuVisibility ignores calls while it is
     * -1 because the adapter and views do not exist yet.
     */
    private int key = -1;
    private String[] typeArray;
    /**
     * Set after the first load so becoming visible again does not fetch another page.
     */
    private boolean isUse = false;
    /**
     * 1-based index of the next page to query; the offset is (page-1)*limit, so page 3 with limit
     * 20 reads rows 40 to 59.
     */
    private int page = 1;
    private int limit = 20;
    private boolean isLoading = false;
    /**
     * Set once a query returns no rows; afterwards loadData does nothing.
     */
    private boolean isEnd = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null){
            view = inflater.inflate(R.layout.fragment_file, container, false);
            Bundle bundle = getArguments();
            key = bundle.getInt("key");
            typeArray = bundle.getStringArray("types");

            List<File> datas = new ArrayList<>();
            recyclerView = view.findViewById(R.id.rv);
            empty = view.findViewById(R.id.empty);
            recyclerView.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);

            adapter = new RecyclerAdapter(datas);
            adapter.setListener(new FileActivity.CustomerListener() {
                @Override
                public void onSelectedFile() {
                    // The count and size views belong to the hosting Activity's layout, so they
                    // are found through getActivity().
                    FileActivity.setNumAndSize(getActivity().findViewById(R.id.num),getActivity().findViewById(R.id.size));
                }
            });

            // 设置底部滚动加载数据
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // canScrollVertically(1) being false means the list is at its bottom; waiting
                    // for SCROLL_STATE_IDLE loads once when scrolling stops rather than on every
                    // scroll event.
                    if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        loadData();
                    }
                }
            });
            recyclerView.setAdapter(adapter);

            // 当前显示的页直接加载（setMenuVisibility 可能早于此处，那时 key 还是 -1）
            if (isMenuVisible()){
                loadData();
            }
        }
        return view;
    }

    /**
     * tab切换调用
     */
    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);
        if (key >= 0) {
            if (!isUse && isVisibleToUser) {
                loadData();
            }
        }
    }

    /**
     * 加载数据
     */
    private void loadData(){
        // After an empty page isEnd makes every later call return here without querying.
        if (isLoading || isEnd) return;
        isLoading = true;
        List<File> datas = getData();
        // page advances only when rows came back, so an empty result leaves page unchanged.
        if (datas.size() > 0){
            page ++;
            adapter.updateData(datas);
        }else{
            isEnd = true;
        }
        // page above 1 means at least one non-empty page has loaded; for example a first load of
        // 20 rows makes page 2 and shows the list instead of the empty view.
        if (page > 1){
            recyclerView.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
        }else{
            recyclerView.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        }
        isUse = true;
        isLoading = false;
    }

    /**
     * 获取系统资源
     */
    private List<File> getData(){
        // Queries the files collection of the external volume rather than one media type, so any
        // file matching the name filter can appear.
        final Uri collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);

        final String[] projection = new String[]{
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.RELATIVE_PATH
        };
        // 过滤类型
        StringBuilder stringBuilder = new StringBuilder();
        String[] selectionArgs = new String[typeArray.length];
        for (int i=0;i<typeArray.length;i++){
            // Each extension adds one LIKE clause, and the substring below cuts the trailing "or
            // ". For pdf and doc the selection is (_display_name LIKE ? or _display_name LIKE ? )
            // and _size > 0 with args %.pdf and %.doc. FileModule rejects an empty values array,
            // so at least one clause exists.
            stringBuilder.append("_display_name LIKE ? or ");
            selectionArgs[i] = "%."+typeArray[i];
        }
        // _size > 0 leaves out zero-length entries.
        StringBuilder selection = new StringBuilder("("+stringBuilder.substring(0,stringBuilder.length()-3)+") and _size > 0");

        Cursor cursor;
        // From API 30 limit, offset and sort go in a query Bundle; earlier versions append "limit
        // offset,count" to the sort order, e.g. page 2 with limit 20 gives date_modified DESC
        // limit 20,20.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            Bundle queryArgs = new Bundle();
            queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, limit);
            queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, (page-1) * limit);
            queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);//按时间降序
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS,new String[]{MediaStore.Files.FileColumns.DATE_MODIFIED});
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION,selection.toString());
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,selectionArgs);
            cursor = getActivity().getContentResolver()
                    .query(collection, projection, queryArgs, null);
        }else{
            // limit 偏移量,条数
            String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED+" DESC" + " limit " + (page-1) * limit + "," + limit;
            cursor= getActivity().getContentResolver().query(collection,projection,selection.toString(),selectionArgs,sortOrder);
        }

        List<File> datas = new ArrayList<>();
        if (cursor != null) {
            int NAME_COLUMN = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
            int SIZE_COLUMN = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
            int DATE_COLUMN = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED);
            int FULL_PATH_COLUMN = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH);
            String name,date,fullPath;
            long size,lDate;
            while (cursor.moveToNext()) {
                name = cursor.getString(NAME_COLUMN);
                size = cursor.getLong(SIZE_COLUMN);
                lDate = cursor.getLong(DATE_COLUMN);
                // RELATIVE_PATH plus the name gives a path under the volume root, e.g. Download/
                // and a.pdf give Download/a.pdf; FileModule later prefixes the storage root.
                fullPath = cursor.getString(FULL_PATH_COLUMN) + name;
                date = Tool.calDate(lDate);
                // File here is this package's File class, not java.io.File; the modified date is
                // formatted by Tool.calDate and the type comes from Tool.getType applied to the
                // name.
                datas.add(new File(Tool.getType(name),name,fullPath,date,size));
            }
            cursor.close();
        }
        return datas;
    }
}
