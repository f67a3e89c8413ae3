package kd.bos.print.core.execute.render.painter;

/**
 * Base for painters that draw a whole paper. fileIndex picks the PDF file the paper goes to and
 * stays 0 until it is set.
 */
public abstract class APaperPainter<T> extends BasePainter<T> {

    private int fileIndex;// 文件序号

    /**
     * 获得实际的页码，默认返回 0
     *
     * @return 页码
     */
    public int getPageIndex() {
        // Subclasses that know their real page override this.
        return 0;
    }
    
    
	/**
	 * 模板标识
	 * @return tplKey
	 */
	public String getTplKey() {
		return "";
	}
	/**
	 * 模板名称
	 * @return tplName
	 */
	public String getTplName() {
        return "";
    }
    
    
	/**
	 * 文件序号
	 * @return fileIndex
	 */
	public int getFileIndex() {
		return fileIndex;
	}
	
	/**
	 * 文件序号
	 * @param fileIndex 文件序号
	 */
	public void setFileIndex(int fileIndex) {
		this.fileIndex = fileIndex;
	}
	
}
