/*
 * Abstract base for printable text objects that holds their text and number formatting settings.
 * These cover adjust-height, divide-by-character settings, zero suppression, percentage, thousands
 * separator, format strings, precision, native type, currency format and formula data. Each
 * setting is a plain field behind an overridden getter and setter from ITextSupport or
 * ICurrencySupport. Only the divide model is built on demand.
 */
package kd.bos.print.core.model.designer;

import java.util.List;

import kd.bos.print.core.ctrl.kdf.util.render.r1print.DivideModel;
import kd.bos.print.core.ctrl.kdf.util.render.r1print.ICurrencySupport;
import kd.bos.print.core.model.CurrencyFormat;
import kd.bos.print.core.model.designer.common.AbstractR1PrintObjectWidthData;
import kd.bos.print.core.model.designer.common.ITextSupport;

public abstract class AbstractTextObject extends AbstractR1PrintObjectWidthData implements ITextSupport, ICurrencySupport{
	
	private boolean isAdjustHeight;
	
	/**
	 * Starts at -1 rather than 0 until a value is set.
	 */
	private int divideCharNums = -1;   //字符个数分列数
	
	private DivideModel divideModel; 
	
	private boolean ignoreZero;

	private boolean ignoreTailZero;
	
	private String textFormat;

	private boolean showPercentage;

	private boolean thousandSplit;

	private String format;

	// 精度
	private int precision;

	private String nativeType;
	
	/**
	 * Has no default, so getCurrencyFormat returns null until it is set, unlike getDivideModel.
	 */
	private CurrencyFormat _currencyFormat;
	
	private List<Object> formulaData;
	
	@Override
	public int getDivideCharNums() {
		return divideCharNums;
	}

	@Override
	public void setDivideCharNums(int divideCharNums) {
		this.divideCharNums = divideCharNums;
	}

	@Override
	public DivideModel getDivideModel() {
		// Built on first use, so this getter never returns null. After setDivideModel(null), the
		// next call builds a fresh empty DivideModel.
		if(divideModel == null) {
			divideModel = new DivideModel();
		}
		return divideModel;
	}

	@Override
	public void setDivideModel(DivideModel divideModel) {
		this.divideModel = divideModel;
	}
	
	@Override
	public boolean isIgnoreZero() {
		return ignoreZero;
	}

	@Override
	public void setIgnoreZero(boolean ignoreZero) {
		this.ignoreZero = ignoreZero;
	}

	@Override
	public boolean isIgnoreTailZero() {
		return ignoreTailZero;
	}

	@Override
	public void setIgnoreTailZero(boolean ignoreTailZero) {
		this.ignoreTailZero = ignoreTailZero;
	}

	@Override
	public boolean isAdjustHeight() {
		return isAdjustHeight;
	}

	@Override
	public void setAdjustHeight(boolean isAdjustHeight) {
		this.isAdjustHeight = isAdjustHeight;
	}

	@Override
	public boolean isShowPercentage() {
		return showPercentage;
	}

	@Override
	public void setShowPercentage(boolean showPercentage) {
		this.showPercentage = showPercentage;
	}

	@Override
	public boolean isThousandSplit() {
		return thousandSplit;
	}

	@Override
	public void setThousandSplit(boolean thousandSplit) {
		this.thousandSplit = thousandSplit;
	}

	@Override
	public String getTextFormat() {
		return textFormat;
	}

	@Override
	public void setTextFormat(String textFormat) {
		this.textFormat = textFormat;
	}

	@Override
	public String getFormat() {
		return format;
	}

	@Override
	public void setFormat(String format) {
		this.format = format;
	}

	@Override
	public int getPrecision() {
		return precision;
	}

	@Override
	public void setPrecision(int precision) {
		this.precision = precision;
	}

	@Override
	public String getNativeType() {
		return nativeType;
	}

	@Override
	public void setNativeType(String nativeType) {
		this.nativeType = nativeType;
	}
	
	@Override
	public CurrencyFormat getCurrencyFormat() {
		return _currencyFormat;
	}
	
	@Override
	public void setCurrencyFormat(CurrencyFormat _currencyFormat) {
		this._currencyFormat = _currencyFormat;
	}
	
	@Override
	public List<Object> getFormulaData() {
		return formulaData;
	}
	
	@Override
	public void setFormulaData(List<Object> formulaData) {
		// Keeps the caller's list itself, so later changes to that list show through
		// getFormulaData.
		this.formulaData = formulaData;
	}
}
