/*
 * Local-broadcast receiver that hands the selected-path list from each broadcast to whatever
 * listener is set; with no listener the broadcast is dropped, and a broadcast lacking the "data"
 * extra passes null.
 */
package com.elrovex.choosefiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * 收已选文件列表的本地广播，交给 OnDataChangedListener
 */
public class FileSelectedBroadcastReceiver extends BroadcastReceiver {

    /**
     * Key that CommonUtils.sendSelectedData puts the list under.
     */
    public static final String EXTRA_DATA = "data";
    private OnDataChangedListener onDataChangedListener;

    public void setOnDataChangedListener(OnDataChangedListener onDataChangedListener) {
        this.onDataChangedListener = onDataChangedListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (onDataChangedListener != null) {
            onDataChangedListener.onDataChanged(intent.getStringArrayListExtra(EXTRA_DATA));
        }
    }

    public interface OnDataChangedListener {
        void onDataChanged(List<String> arrayList);
    }
}
