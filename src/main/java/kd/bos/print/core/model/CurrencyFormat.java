/*
 * Serializable holder of currency display options: flags for uppercase, for showing the currency,
 * its code and its symbol, the symbol and code strings, and inteFormatId. It only stores values,
 * which callers read and apply.
 */
package kd.bos.print.core.model;

import java.io.Serializable;

public class CurrencyFormat implements Serializable {
	
	private boolean uppercase;
	private boolean showCurrency;
	private boolean showCurrencyCode;
	private boolean showCurrencySymbol; 
	private String currencySymbol;
	private String currencyCode;
	/**
	 * Starts at 0L, so the getter returns a non-null value unless null is set, while the other
	 * fields start at false or null.
	 */
	private Long inteFormatId = 0L;
	
	public boolean isShowCurrencyCode() {
		return showCurrencyCode;
	}
	
	public void setShowCurrencyCode(boolean showCurrencyCode) {
		this.showCurrencyCode = showCurrencyCode;
	}
	
	public boolean isShowCurrencySymbol() {
		return showCurrencySymbol;
	}
	
	public void setShowCurrencySymbol(boolean showCurrencySymbol) {
		this.showCurrencySymbol = showCurrencySymbol;
	}
	
	public boolean isUppercase() {
		return uppercase;
	}
	
	public void setUppercase(boolean uppercase) {
		this.uppercase = uppercase;
	}
	
	public boolean isShowCurrency() {
		return showCurrency;
	}
	
	public void setShowCurrency(boolean showCurrency) {
		this.showCurrency = showCurrency;
	}
	
	public String getCurrencySymbol() {
		return currencySymbol;
	}
	
	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}
	
	public Long getInteFormatId() {
		return inteFormatId;
	}
	
	public void setInteFormatId(Long inteFormatId) {
		this.inteFormatId = inteFormatId;
	}
	
	public String getCurrencyCode() {
		return currencyCode;
	}
	
	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}	
	
}
