/*
 * Binds File entries to checkable rows and keeps the static FileActivity.selectedList in step with
 * each checkbox, capped at FileActivity.MAX_NUM. A row tap flips the box, the box listener edits
 * the selection, and the listener from setListener is told after each accepted change.
 */
package com.telbelio.file;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter<ViewHolder> {

    private List<File> list;
    private FileActivity.CustomerListener listener;

    public RecyclerAdapter(List<File> list){
        this.list=list;
    }

    /**
     * Must be set before any row's checkbox can change, because each accepted change calls it.
     */
    public void setListener(FileActivity.CustomerListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=LayoutInflater.from(parent.getContext()).inflate(R.layout.item,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final File file=list.get(position);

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
        holder.sizeView.setText(Tool.getSize(file.getSize()));
        holder.dateView.setText(file.getDate());

        // The box is restored from the shared selection before this bind's listener is attached,
        // so restoring it does not run the new callback.
        holder.cbView.setChecked(FileActivity.selectedList.contains(file));
        holder.cbView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking always goes through; checking is allowed only while fewer than
                // MAX_NUM files are selected.
                if(!isChecked||FileActivity.selectedList.size()<FileActivity.MAX_NUM){
                    // follow the box state so the reset below does not add the file
                    if(!isChecked)
                        FileActivity.selectedList.remove(file);
                    else if(!FileActivity.selectedList.contains(file))
                        FileActivity.selectedList.add(file);

                    listener.onSelectedFile();
                }else{
                    Toast.makeText(buttonView.getContext(), "不能再选了", Toast.LENGTH_SHORT).show();
                    // Unticking the refused box fires this listener again with isChecked false,
                    // which finds nothing to remove and still notifies the listener.
                    buttonView.setChecked(false);
                }



            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the box to the opposite of the file's selection, so an unselected file gets
                // true, and the check listener then adds it or refuses it.
                holder.cbView.setChecked(!FileActivity.selectedList.contains(list.get(position)));
            }
        });


    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void updateData(List<File> list){
        // Appends to the list object passed to the constructor instead of replacing it, then
        // rebinds every row.
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is only reused for the same position and
        // the file and position its listeners capture keep matching.
        return position;
    }
}
