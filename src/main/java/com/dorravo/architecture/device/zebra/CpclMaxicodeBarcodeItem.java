/*
 * Builds a MaxiCode barcode block: the position, then optional tag fields, then ENDMAXICODE. The
 * UPS5 field decides which of two tag groups is emitted. One is the on-tags inner object, with its
 * shipping fields and separator characters. The other is the off-tags object with a single message
 * tag. Callers fill the public fields, including those inside ups5OnTags and ups5OffTags, then
 * call getCommand, which rebuilds the whole text each time.
 */
package com.dorravo.architecture.device.zebra;

public class CpclMaxicodeBarcodeItem 
 {
	  public CpclFieldCoordinate coordinate = new CpclFieldCoordinate();

      /**
       * Each tag field is created with only its tag name; getCommand concatenates their getCommand
       * outputs, so every optional field contributes whatever text it renders for its current
       * value.
       */
      public CpclBarcodeOptionalFieldLineTerminated<String> post = new CpclBarcodeOptionalFieldLineTerminated("POST");
      
      public CpclBarcodeOptionalFieldLineTerminated<String> countryCode = new CpclBarcodeOptionalFieldLineTerminated("CC");

      public CpclBarcodeOptionalFieldLineTerminated<String> serviceClass = new CpclBarcodeOptionalFieldLineTerminated("SC");

      public CpclBarcodeOptionalFieldLineTerminated<Integer> useUps5Tags = new CpclBarcodeOptionalFieldLineTerminated("UPS5");

      public CpclBarcodeOptionalFieldLineTerminated<Integer> zipper = new CpclBarcodeOptionalFieldLineTerminated("ZIPPER");

      public CpclBarcodeOptionalFieldLineTerminated<Byte> fillCharacter = new CpclBarcodeOptionalFieldLineTerminated("FILLC");

      public CpclMaxicodeBarcodeItem()
      {
      }

      public  CpclMaxicodeBarcodeItem(double xCoordinate, double yCoordinate)
      {
          coordinate.setX(xCoordinate);
          coordinate.setY(yCoordinate);
      }

      private String command = "";
     
      
      /**
       * Order is fixed: coordinate, POST, CC, SC, UPS5, the chosen tag group, ZIPPER, FILLC, then
       * the end marker.
       */
      public String getCommand()
      {
          command = "";
          command += "BARCODE MAXICODE " + coordinate.getCommand();
          command += post.getCommand() + countryCode.getCommand() + serviceClass.getCommand() + useUps5Tags.getCommand();

          // The length check short-circuits, so getVal is only consulted when the UPS5 field
          // rendered text; a value of 1 selects the on-tags, while 0 or any other value falls to
          // the MSG branch.
          if (useUps5Tags.getCommand().length() > 0 && useUps5Tags.getVal() == 1)
          {
              // Tags are appended in this fixed order, ending with the EOT, GS and RS separator
              // fields.
              command += ups5OnTags.lowPriorityMessageHeader.getCommand() + ups5OnTags.transportationDataFormatHeader.getCommand() +
                      ups5OnTags.trackingNumber.getCommand() + ups5OnTags.standardCarrierAlphaCode.getCommand() +
                      ups5OnTags.shipper.getCommand() + ups5OnTags.pickDay.getCommand() + ups5OnTags.shipId.getCommand() +
                      ups5OnTags.packageNofX.getCommand() + ups5OnTags.weight.getCommand() + ups5OnTags.validateAddress.getCommand() +
                      ups5OnTags.streetAddress.getCommand() + ups5OnTags.city.getCommand() + ups5OnTags.state.getCommand() + ups5OnTags.extraUserDefinedFields.getCommand() +
                      ups5OnTags.endOfTransmissionCharacter.getCommand() + ups5OnTags.fieldSeparatorCharacter.getCommand() + ups5OnTags.formatTypeSeparator.getCommand();
          }

          else
          {
              // Only the MSG field is used when UPS5 mode is off, so anything set in ups5OnTags is
              // ignored here.
              command += ups5OffTags.lowPriorityMessage.getCommand();
          }

          command += zipper.getCommand() + fillCharacter.getCommand();

          // The CRLF before ENDMAXICODE starts a new line for the end marker, and the trailing
          // CRLF ends it.
          command += "\r\nENDMAXICODE\r\n";


          return command;
      }

      
      /**
       * Non-static inner classes, so each instance belongs to an enclosing barcode item; the
       * fields below create one of each per item.
       */
      public class CpclMaxicodeUps5OffTags
      {
          public  CpclBarcodeOptionalFieldLineTerminated<String> lowPriorityMessage = new CpclBarcodeOptionalFieldLineTerminated("MSG");
      }

      /**
       * Tag fields for UPS5 mode; the last three are typed Byte for the separator characters, the
       * rest String.
       */
      public class CpclMaxicodeUps5OnTags
      {
    	  public  CpclBarcodeOptionalFieldLineTerminated<String> lowPriorityMessageHeader = new CpclBarcodeOptionalFieldLineTerminated("LPMS");
    	  public  CpclBarcodeOptionalFieldLineTerminated<String> transportationDataFormatHeader = new CpclBarcodeOptionalFieldLineTerminated("HEAD");
    	  public  CpclBarcodeOptionalFieldLineTerminated<String> trackingNumber = new CpclBarcodeOptionalFieldLineTerminated("TN");
    	  public  CpclBarcodeOptionalFieldLineTerminated<String> standardCarrierAlphaCode = new CpclBarcodeOptionalFieldLineTerminated("SCAC");
    	  public  CpclBarcodeOptionalFieldLineTerminated<String> shipper = new CpclBarcodeOptionalFieldLineTerminated("SHIPPER");
    	  public  CpclBarcodeOptionalFieldLineTerminated<String> pickDay = new CpclBarcodeOptionalFieldLineTerminated("PICKDAY");
    	  public  CpclBarcodeOptionalFieldLineTerminated<String> shipId = new CpclBarcodeOptionalFieldLineTerminated("SHIPID");
    	  public  CpclBarcodeOptionalFieldLineTerminated<String> packageNofX = new CpclBarcodeOptionalFieldLineTerminated("NX");
    	  public  CpclBarcodeOptionalFieldLineTerminated<String> weight = new CpclBarcodeOptionalFieldLineTerminated("WEIGHT");
    	  public  CpclBarcodeOptionalFieldLineTerminated<String> validateAddress = new CpclBarcodeOptionalFieldLineTerminated("VAL");
    	  public  CpclBarcodeOptionalFieldLineTerminated<String> streetAddress = new CpclBarcodeOptionalFieldLineTerminated("STADDR");
    	  public  CpclBarcodeOptionalFieldLineTerminated<String> city = new CpclBarcodeOptionalFieldLineTerminated("CITY");
    	  public  CpclBarcodeOptionalFieldLineTerminated<String> state = new CpclBarcodeOptionalFieldLineTerminated("ST");
    	  public  CpclBarcodeOptionalFieldLineTerminated<String> extraUserDefinedFields = new CpclBarcodeOptionalFieldLineTerminated("EXTRA");
    	  public  CpclBarcodeOptionalFieldLineTerminated<Byte> endOfTransmissionCharacter = new CpclBarcodeOptionalFieldLineTerminated("EOT");
    	  public  CpclBarcodeOptionalFieldLineTerminated<Byte> fieldSeparatorCharacter = new CpclBarcodeOptionalFieldLineTerminated("GS");
    	  public  CpclBarcodeOptionalFieldLineTerminated<Byte> formatTypeSeparator = new CpclBarcodeOptionalFieldLineTerminated("RS");
      }
      
      /**
       * Both groups always exist, so callers can fill either, but only one is rendered, chosen by
       * useUps5Tags.
       */
      public CpclMaxicodeUps5OffTags ups5OffTags = new CpclMaxicodeUps5OffTags();

      public CpclMaxicodeUps5OnTags ups5OnTags = new CpclMaxicodeUps5OnTags();
      
 }
