/*
 * Creates and scales AWT fonts for printing and screen drawing. Each KDFont keeps two sizes: the
 * point size given by callers, returned by getSize, and a size scaled by screen DPI that AWT draws
 * with, returned by getDrawingSize. The static createFont and loadFont methods choose between an
 * installed system family and a font file mapped in font/fonts.properties. loadFontFromJAR
 * resolves print fonts through PrintFontUtil, extracting or downloading their files into the
 * tenant directory from getFontFilesDir and caching the fonts by name. The static flags set by
 * setTableMode and setFormDrawing are shared by every instance and decide what getFont returns.
 */
package com.dornemex.bos.ctrl.swing;

import com.dornemex.bos.ctrl.common.KDToolkit;
import com.dornemex.bos.ctrl.common.util.FileUtil;
import com.dornemex.bos.ctrl.common.util.PrintFontUtil;
import kd.bos.print.core.service.PrtFont;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.font.TextAttribute;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class KDFont extends Font {
	
	private final static Log log = LogFactory.getLog(KDFont.class);
	
    private static final long serialVersionUID = -5008956562051634709L;

    /**
     * Screen DPI, read from KDToolkit on first use; -1 means not read yet. Once read it is kept,
     * so a later DPI change is not seen.
     */
    private static int currentDpi = -1;

    private static int getCurrentDpi() {
        if (currentDpi == -1) {
            currentDpi = KDToolkit.getCurrentDpi();
        }
        return currentDpi;
    }

    public KDFont(String name, int style, int size) {
        // AWT receives the point size (72 per inch) scaled to screen pixels and rounded: size 12
        // at 96 DPI gives 12 * 96 / 72 = 16, while realSize keeps 12.
        super(name, style, Math.round((float)size * getCurrentDpi() / 72f));
        realSize = size;
    }

    public KDFont(Map attributes) {
        super(attributes);
        // Only a numeric SIZE is converted back to points. A missing SIZE, or one of another
        // type, leaves realSize at 0.
        Object obj = attributes.get(TextAttribute.SIZE);
        if (obj instanceof Number) {
            realSize = ((Number) obj).intValue();
            // Reverses the constructor's scaling: SIZE 16 at 96 DPI gives round(16 * 72 / 96) =
            // 12. A fractional SIZE is truncated by intValue before the scaling.
            realSize = Math.round(realSize * 72f / getCurrentDpi());
        }
    }

    /**
     * Point size reported by getSize; the size held by the Font superclass is the DPI-scaled
     * drawing size.
     */
    private int realSize;

    @Override
    public int getSize() {
        return realSize;
    }

    public int getDrawingSize() {
        return super.getSize();
    }

    /**
     * Starts from this font's attributes and overlays only those AWT lists as available whose new
     * value is non-null, so a null entry never clears an existing one. The Map constructor then
     * treats the merged SIZE as a drawing size and converts it back to points for realSize.
     */
    @Override
    public Font deriveFont(Map attributes) {
        Map newAttrs = getAttributes();
        AttributedCharacterIterator.Attribute[] validAttribs = getAvailableAttributes();
        for (int i = 0; i < validAttribs.length; i++) {
            Object obj;
            if ((obj = attributes.get(validAttribs[i])) != null) {
                newAttrs.put(validAttribs[i], obj);
            }
        }
        return new KDFont(newAttrs);
    }

    /**
     * Static, so one setTableMode or setFormDrawing call changes what getFont returns for every
     * KDFont at once.
     */
    private static boolean isTableMode = false;
    private static boolean isFormDrawing = false;
    /**
     * Built on the first getFont call made in form-drawing mode and reused by later calls on this
     * instance.
     */
    private Font formFont = null;

    public static void setTableMode(boolean is) {
        isTableMode = is;
    }

    public static void setFormDrawing(boolean is) {
        isFormDrawing = is;
    }

    /**
     * Returns this font unless form drawing is on and table mode is off. In that case it returns a
     * font derived with realSize, the unscaled point size, in place of the DPI-scaled drawing
     * size.
     */
    public Font getFont() {
        if (!isTableMode) {
            if (isFormDrawing) {
                if (formFont == null) {
                    formFont = this.deriveFont((float)realSize);
                }
                return formFont;
            }
        }
        return this;
    }

    /**
     * 创建字体对象，若为系统字体则直接调用Font构造函数，否则调用loadFont函数
     */
    public static Font createFont(String name, int style, int size) {
        Font font = null;
        try
        {
            // Installed families get DPI scaling with integer division, which truncates: size 11
            // at 96 DPI gives 1056 / 72 = 14, where the KDFont constructor would round to 15.
            // Other names, and any exception here, go to loadFont with the unscaled size.
            if (isSystemDefineFont(name)) //系统字体
            	font = new Font(name, style, size * getCurrentDpi() / 72);
            else//用户字体
                font = loadFont(name, style, size);
        }
        catch (Exception e)
        {
            font = loadFont(name, style, size);
        }
        return font;

    }

    /**
     * Installed families are built straight from the attributes, with no DPI scaling. Other
     * families, and any failure on that path, go to loadFont with a rounded SIZE and a style taken
     * from WEIGHT and POSTURE.
     */
    public static Font createFont(Map attributes) {
        // FAMILY may be absent; a null name matches no installed family and takes the loadFont
        // path.
        String name = (String) attributes.get(TextAttribute.FAMILY);
        int style = Font.PLAIN;
        Font font = null;
        try
        {
            if(isSystemDefineFont(name)) //系统字体
                font = new Font(attributes);
            else//用户字体
            {
                // SIZE must be a Float. If it is missing or of another type the cast throws, and
                // the catch block repeats the same cast, so the exception leaves the method.
                float pointSize = ((Float) attributes.get(TextAttribute.SIZE)).floatValue();
                int size = (int) (pointSize + 0.5); //四舍五入, 参见Font类构造函数的说明
                
                // Only a value equal to WEIGHT_BOLD sets BOLD and only POSTURE_OBLIQUE sets
                // ITALIC; other weights, such as WEIGHT_EXTRABOLD, leave the style plain.
                Object obj;
                //style设置成java.awt.Font能够接受的值，包括java.awt.Font.BOLD、java.awt.Font.ITALIC
                //TextAttribute.WEIGHT_BOLD=2.0f(=bold)
                if ((obj = attributes.get(TextAttribute.WEIGHT)) != null && obj.equals(TextAttribute.WEIGHT_BOLD)) 
                {
                  style |= Font.BOLD;
                }
                //TextAttribute.POSTURE_OBLIQUE=0.2f(=oblique)
                if ((obj = attributes.get(TextAttribute.POSTURE)) != null && obj.equals(TextAttribute.POSTURE_OBLIQUE))
                {
                  style |= Font.ITALIC;
                }
                font = loadFont(name, style, size);
            }
        }
        catch (Exception e)
        {
            // Same conversion as the non-system branch: 10.6 rounds to 11. style is declared
            // outside the try, so bits already set there are simply set again.
            float pointSize = ((Float) attributes.get(TextAttribute.SIZE)).floatValue();
            int size = (int) (pointSize + 0.5); //四舍五入, 参见Font类构造函数的说明

            Object obj;
          //style设置成java.awt.Font能够接受的值，包括java.awt.Font.BOLD、java.awt.Font.ITALIC
            //TextAttribute.WEIGHT_BOLD=2.0f(=bold)
            if ((obj = attributes.get(TextAttribute.WEIGHT)) != null && obj.equals(TextAttribute.WEIGHT_BOLD))
            {
              style |= Font.BOLD;
            }
            //TextAttribute.POSTURE_OBLIQUE=0.2f(=oblique)
            if ((obj = attributes.get(TextAttribute.POSTURE)) != null && obj.equals(TextAttribute.POSTURE_OBLIQUE))
            {
              style |= Font.ITALIC;
            }
            font = loadFont(name, style, size);
            
        }
        return font;
    }

    /**
     * Resolves a print font by name and returns it derived to the requested style and size. Names
     * unknown to PrintFontUtil are replaced by 宋体, which comes from simsun.ttc on the classpath.
     * Other known fonts come from their own file, downloaded when absent. A known font that fails
     * to load falls back to a recursive call for 宋体, and that branch does not recurse again.
     */
    public static Font loadFontFromJAR(String name, int style, int size) {
    	Font font = null;
    	List<PrtFont> fonts = PrintFontUtil.getFonts();
    	// Collectors.toMap throws IllegalStateException if two PrtFont entries share a font name.
    	Map<String, PrtFont> fontMapping = fonts.stream().collect(Collectors.toMap(item -> {
			return item.getFontName();
		}, item -> {
			return item;
		}));
        PrtFont prtFont = fontMapping.get(name);
        
        if(prtFont == null) {
        	name = "宋体";
        }
        
        // A cached font is used with no file check. The final deriveFont applies this call's style
        // and size, so one entry serves every size.
        if(cacheFont.containsKey(name)) {
        	font = cacheFont.get(name);
        }else {
    		String fontDir = KDFont.getFontFilesDir();
    		if(name.equals("宋体")) {
    			String fileName = "simsun.ttc";
    			String fullFontPath = fontDir + File.separatorChar+fileName;
    			File fontFile = new File(fullFontPath);
    			try {
    				// The classpath copy is written into the tenant directory only when the file
    				// is absent; later calls read the existing file.
    				if (!fontFile.exists())
    				{
    					try(InputStream ios = KDFont.class.getClassLoader().getResourceAsStream(fileName);) {
    						fontFile.createNewFile();
    						try(FileOutputStream fos = new FileOutputStream(fontFile);) {
    							// Copies in 1024-byte chunks until read returns -1.
    							byte[] bytes = new byte[1024];
    							int index = 0;
    							while((index = ios.read(bytes)) != -1) {
    								fos.write(bytes, 0, index);
    								fos.flush();
    							}
    							ios.close();
    						}
    					}
    					log.info("打印： 已成功将宋体写入字体目录 :"+ fontFile.getPath());
    				}
    				font = Font.createFont(Font.TRUETYPE_FONT, fontFile);
    				// The cached copy carries BOLD, but the return statement derives again with
    				// the caller's style and size.
    				font = font.deriveFont(Font.BOLD, size);
    				if(!cacheFont.containsKey(font.getFontName())) {
    					cacheFont.put(name, font);
    				}
    			}catch (Exception e) {
    				// On failure font stays null, so the return statement falls back to loadFont
    				// for 宋体.
    				log.error(e);
    				//删掉文件再来一次
    				if((e instanceof FontFormatException || e instanceof IOException) && fontFile.exists()) {
    					fontFile.delete();
    				}
    			}
    		}else {
    			if(prtFont != null) {
    				String fileName = prtFont.getFontFileName();
        			String fileFullName = fontDir + File.separator + fileName;
        			File fontFile = new File(fileFullName);
        			boolean fontExist = fontFile.exists();
        			// A file missing from the tenant directory is fetched by
        			// PrintFontUtil.downloadFont, and the returned file is checked again before
        			// use.
        			if(!fontExist) {
        				fontFile = PrintFontUtil.downloadFont(prtFont);
        				fontExist = fontFile.exists();
        			}
        			if(fontExist) {
        				try{
        					font = Font.createFont(Font.TRUETYPE_FONT, fontFile);
        					// Cached without deriving; the return statement applies style and
        					// size.
        					cacheFont.put(name, font);
        				}catch (Exception e) {
        					log.error("创建字体失败:"+e);
        					//删掉文件再来一次
        					if((e instanceof FontFormatException || e instanceof IOException) && fontFile.exists()) {
        	    				fontFile.delete();
        	    			}
        				}
        			}
    			}
    			// Reached when the file could not be found, fetched or parsed.
    			if(font == null) {
    				font = loadFontFromJAR("宋体", style, size);
    			}
    		}
        }
        
        // If even 宋体 could not be made, loadFont tries the fonts.properties mapping for the same
        // name.
        return font != null?font.deriveFont(style, size):loadFont(name, style, size);
    }
    
    /**
     * Fonts keyed by the requested name, after any replacement by 宋体. It is read and written by
     * loadFontFromJAR, which is not synchronized.
     */
    private static  Map<String, Font> cacheFont = new ConcurrentHashMap<String, Font>();

    /**
     * 加载font目录下的字体
     */
    public synchronized static Font loadFont(String name, int style, int size) {
        // Synchronized, so the one-time load of fontProperties runs once even with concurrent
        // callers. The mapping file is user.dir/font/fonts.properties, but the files it names are
        // read from the tenant directory. Every failure is logged and yields null.
        FileInputStream deffis = null;
        try
        { //fonts.properties格式如下：
          //黑体=ROCK.TTF
          //宋体=SIMSUN.TTC
          //华文仿宋=SIMFANG.TTF
            String filePath = System.getProperty("user.dir"); //取运行时的路径
            filePath = FileUtil.normalize(filePath);
            String fileSeparator = System.getProperty("file.separator"); //取操作系统的文件分隔符
            String fileName = ""; //创建字体文件属性的完全限定文件名

            // Loaded only on the first call; later edits to fonts.properties are not read again.
            if (fontProperties == null)
            {
                fileName = filePath + fileSeparator + "font" + //"font"是字体存放的目录，建议大家使用
                		fileSeparator + "fonts.properties";
                //加载字体对应表
                fontProperties = new Properties();
                deffis = new FileInputStream(fileName);
                fontProperties.load(deffis);
                deffis.close();
            }
            //找到当前租户对应的路径
            String path = getFontFilesDir();
            //获得字体对应的文件名
            String fontNm = fontProperties.getProperty(name);

            // A name with no entry gives a null value, which concatenation turns into the text
            // null at the end of the path.
            fileName = path + fileSeparator + fontNm;
            
            Font font = null;
            try (FileInputStream fis = new FileInputStream(fileName);){
            	try (BufferedInputStream bis = new BufferedInputStream(fis);)
            	{//创建字体
                    // The style and size are applied directly, with no DPI scaling, unlike the
                    // system-font path of createFont.
                    font = Font.createFont(Font.TRUETYPE_FONT, bis);
                    //风格及字号设置
                    font = font.deriveFont(style, size);
            	}
            }catch (Exception e) {
            	log.error(e);
            }
            return font;
        }
        catch (Exception e)
        {
            log.error(e);
            return null;
        }
        finally{
        	// On success deffis was already closed; this second close covers an exception thrown
        	// by load.
        	if(deffis != null) {
        		try {
					deffis.close();
				} catch (IOException e) {
					log.error(e);
				}
        	}
        }
    }

    /**
     * Font-name-to-file mapping from fonts.properties, null until loadFont first runs.
     */
    private static Properties fontProperties = null;
    private static String[] sysFamilyName;

    /**
     * Matches the name exactly, case included, against the family names of the local
     * GraphicsEnvironment. A null name matches none and returns false.
     */
    public synchronized static boolean isSystemDefineFont(String fontFamilyName){
        if (sysFamilyName == null || sysFamilyName.length != 0)
        {
            sysFamilyName = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        }
        for (int i = 0; i < sysFamilyName.length; i ++)
        {
            if (sysFamilyName[i].equals(fontFamilyName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the canonical path of the tenant font directory, creating it and any parents when
     * absent. If canonicalization throws IOException, it logs the error and returns an empty
     * string.
     */
    public static String getFontFilesDir() {
        String result = "";
        String filePath = System.getProperty("user.dir"); //取运行时的路径
        String fileSeparator = System.getProperty("file.separator"); //取操作系统的文件分隔符
        // The directory is user.dir/font/<tenantId>, beside the file font/fonts.properties. It
        // needs a RequestContext for the current request.
        String fileName = filePath + fileSeparator + "font" + //"font"是字体存放的目录，建议大家使用
        		fileSeparator + RequestContext.get().getTenantId();
        fileName = FileUtil.normalize(fileName);
        File file = new File(fileName);
        if(!file.exists()) {
        	file.mkdirs();
        }
        
		try {
			result = file.getCanonicalPath();
		} catch (IOException e) {
			log.error("io",e);
		}
		
		return result;
    }
    
    /**
     * Collects names of regular files directly inside the tenant font directory. Subdirectories
     * are skipped, and a directory that cannot be listed gives an empty set.
     */
    public static Set<String> getFontFileNames()
    {
    	String path = getFontFilesDir();
    	

        Set<String> files = new HashSet();
        if(path.contains("\\")) {
        	path = path.replace('\\', '/');
        }
        File file = new File(path);
        File[] tempList = file.listFiles();

        if(tempList != null) {
        	for (int i = 0; i < tempList.length; i++)
        	{
        		if (tempList[i].isFile())
        		{
        			files.add(tempList[i].getName());
        		}
        	}
        }

        return files;
    }

}
