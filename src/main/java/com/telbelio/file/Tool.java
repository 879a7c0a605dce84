/*
 * Holds shared helpers for the file list: integer type codes, suffix lists that map a file name to
 * one of those codes, and formatters that turn a byte count or a seconds timestamp into display
 * text. The adapters call getSize and switch on these codes; getType never returns FOLDER.
 */
package com.telbelio.file;

import android.icu.text.DecimalFormat;
import android.icu.text.SimpleDateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Tool {

    /**
     * Type codes kept on each File and matched by the adapters' icon switch.
     */
    public static final int FOLDER=1;
    public static final int IMG=2;
    public static final int AUDIO=3;
    public static final int VIDEO=4;
    public static final int PDF=5;
    public static final int WORD=6;
    public static final int EXCEL=7;
    public static final int PPT=8;
    public static final int TXT=9;
    public static final int UNKNOWN=10;

    /**
     * Suffixes are stored lowercase and none appears in two lists, so the order of checks in
     * getType does not change its result.
     */
    private static final List<String> imgList=new ArrayList<String>(){{
        add("webp");
        add("bmp");
        add("pcx");
        add("tif");
        add("gif");
        add("jpeg");
        add("jpg");
        add("tga");
        add("exif");
        add("fpx");
        add("svg");
        add("psd");
        add("cdr");
        add("pcd");
        add("dxf");
        add("ufo");
        add("eps");
        add("ai");
        add("png");
        add("hdri");
        add("raw");
        add("wmf");
        add("flic");
        add("emf");
        add("ico");
    }};
    private static final List<String> audioList=new ArrayList<String>(){{
        add("mp3");
        add("wma");
        add("flac");
        add("aac");
        add("mmf");
        add("amr");
        add("m4a");
        add("ogg");
        add("mp2");
        add("wav");
    }};
    private static final List<String> videoList=new ArrayList<String>(){{
        add("wmv");
        add("asf");
        add("asx");
        add("rm");
        add("rmvb");
        add("mpg");
        add("mpeg");
        add("mpe");
        add("3gp");
        add("mov");
        add("mp4");
        add("m4v");
        add("avi");
        add("dat");
        add("mkv");
        add("flv");
        add("vob");
    }};
    private static final List<String> pdfList=new ArrayList<String>(){{
        add("pdf");
    }};
    private static final List<String> wordList=new ArrayList<String>(){{
        add("doc");
        add("docx");
    }};
    private static final List<String> excelList=new ArrayList<String>(){{
        add("xls");
        add("xlsx");
    }};
    private static final List<String> pptList=new ArrayList<String>(){{
        add("ppt");
        add("pptx");
    }};
    private static final List<String> txtList=new ArrayList<String>(){{
        add("txt");
    }};

    /**
     * 文件大小
     * @param size 字节
     */
    public static String getSize(long size){
        // The pattern prints two decimals and no leading zero, so 1536 becomes 1.50KB and 512
        // becomes 512.00B.
        DecimalFormat df=new DecimalFormat("#.00");

        // Zero is caught first because the pattern would print it as .00.
        if(size==0){
            return "0B";
        }else if(size<1024){
            return df.format((double)size)+"B";
        }else if(size<1024*1024){
            return df.format(size/1024.0)+"KB";
        }else if(size<1024*1024*1024){
            return df.format(size/(1024.0*1024))+"MB";
        }else{
            return df.format(size/(1024.0*1024*1024))+"GB";
        }
    }

    /**
     * 文件类型
     */
    public static int getType(String name){
        if(name==null){
            return UNKNOWN;
        }
        // split trims trailing empty strings, so "notes." gives one part and counts as having no
        // suffix, while ".txt" gives two parts and is TXT.
        String split[]=name.split("\\.");//需要转义
        int length=split.length;

        if(length>1){// <=1说明 没有后缀名
            // Only the text after the last dot counts, so "a.tar.gz" is looked up as gz and ends
            // as UNKNOWN.
            String suffix=split[length-1].toLowerCase();

            if(imgList.contains(suffix))
                return IMG;
            if(audioList.contains(suffix))
                return AUDIO;
            if(videoList.contains(suffix))
                return VIDEO;
            if(pdfList.contains(suffix))
                return PDF;
            if(wordList.contains(suffix))
                return WORD;
            if(excelList.contains(suffix))
                return EXCEL;
            if(pptList.contains(suffix))
                return PPT;
            if(txtList.contains(suffix))
                return TXT;
        }

        return UNKNOWN;
    }

    /**
     * 时间戳(秒) 到 日期
     * yyyy-MM-dd
     */
    public static String calDate(long date){
        // Seconds are multiplied by 1000 because Date takes milliseconds; the day is formatted in
        // the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(date*1000L));
    }
}
