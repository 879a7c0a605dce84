/*
 * Shows a read-only list of File entries in a RecyclerView: each row gets an icon picked by the
 * file's type code, plus its name, formatted size and date. Selection is read from the shared
 * FileActivity.selectedList, but the checkbox is hidden and no listeners are attached, so rows
 * here cannot change it.
 */
package com.telbelio.file;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PopRecyclerAdapter extends RecyclerView.Adapter<ViewHolder> {
    private List<File> list;

    public PopRecyclerAdapter(List<File> list) {
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row the parent's layout params without
        // adding it, since RecyclerView adds the row itself.
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        File file=list.get(position);

        // FOLDER, UNKNOWN and any other type code get the unknown icon.
        switch (file.getType()){
            case Tool.IMG:holder.imgView.setImageResource(R.drawable.image);break;
            case Tool.AUDIO:holder.imgView.setImageResource(R.drawable.audio);break;
            case Tool.VIDEO:holder.imgView.setImageResource(R.drawable.video);break;
            case Tool.PDF:holder.imgView.setImageResource(R.drawable.pdf);break;
            case Tool.WORD:holder.imgView.setImageResource(R.drawable.word);break;
            case Tool.EXCEL:holder.imgView.setImageResource(R.drawable.excel);break;
            case Tool.PPT:holder.imgView.setImageResource(R.drawable.ppt);break;
            case Tool.TXT:holder.imgView.setImageResource(R.drawable.txt);break;
            default:holder.imgView.setImageResource(R.drawable.unknown);break;
        }

        holder.nameView.setText(file.getName());
        // Tool.getSize turns the byte count into text, for example 2048 becomes 2.00KB.
        holder.sizeView.setText(Tool.getSize(file.getSize()));
        holder.dateView.setText(file.getDate());

        holder.cbView.setChecked(FileActivity.selectedList.contains(file));
        holder.cbView.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
