package kd.bos.print.core.service;

/**
 * 附件管理API
 */
public interface IAttachmentService {

    /**
     * 保存打印文件
     *
     * @param url     url
     * @param content 文件内容
     * @return
     */
    String savePrtFile(String url, byte[] content);

    /**
     * 保存打印结果
     *
     * @param prtAttach
     */
    void savePrtResult(PrtAttach prtAttach);

    /**
     * 获取打印结果
     *
     * @param id 打印id
     * @return
     * @see PrtAttach
     */
    PrtAttach getPrtAttach(String id);

    /**
     * 获取图片
     *
     * @param id 业务ID
     * @return
     */
    byte[] getImage(String id);

}
