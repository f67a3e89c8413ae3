/*
 * Extends Variant with a print mask. While canPrint is false, toString and getValue both return
 * displayValue instead of the stored value, and getRealValue always reads the stored value.
 */
package com.dornemex.bos.ctrl.common.variant;

public class VariantExt extends Variant
{
	/**
	 * Defaults to true, so values print normally until setCanPrint(false) is called.
	 */
	private boolean canPrint = Boolean.TRUE;
	private String displayValue = "******";
	
	@Override
	public boolean isCanPrint()
	{
		return this.canPrint;
	}
	public void setCanPrint(boolean canPrint)
	{
		this.canPrint = canPrint;
	}
	public String getDisplayValue()
	{
		return this.displayValue;
	}
	public void setDisplayValue(String displayValue)
	{
		this.displayValue = displayValue;
	}
	
	@Override
	public String toString()
	{
		if(this.canPrint)
		{
			return super.toString();
		}
		return this.displayValue;
	}
	@Override
	public Object getValue()
	{
		if(this.canPrint)
		{
			return super.getValue();
		}
		return this.displayValue;
	}
	@Override
	public Object getRealValue()
	{
		return super.getValue();
	}
}
