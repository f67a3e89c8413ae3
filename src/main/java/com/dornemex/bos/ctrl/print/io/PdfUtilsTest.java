/*
 * Runs a standalone HTML conversion check: main creates an instance, gets markup from content2Html
 * and hands it to html2Pdf. content2Html starts from a fixed, complete HTML document whose body
 * sets the SimSun font family, and rewrites its line breaks as self-closing tags before returning
 * it.
 */
package com.dornemex.bos.ctrl.print.io;

public class PdfUtilsTest {


    private final static String CONTENT = "<p class=\"ql-align-center\"><strong>合同内容测试</strong></p><p><strong>甲方(出租方) :</strong></p><p><strong>乙方(承租方) :</strong></p><p>甲乙双方就乙方租赁甲方电梯轿厢设置看板媒体(以下简称“看板”)、刊发广告一</p><p>事进行友好协商，达成以下条款，双方共同执行:</p><p class=\"ql-align-center\"><strong>第一条租赁地点</strong></p><p>甲方同意将市区花园(大厦/小区)共部电梯租赁给乙方设置看板，刊发广告。</p><p class=\"ql-align-center\"><strong>第二条设置方式和范围</strong></p><p>1、看板设置于电梯轿厢壁上(超薄型，厚度不超过2cm、长度:、宽度: ;)，用</p><p>粘贴或敷膜方式贴在轿厢壁上，共三面(左、中、右)，</p><p>2、采用进口美国3m技术贴敷在电梯厅门上; (学生打架调解协议书)</p><p>3、电梯轿厢(面向电梯i ]及出梯门时目光所能触及的轿厢壁)。</p><p class=\"ql-align-center\"><strong>第三条设置内容</strong></p><p>1、公益广告(包括社区文化建设、公民道德规范、防火、防盗知识、保健小常识、</p><p>生活小窍门等) ;</p><p>2、商业广告(广告内容必须符合国家广告法的规定，不得发布不宜单位、社区和家<img style='width : 50' src='https://img95.699pic.com/photo/50055/5642.jpg_wh860.jpg' /></p><p>庭的广告，更不得发布影响少年儿童身心健康的广告) ;</p><p class=\"ql-align-right\"><br></p>";

    /**
     * Wraps the same paragraph markup as CONTENT in html, head and body elements, so the string is
     * already a full document.
     */
    private final static String COMPLETE_CONTENT = "<html><head></head><body style=\"font-family: SimSun;\"><p class=\"ql-align-center\"><strong>合同内容测试</strong></p><p><strong>甲方(出租方) :</strong></p><p><strong>乙方(承租方) :</strong></p><p>甲乙双方就乙方租赁甲方电梯轿厢设置看板媒体(以下简称“看板”)、刊发广告一</p><p>事进行友好协商，达成以下条款，双方共同执行:</p><p class=\"ql-align-center\"><strong>第一条租赁地点</strong></p><p>甲方同意将市区花园(大厦/小区)共部电梯租赁给乙方设置看板，刊发广告。</p><p class=\"ql-align-center\"><strong>第二条设置方式和范围</strong></p><p>1、看板设置于电梯轿厢壁上(超薄型，厚度不超过2cm、长度:、宽度: ;)，用</p><p>粘贴或敷膜方式贴在轿厢壁上，共三面(左、中、右)，</p><p>2、采用进口美国3m技术贴敷在电梯厅门上; (学生打架调解协议书)</p><p>3、电梯轿厢(面向电梯i ]及出梯门时目光所能触及的轿厢壁)。</p><p class=\"ql-align-center\"><strong>第三条设置内容</strong></p><p>1、公益广告(包括社区文化建设、公民道德规范、防火、防盗知识、保健小常识、</p><p>生活小窍门等) ;</p><p>2、商业广告(广告内容必须符合国家广告法的规定，不得发布不宜单位、社区和家<img style='width : 50' src='https://img95.699pic.com/photo/50055/5642.jpg_wh860.jpg' /></p><p>庭的广告，更不得发布影响少年儿童身心健康的广告) ;</p><p class=\"ql-align-right\"><br></p></body></html>";

    public static void main(String[] arg) throws Exception {
        PdfUtilsTest pdfUtils = new PdfUtilsTest();
        // content2Html must run before html2Pdf, because its return value is the only input
        // html2Pdf receives.
        String result = pdfUtils.content2Html();
        pdfUtils.html2Pdf(result);
    }

    protected void html2Pdf(String content) throws Exception {
    }

    protected String content2Html() {
        // Only COMPLETE_CONTENT is read here. For example, the closing "<p
        // class=\"ql-align-right\"><br></p>" becomes "...<br/></p>", while the img tag, already
        // ending in " />", is left as is.
        String result = COMPLETE_CONTENT;
        // 将<br>替换为自闭合标签<br/>
        result = result.replace("<br>", "<br/>");
        return result;
    }

    /**
     * Returns null, so any caller must treat the stylesheet bytes as absent.
     */
    protected byte[] getCssFile() throws Exception {
        return null;
    }

}
