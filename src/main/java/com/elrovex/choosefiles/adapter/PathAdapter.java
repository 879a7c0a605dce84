/*
 * RecyclerView adapter for one folder's rows: folders show only an icon and name, files add size,
 * date and, in multi-select mode, a checkbox read from the shared selected-path list. Row taps go
 * to the OnItemClickListener, which owns selection; the adapter only redraws. updateAllSelelcted
 * reports to MainActivity whether every row is selected, so the context passed in must be a
 * MainActivity.
 */
package com.elrovex.choosefiles.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrovex.choosefiles.MainActivity;
import com.elrovex.choosefiles.R;
import com.elrovex.choosefiles.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 文件列表：类型图标、名称、大小、日期；多选模式下按已选列表勾选
 */
public class PathAdapter extends RecyclerView.Adapter<PathAdapter.PathViewHolder> {
    /**
     * Held by reference; the fragment refills this same list and then calls notifyDataSetChanged.
     */
    private List<File> mListData;
    private final Context mContext;
    private final boolean mMutilyMode;
    /**
     * Rows are matched against it by absolute path.
     */
    private final List<String> mSelectedList;
    private int mIconStyle;
    private OnItemClickListener onItemClickListener;
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

    /**
     * The rows come already filtered, so filter, isGreater and fileSize are not applied again.
     */
    public PathAdapter(List<File> list, Context context, FileFilter filter, boolean mutilyMode,
                       boolean isGreater, long fileSize, List<String> selectedList) {
        mListData = list;
        mContext = context;
        mMutilyMode = mutilyMode;
        mSelectedList = selectedList;
    }

    @NonNull
    @Override
    public PathViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PathViewHolder(LayoutInflater.from(mContext).inflate(R.layout.lfile_listitem, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final PathViewHolder holder, int position) {
        File file = mListData.get(position);
        holder.tvName.setText(file.getName());
        // Folder rows hide the box and clear the detail text, since a recycled view may still hold
        // a file row's values.
        if (file.isDirectory()) {
            // Style 2 picks the second icon set; any other value, including the field's default 0,
            // uses the first.
            holder.ivType.setImageResource(mIconStyle == 2 ? R.mipmap.lfile_folder_style2 : R.mipmap.lfile_folder);
            holder.tvDetail.setText("");
            holder.cbChoose.setVisibility(View.GONE);
        } else {
            holder.ivType.setImageResource(mIconStyle == 2 ? R.mipmap.lfile_file_style2 : R.mipmap.lfile_file);
            // Detail reads as size, two spaces, then the modification time; a 1536-byte file shows
            // 1.5KB.
            holder.tvDetail.setText(FileUtils.getReadableFileSize01(file.length()) + "  "
                    + mDateFormat.format(new Date(file.lastModified())));
            holder.cbChoose.setVisibility(mMutilyMode ? View.VISIBLE : View.GONE);
            // Set on every bind, since a recycled holder keeps the last row's checked state.
            holder.cbChoose.setChecked(mSelectedList.contains(file.getAbsolutePath()));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The box flips at once; a refused tap redraws the row from the selected list.
                if (holder.cbChoose.getVisibility() == View.VISIBLE) {
                    holder.cbChoose.setChecked(!holder.cbChoose.isChecked());
                }
                if (onItemClickListener != null) {
                    // getAdapterPosition gives the row's current place even if rows moved after
                    // this bind, unlike the captured position.
                    onItemClickListener.click(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mListData == null ? 0 : mListData.size();
    }

    /**
     * Points the adapter at a new list and redraws every row.
     */
    public void setmListData(List<File> mListData) {
        this.mListData = mListData;
        notifyDataSetChanged();
    }

    /**
     * 1（默认）或 2：两套图标
     */
    public void setmIconStyle(int mIconStyle) {
        this.mIconStyle = mIconStyle;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * 每一行都已选时标题栏显示全选
     */
    public void updateAllSelelcted() {
        // An empty folder counts as not all selected, giving status 0; with three rows and two
        // selected, the loop stops at the first missing path and also gives 0.
        boolean all = getItemCount() > 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (!mSelectedList.contains(mListData.get(i).getAbsolutePath())) {
                all = false;
                break;
            }
        }
        ((MainActivity) mContext).setSelectedAllStatus(all ? 1 : 0);
    }

    public interface OnItemClickListener {
        void click(int position);
    }

    /**
     * Looks up the four row views once per holder so binding does no view lookups.
     */
    static class PathViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivType;
        private final TextView tvName;
        private final TextView tvDetail;
        private final CheckBox cbChoose;

        PathViewHolder(View itemView) {
            super(itemView);
            ivType = itemView.findViewById(R.id.iv_type);
            tvName = itemView.findViewById(R.id.tv_name);
            tvDetail = itemView.findViewById(R.id.tv_detail);
            cbChoose = itemView.findViewById(R.id.cb_choose);
        }
    }
}
