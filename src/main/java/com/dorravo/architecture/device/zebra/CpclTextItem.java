package com.dorravo.architecture.device.zebra;

/**
 * Completes the parent's TEXT head by appending the text, CR LF and then the count field's
 * command.
 */
public class CpclTextItem extends CpclTextCommand
{
	private String _Command = "";

	public CpclTextItem()
	{

	}

	public CpclTextItem(CpclTextOrientation orient, String fontName, int fontSize,
			double xCoordinate, double yCoordinate, String text)
	{
		// Stores the enum's degree code, which the parent turns into the TEXT suffix.
		fieldOrientation.orient = orient.getCode();
		cFont.setName(fontName);
		cFont.setSize(fontSize);
		coordinate.setX(xCoordinate);
		coordinate.setY(yCoordinate);
		this.text = text;
	}

	@Override
	public String getCommand()
	{
		_Command = super.getCommand() + " " + text + "\r\n" + count.getCommand();
		
		return _Command;
	}

}
