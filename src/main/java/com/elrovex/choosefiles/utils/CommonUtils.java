/*
 * Static helpers for the picker's pages: two wrap InputMethodManager for the soft keyboard, and
 * one broadcasts the shared selection list locally under the action
 * "receiver_action_data_callback".
 */
package com.elrovex.choosefiles.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elrovex.choosefiles.FileSelectedBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

public class CommonUtils {

    /**
     * 收起软键盘
     */
    public static void hideInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard hides whichever view in the window
        // holds focus.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * 软键盘是否正为 editText 输入
     */
    public static boolean isSHowKeyboard(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // True only when editText is the view the input method is serving.
        return imm.isActive(editText);
    }

    /**
     * 把已选列表本身发给 MainActivity：本地广播不序列化，收到的是同一个列表
     */
    public static void sendSelectedData(List<String> list, Activity activity) {
        Intent intent = new Intent("receiver_action_data_callback");
        // The cast throws ClassCastException unless the list passed in is an ArrayList.
        intent.putStringArrayListExtra(FileSelectedBroadcastReceiver.EXTRA_DATA, (ArrayList<String>) list);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
}
