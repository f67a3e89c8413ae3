/*
 * Holds the report of upgrading a template: conversion exceptions grouped under the keys TIPS,
 * MANUAL and ERROR, plus counts and text results. The constructor and setFixTips both make sure
 * each of the three keys maps to a list, so lookups by these keys find a list right after either
 * call; the other fields are plain values.
 */
package kd.bos.print.business.metedata.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.print.business.metedata.transformer.convert.ConversionException;

/**
 * 模板升级报告：按处理方式分类的转换问题（tips 提示，manual 需手工修复，error 不可修复），控件数、
 * 失败控件数、得分、控件转换率和总体说明。
 */
public class MetaUpdatReport {

    /**
     * Keys of fixTips; each maps to its own list.
     */
    public static final String TIPS = "tips";
    public static final String MANUAL = "manual";
    public static final String ERROR = "error";

    private HashMap<String, List<ConversionException>> fixTips = new HashMap<>(4);
    // 控件数
    private int controlsNum;
    // 失败控件数
    private int errorControlsNum;
    // 得分（兼容度）
    private String score;
    // 控件转换率
    private String conversionRate;
    // 总体说明
    private String generalRemark;

    public MetaUpdatReport() {
        fixTips.put(TIPS, new ArrayList<>());
        fixTips.put(MANUAL, new ArrayList<>());
        fixTips.put(ERROR, new ArrayList<>());
    }

    /**
     * Returns the live map, so callers record problems by appending to its lists.
     */
    public HashMap<String, List<ConversionException>> getFixTips() {
        return fixTips;
    }

    /**
     * 读回的报告缺少某类问题时，该类为空列表。
     */
    public void setFixTips(HashMap<String, List<ConversionException>> fixTips) {
        // A null argument is replaced by an empty map; a non-null one is kept and filled in place,
        // so the caller's map gains any missing keys.
        this.fixTips = fixTips == null ? new HashMap<>(4) : fixTips;
        for (String type : new String[] {TIPS, MANUAL, ERROR}) {
            this.fixTips.computeIfAbsent(type, k -> new ArrayList<>());
        }
    }

    public int getControlsNum() {
        return controlsNum;
    }

    public void setControlsNum(int controlsNum) {
        this.controlsNum = controlsNum;
    }

    public int getErrorControlsNum() {
        return errorControlsNum;
    }

    public void setErrorControlsNum(int errorControlsNum) {
        this.errorControlsNum = errorControlsNum;
    }

    /**
     * Score and conversion rate are held as strings, formatted by whoever sets them.
     */
    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getConversionRate() {
        return conversionRate;
    }

    public void setConversionRate(String conversionRate) {
        this.conversionRate = conversionRate;
    }

    public String getGeneralRemark() {
        return generalRemark;
    }

    public void setGeneralRemark(String generalRemark) {
        this.generalRemark = generalRemark;
    }


}
