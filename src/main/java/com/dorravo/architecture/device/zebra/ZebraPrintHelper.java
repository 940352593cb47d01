/*
 * Prints a report over a Bluetooth connection with the Zebra SDK. connect opens a connection to an
 * address and obtains a ZebraPrinter; sendToPrint then writes each report item and disconnects at
 * the end. The printer and connection fields are shared, so connect must succeed before
 * sendToPrint. printReport and doConnectionTest open a fresh connection on each call.
 */
package com.dorravo.architecture.device.zebra;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.dorravo.architecture.device.report.PrintItemBitmap;
import com.dorravo.architecture.device.report.ReportBase;
import com.dorravo.architecture.utilities.SettingsHelper;
import com.zebra.android.comm.BluetoothPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnectionException;
import com.zebra.android.printer.GraphicsUtil;
import com.zebra.android.printer.PrinterLanguage;
import com.zebra.android.printer.ZebraPrinter;
import com.zebra.android.printer.ZebraPrinterFactory;
import com.zebra.android.printer.ZebraPrinterLanguageUnknownException;

import java.util.Arrays;

public class ZebraPrintHelper
{
	/**
	 * The address used by the one-argument connect; it must be set before printReport or
	 * doConnectionTest is called.
	 */
	public String mMacAddress;
	/**
	 * Non-null only after connect reached a connected printer whose language could be read;
	 * disconnect does not clear it.
	 */
	private ZebraPrinter printer;
	private ZebraPrinterConnection zebraPrinterConnection; // This is the actual print connection object

	/// <summary>
	/// Prints the report to the printer at mMacAddress.
	/// </summary>
	public void printReport(Activity activity, ReportBase report)
	{
		// connect returns null on any failure, and disconnect then runs once more.
		printer = connect(activity);
		if (printer != null )
		{
			sendToPrint(activity, (int)ReportBase.PageWidth.TwoInchPrintWidth.getWidth(), (int)ReportBase.PageWidth.TwoInchPrintWidth.getWidth()/3 , report);
		} else
		{
			disconnect();
		}
	}

	public ZebraPrinter connect( Activity activity)
	{
		return connect(activity, mMacAddress);
	}

	/**
	 * Each call replaces the connection field; an earlier connection is not closed here.
	 */
	public ZebraPrinter connect( Activity activity, String macAddress)
	{		
		setStatus("Connecting...", Color.YELLOW);
		zebraPrinterConnection = null;
		zebraPrinterConnection = new BluetoothPrinterConnection(macAddress);
		// The address is saved before the open, so it is stored even when the open fails.
		SettingsHelper.saveBluetoothAddress(activity.getBaseContext(), macAddress);
		try
		{
			zebraPrinterConnection.open();
			setStatus("Connected", Color.GREEN);
		} catch (ZebraPrinterConnectionException e)
		{
			setStatus("Comm Error! Disconnecting", Color.RED);
			disconnect();
		}

		printer = null;

		if (zebraPrinterConnection.isConnected())
		{
			try
			{
				printer = ZebraPrinterFactory.getInstance(zebraPrinterConnection);
				setStatus("Determining Printer Language", Color.YELLOW);
				PrinterLanguage pl = printer.getPrinterControlLanguage();
				setStatus("Printer Language " + pl, Color.BLUE);
				

			} catch (ZebraPrinterConnectionException e)
			{
				setStatus("Unknown Printer Language", Color.RED);
				printer = null;
				// Pauses one second before disconnecting; the method then returns null.
				ThreadSleeper.sleep(1000);
				disconnect();
			} catch (ZebraPrinterLanguageUnknownException e)
			{
				setStatus("Unknown Printer Language", Color.RED);
				printer = null;
				ThreadSleeper.sleep(1000);
				disconnect();
			}
		}

		return printer;
	}

	public boolean isPrinterConnected()
	{
		// printer is only set after a connection has been created, so a non-null printer means the
		// connection field is non-null too.
		return (printer != null && zebraPrinterConnection.isConnected());
	}

