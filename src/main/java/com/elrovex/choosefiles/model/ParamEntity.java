/*
 * Options bundle for the picker, parcelled into the intent and read back by BaseActivity and
 * InnerSdcardFragment. Parcel(in) must read fields in exactly the order writeToParcel writes them;
 * a new field goes at the same place in both, or every later field reads wrong.
 */
package com.elrovex.choosefiles.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 选择页的配置，经 Intent 的 "extra_options" 传给 MainActivity
 */
public class ParamEntity implements Parcelable {
    /**
     * Style resource the activity applies before inflating.
     */
    private int theme;
    /**
     * Checked before chooseMode, so it wins when both are set.
     */
    private boolean mutilyMode;
    private int iconStyle;
    /**
     * Extensions without the dot, matched ignoring case; null or empty shows every file.
     */
    private String[] fileTypes;
    /**
     * Count cap for multi-select; 0 or less means no cap.
     */
    private int maxNum;
    /**
     * A single file tap ends the activity with that file.
     */
    private boolean chooseMode;
    private String btnText;
    /**
     * With fileSize, picks the strict size test: true keeps files longer than fileSize, false
     * shorter; greater false with fileSize 0 keeps no file at all.
     */
    private boolean greater;
    private long fileSize;
    private Long maxSize;
    private boolean needAlbum;
    private String[] extraApps;
    /**
     * Folder where browsing starts and above which it cannot climb.
     */
    private String path;

    public ParamEntity() {
    }

    protected ParamEntity(Parcel in) {
        theme = in.readInt();
        // Booleans travel as one byte each, nonzero meaning true.
        mutilyMode = in.readByte() != 0;
        iconStyle = in.readInt();
        // Paired with writeStringArray, which restores a null array as null.
        fileTypes = in.createStringArray();
        maxNum = in.readInt();
        chooseMode = in.readByte() != 0;
        btnText = in.readString();
        greater = in.readByte() != 0;
        fileSize = in.readLong();
        // Boxed and sent by writeValue/readValue so a null survives the trip; a plain long could
        // not carry it.
        maxSize = (Long) in.readValue(Long.class.getClassLoader());
        needAlbum = in.readByte() != 0;
        extraApps = in.createStringArray();
        path = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(theme);
        dest.writeByte((byte) (mutilyMode ? 1 : 0));
        dest.writeInt(iconStyle);
        dest.writeStringArray(fileTypes);
        dest.writeInt(maxNum);
        dest.writeByte((byte) (chooseMode ? 1 : 0));
        dest.writeString(btnText);
        dest.writeByte((byte) (greater ? 1 : 0));
        dest.writeLong(fileSize);
        dest.writeValue(maxSize);
        dest.writeByte((byte) (needAlbum ? 1 : 0));
        dest.writeStringArray(extraApps);
        dest.writeString(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * getParcelableExtra uses this creator to rebuild the options on the receiving side.
     */
    public static final Creator<ParamEntity> CREATOR = new Creator<ParamEntity>() {
        @Override
        public ParamEntity createFromParcel(Parcel in) {
            return new ParamEntity(in);
        }

        @Override
        public ParamEntity[] newArray(int size) {
            return new ParamEntity[size];
        }
    };

    public int getTheme() {
        return theme;
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    public boolean isMutilyMode() {
        return mutilyMode;
    }

    public void setMutilyMode(boolean mutilyMode) {
        this.mutilyMode = mutilyMode;
    }

    public int getIconStyle() {
        return iconStyle;
    }

    public void setIconStyle(int iconStyle) {
        this.iconStyle = iconStyle;
    }

    public String[] getFileTypes() {
        return fileTypes;
    }

    public void setFileTypes(String[] fileTypes) {
        this.fileTypes = fileTypes;
    }

    public int getMaxNum() {
        return maxNum;
    }

    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
    }

    public boolean isChooseMode() {
        return chooseMode;
    }

    public void setChooseMode(boolean chooseMode) {
        this.chooseMode = chooseMode;
    }

    public String getBtnText() {
        return btnText;
    }

    public void setBtnText(String btnText) {
        this.btnText = btnText;
    }

    public boolean isGreater() {
        return greater;
    }

    public void setGreater(boolean greater) {
        this.greater = greater;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * 所选文件总大小上限（字节），null 为不限
     */
    public Long getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(Long maxSize) {
        this.maxSize = maxSize;
    }

    public boolean isNeedAlbum() {
        return needAlbum;
    }

    public void setNeedAlbum(boolean needAlbum) {
        this.needAlbum = needAlbum;
    }

    public String[] getExtraApps() {
        return extraApps;
    }

    public void setExtraApps(String[] extraApps) {
        this.extraApps = extraApps;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
