/*
 * Holds one timeout both as milliseconds and as 125 ms ticks, and each setter recomputes the other
 * field.
 */
package com.dorravo.architecture.device.zebra;

public class CpclPrinterTimer
{
	private int _iTimeoutMS;			// count in Milliseconds
	public int getTimeoutMS()
	{
		return _iTimeoutMS;
	}
	
	public void setTimeoutMS(int value)
	{
		_iTimeoutMS = value;
		_iTimeout125MS = millisecondsTo125Milliseconds(_iTimeoutMS);
	}
	
	private int _iTimeout125MS;			// count in 125 milliseconds
	public int getTimeout125MS()
	{
		return _iTimeout125MS;
	}
	
	public void setTimeout125MS(int value)
	{
		_iTimeout125MS = value;
		_iTimeoutMS = _iTimeout125MS * 125;
	}
	
	private int millisecondsTo125Milliseconds(int iMilliseconds)
	{
		// Rounds up: 300 ms becomes (300 + 124) / 125 = 3 ticks, though getTimeoutMS still returns
		// 300, not 375.
		return (int)((iMilliseconds + 124) / 125);
	}
		
	public CpclPrinterTimer()
	{
	}
}