	/// <summary>
	/// Disconnect from printer.
	/// </summary>
	public void disconnect()
	{
		try
		{
			setStatus("Disconnecting", Color.RED);
			if (zebraPrinterConnection != null)
			{
				zebraPrinterConnection.close();
			}

			setStatus("Not Connected", Color.RED);
		} catch (ZebraPrinterConnectionException e)
		{
			setStatus("COMM Error! Disconnected", Color.RED);
		}
	}

	private void setStatus(String statusMessage, int color)
	{
		// Status is not displayed anywhere.
	}

	/**
	 * Runs the same steps as printReport.
	 */
	public void doConnectionTest( Activity activity, ReportBase report)
	{
		printer = connect(activity);
		if (printer != null )
		{
			sendToPrint(activity, (int)ReportBase.PageWidth.TwoInchPrintWidth.getWidth(), (int)ReportBase.PageWidth.TwoInchPrintWidth.getWidth()/3 , report);
		} else
		{
			disconnect();
		}
	}

	/// <summary>
	/// Sends each of the report's printing items to the connected printer,
	/// then disconnects.
	/// </summary>
	public void sendToPrint( Activity activity, int imageWidth, int imageHeight, ReportBase report)
	{
		try
		{
			// Requires a successful connect first: a null printer throws here, and that exception
			// is not caught, though the finally block still disconnects.
			GraphicsUtil g = printer.getGraphicsUtil();
			// Items go out in the map's key iteration order; null values and items of any other
			// type are skipped.
			for (String key : report.printingItems.keySet())
			{
				Object item = report.printingItems.get(key);

				if (item != null)
				{
					if (item instanceof CpclLinePrint)
					{
						((CpclLinePrint)item).convertToBytes();
						PrintData printData = ((CpclLinePrint)item).printData;
						// Only the filled part of the buffer is sent; for example, 120 bytes when
						// printByteDataCount is 120.
						byte[] configLabel = Arrays.copyOf(printData.printByteData, printData.printByteDataCount);
						zebraPrinterConnection.write(configLabel);
					}
					else if (item instanceof Bitmap)
					{
						// The two-line prefix is encoded with the platform default charset and
						// written before each image.
						zebraPrinterConnection.write(("! U1 JOURNAL\r\n" +
				                "! U1 SETFF 50 2\r\n").getBytes());
				        
						// Now print it
						g.printImage((Bitmap)item, 0, 0, ((Bitmap)item).getWidth(), ((Bitmap)item).getHeight(), false);
					}
					else if (item instanceof PrintItemBitmap)
					{
						zebraPrinterConnection.write(("! U1 JOURNAL\r\n" +
				                "! U1 SETFF 50 2\r\n").getBytes());
				        
						// Now print it
						g.printImage(((PrintItemBitmap)item).getItem(), 0, 0, ((PrintItemBitmap)item).width, ((PrintItemBitmap)item).height, false);
					}
				}
			}

			setStatus("Sending Data", Color.BLUE);
			// Blocks the calling thread for 20 seconds before the name is read and the connection
			// is closed, so the connection stays open that long after the last write.
			ThreadSleeper.sleep(20000);
			if (zebraPrinterConnection instanceof BluetoothPrinterConnection)
			{
				String friendlyName = ((BluetoothPrinterConnection) zebraPrinterConnection)
						.getFriendlyName();
				setStatus(friendlyName, Color.MAGENTA);
				ThreadSleeper.sleep(500);
			}
		} catch (ZebraPrinterConnectionException e)
		{
			setStatus(e.getMessage(), Color.RED);
		} finally
		{
			// Runs on success and on failure, so every print run ends by asking the connection to
			// close.
			disconnect();
		}
	}

	private static class ThreadSleeper
	{
		public static void sleep(int ms)
		{
			try
			{
				// An interrupt ends the sleep early; its stack trace is printed, and the caller
				// goes on as if the sleep had finished.
				Thread.sleep(ms);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
}
