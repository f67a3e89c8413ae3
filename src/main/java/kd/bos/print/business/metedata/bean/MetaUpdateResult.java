/*
 * Bean pairing one source template with its upgrade outcome: the old template's identity and name,
 * a compatibility value, a difference text, the new template's ID and the detailed
 * MetaUpdatReport. It stores only what callers set and has no defaults, so every field starts
 * null.
 */
package kd.bos.print.business.metedata.bean;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 一个旧模板的升级结果：来源模板、兼容度（0~1）、差异说明、新模板ID和升级报告。
 */
public class MetaUpdateResult {

    // 来源模板ID
    private String tplId;
    // 来源模板编码
    private String tplCode;
    // 来源模板名称
    private ILocaleString tplName;
    // 兼容度
    private BigDecimal compatibility;
    // 差异说明
    private String differenceAnalysis;
    // 新模板ID
    private String newTplId;
    // 升级报告
    private MetaUpdatReport metaUpdatReport;

    public String getTplId() {
        return tplId;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    public String getTplCode() {
        return tplCode;
    }

    public void setTplCode(String tplCode) {
        this.tplCode = tplCode;
    }

    public ILocaleString getTplName() {
        return tplName;
    }

    public void setTplName(ILocaleString tplName) {
        this.tplName = tplName;
    }

    /**
     * Held as a BigDecimal, so scale and rounding are whatever the caller used.
     */
    public BigDecimal getCompatibility() {
        return compatibility;
    }

    public void setCompatibility(BigDecimal compatibility) {
        this.compatibility = compatibility;
    }

    public String getDifferenceAnalysis() {
        return differenceAnalysis;
    }

    public void setDifferenceAnalysis(String differenceAnalysis) {
        this.differenceAnalysis = differenceAnalysis;
    }

    public String getNewTplId() {
        return newTplId;
    }

    public void setNewTplId(String newTplId) {
        this.newTplId = newTplId;
    }

    /**
     * The report is stored by reference, so changes to its fixTips lists show through this result.
     */
    public MetaUpdatReport getMetaUpdatReport() {
        return metaUpdatReport;
    }

    public void setMetaUpdatReport(MetaUpdatReport metaUpdatReport) {
        this.metaUpdatReport = metaUpdatReport;
    }


}
