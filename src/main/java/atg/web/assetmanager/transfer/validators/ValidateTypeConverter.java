/*
 * Converts one imported string field to the Java type of its property descriptor, keeping the
 * result as the field's converted value, and reports FAILURE with a localized message when the
 * converter rejects the text.
 */
package atg.web.assetmanager.transfer.validators;

import atg.beans.DynamicPropertyConverter;
import atg.beans.DynamicPropertyConverterImpl;
import atg.beans.DynamicPropertyDescriptor;
import atg.servlet.DynamoHttpServletRequest;
import atg.web.assetmanager.AssetManagerResources;

public class ValidateTypeConverter
     extends FieldValidator 
{
  //-------------------------------------
  // class version string
  public static String CLASS_VERSION = 
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/transfer/validators/ValidateTypeConverter.java#2 $$Change: 651448 $";

  static final DynamicPropertyConverter CONVERTER = DynamicPropertyConverterImpl.CONVERTER;

  //-------------------------------------
  public ValidateTypeConverter()
  {
  }

  //-------------------------------------
  protected ValidateStatus validate(DynamoHttpServletRequest pRequest)
  {
    DynamicPropertyDescriptor pdesc = getPropertyDescriptor();
    // The raw string is stored first, so a null or empty value skips conversion, stays as the
    // converted value itself, and still returns SUCCESS.
    setConvertedValue(getValue());
    if ( (getValue() != null) && (getValue().length()>0) ) {
      try {
	Object value = CONVERTER.convertValue(pdesc,getValue());
	setConvertedValue(value);
      }
      catch (IllegalArgumentException iae) {
	// The message names the property's declared type. The converted value is cleared so a failed
	// field leaves no partial result behind.
	String type = pdesc.getPropertyType().getName();
	String msg = AssetManagerResources.format("error.import.validateTypeConvert",type,pRequest);
	setConvertedValue(null);
	setMsg(msg);
	return ValidateStatus.FAILURE;
      }
    }
    return ValidateStatus.SUCCESS;
  }

};
