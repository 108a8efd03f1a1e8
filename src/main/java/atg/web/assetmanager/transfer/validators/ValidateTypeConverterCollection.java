/*
 * Validates a multi-valued import field by checking each component string against the property's
 * type and storing what should be saved as the converted value. A null or empty array passes with
 * a null converted value, and any empty or null entry fails at once. For a Map property, each
 * "key=value" entry has only its value test-converted to the component type. Boolean maps also get
 * their values rewritten from true/false to 1/0. Any other property type converts the whole array
 * in one call through the descriptor. An IllegalArgumentException from any conversion clears the
 * result and returns FAILURE with a message naming the property type.
 */
package atg.web.assetmanager.transfer.validators;

import atg.beans.DynamicPropertyConverter;
import atg.beans.DynamicPropertyConverterImpl;
import atg.beans.DynamicPropertyDescriptor;
import atg.servlet.DynamoHttpServletRequest;
import atg.web.assetmanager.AssetManagerResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//-------------------------------------
public class ValidateTypeConverterCollection
     extends CollectionFieldValidator 
{
  //-------------------------------------
  // class version string
  public static String CLASS_VERSION = 
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/transfer/validators/ValidateTypeConverterCollection.java#2 $$Change: 651448 $";

  static final DynamicPropertyConverter CONVERTER = DynamicPropertyConverterImpl.CONVERTER;

  //-------------------------------------
  public ValidateTypeConverterCollection()
  {
  }

  //-------------------------------------
  protected ValidateStatus validate(DynamoHttpServletRequest pRequest)
  {
    // Cleared up front so that early returns and failures never expose a value from an earlier
    // validation.
    setConvertedValue(null);
    if ((getComponentValues() == null) || (getComponentValues().length==0)) {
      return ValidateStatus.SUCCESS;
    }
    DynamicPropertyDescriptor pdesc = getPropertyDescriptor();

    if (containsEmptyOrNullValue()) {
      String msg = AssetManagerResources.format("error.import.validateEmptyValueCollection", 
                                           pRequest);
      setMsg(msg);
      return ValidateStatus.FAILURE;
    }

    try {

	//retrieve the false or true values that need to be converted into 0 or 1 for boolean Map
        List boolMapValuePairs = null;

	// Only Map properties take the per-entry path. Lists, arrays and other types go to the single
	// descriptor-based conversion in the else branch.
	if (Map.class.isAssignableFrom(pdesc.getPropertyType())){
 	    Class componentType = pdesc.getComponentPropertyType();
            for (int i=0; ((getComponentValues() != null) && (i < getComponentValues().length)); i++) {
	        String keyValuePair = getComponentValues()[i];
		// Splits at the first '=', so a key cannot contain '=' but a value can. For example,
		// "k=a=b" gives key "k" and value "a=b". Entries with no '=' are neither checked nor
		// rewritten.
		int indexOfEqual = keyValuePair.indexOf("=");
		if(indexOfEqual != -1){
		    String theKey = keyValuePair.substring(0, indexOfEqual);
		    String theValue = keyValuePair.substring(indexOfEqual + 1);

		    //if the component is a boolean Map, then convert "false" to 0 and "true" to 1
		    if(componentType.getName().equals("java.lang.Boolean")){
			String boolMapValue = null;
			// Matching ignores case. "TRUE" and "False" become "1" and "0", and any other value
			// adds nothing to the rewritten list.
			if(theValue.equalsIgnoreCase("true")){
			    boolMapValue = new String("1");
			}else if(theValue.equalsIgnoreCase("false")){
			    boolMapValue = new String("0");
			}

			if(boolMapValue != null){
			    if(boolMapValuePairs == null){
				boolMapValuePairs = new ArrayList();
			    }
			    boolMapValuePairs.add(new String(theKey + "=" + boolMapValue));
			}
		    }

		    // The result is discarded. The call is made only so that a value that does not fit the
		    // component type throws and fails the field. Boolean values are checked in their
		    // original true/false form, not the rewritten 1/0.
		    CONVERTER.convertValue(componentType,theValue);
		}
		
            }

	    //if we have a boolean Map, then return a modified list of key,value pairs
	    if(boolMapValuePairs != null){
		// For ["a=TRUE","b=false"] this stores ["a=1","b=0"]. If no entry was true or false, the
		// raw array is stored instead.
		setConvertedValue(boolMapValuePairs);
	    } else {
		setConvertedValue(getComponentValues());
	    }
	}else {
	    Object value = CONVERTER.convertValue(pdesc,getComponentValues());
	    setConvertedValue(value);
	}
    }
    catch (IllegalArgumentException iae) {
      String type = pdesc.getPropertyType().getName();
      String msg = AssetManagerResources.format("error.import.validateTypeConvert",type,pRequest);
      setConvertedValue(null);
      setMsg(msg);
      return ValidateStatus.FAILURE;
    }
    return ValidateStatus.SUCCESS;
  }

};
