/*
 * Looks up the row's icon, three text views and checkbox once per inflated item view, so binding
 * sets them directly; each id must exist in the inflated layout or its field is null.
 */
package com.telbelio.file;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ViewHolder extends RecyclerView.ViewHolder {

    public ImageView imgView;
    public TextView nameView,sizeView,dateView;
    public CheckBox cbView;

    public ViewHolder(View itemView) {
        super(itemView);
        imgView=itemView.findViewById(R.id.item_img);
        nameView=itemView.findViewById(R.id.item_name);
        sizeView=itemView.findViewById(R.id.item_size);
        dateView=itemView.findViewById(R.id.item_date);
        cbView=itemView.findViewById(R.id.item_cb);
    }
}
