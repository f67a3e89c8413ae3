/*
 * Plain data holder for one print-template resource row, with a getter and setter per field and no
 * other logic. getData and setData pass the same array without copying it, so changing a returned
 * array changes the bean. A resource carries its content either inline in data or through url, and
 * printtplid ties it to the template that owns it.
 */
package kd.bos.print.business.metedata.bean;

import java.util.Date;

/**
 * 模板资源（打印资源 bos_print_resource）：模板用到的图片、字体等文件。内容或存在资源中（data），或存在
 * 附件文件服务中（url）。
 */
public class TplResource {

    /**
     * 资源ID
     */
    private long rcId;

    /**
     * 文件内容，文件存在文件服务中时为null
     */
    private byte[] data;

    /**
     * 文件在附件文件服务中的路径，内容存在资源中时为空格
     */
    private String url;

    /**
     * File name of the resource. The suffix is also held separately in filetype.
     */
    private String filename;

    /**
     * 使用范围
     */
    private String powerscope;

    /**
     * 资源类型：1 图片，3 字体
     */
    private String type;

    /**
     * 文件类型（后缀）
     */
    private String filetype;

    /**
     * 所属模板ID
     */
    private String printtplid;

    /**
     * ID of the creating user. As a primitive long it defaults to 0, so 0 stands for unset rather
     * than null.
     */
    private long creatorid;

    /**
     * Stays null until a caller sets it, because nothing here fills it in.
     */
    private Date createtime;

    /**
     * 文件大小（字节）
     */
    private int filesize;

    public long getRcId() {
        return rcId;
    }

    public void setRcId(long rcId) {
        this.rcId = rcId;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getPowerscope() {
        return powerscope;
    }

    public void setPowerscope(String powerscope) {
        this.powerscope = powerscope;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public String getPrinttplid() {
        return printtplid;
    }

    public void setPrinttplid(String printtplid) {
        this.printtplid = printtplid;
    }

    public long getCreatorid() {
        return creatorid;
    }

    public void setCreatorid(long creatorid) {
        this.creatorid = creatorid;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public int getFilesize() {
        return filesize;
    }

    /**
     * Holds byte counts up to Integer.MAX_VALUE. A value of 0 is the same for an empty file and an
     * unset size.
     */
    public void setFilesize(int filesize) {
        this.filesize = filesize;
    }
}
