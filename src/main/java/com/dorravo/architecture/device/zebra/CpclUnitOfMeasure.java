package com.dorravo.architecture.device.zebra;

public class CpclUnitOfMeasure
{
	/**
	 * Specifies whether units of measure are Dots, Inches, Millimeters, Centimeters. 
	 */
	public enum In
	{
		/// Indicates units are Dots.
		Dots,

		/// Indicates units are Millimeters.
		Millimeters,

		/// Indicates units are Centimeters.
		Centimeters,

		/// Indicates units are Inches.
		Inches
	};

	/**
	 *  Set units of measure to Dots, Millimeters, Centimeters, or Inches
	 */
	public In unitOfMeasure;

	/**
	 * The command string this class represents.
	 */
	public String getCommand()
	{
		// A null unit and Dots both give IN-DOTS, so dots is the fallback. Every result ends in
		// CRLF.
		String value;

		if (unitOfMeasure == In.Centimeters)
			value = "IN-CENTIMETERS";
		else if (unitOfMeasure == In.Millimeters)
			value = "IN-MILLIMETERS";
		else if (unitOfMeasure == In.Inches)
			value = "IN-INCHES";
		else
			value = "IN-DOTS";		
		
		return value + "\r\n";
	}


	public CpclUnitOfMeasure(In unitOfMeasure)
	{
		this.unitOfMeasure = unitOfMeasure;
	}

}
