package atg.web.assetmanager.transfer.validators;

import atg.beans.DynamicPropertyConverter;
import atg.beans.DynamicPropertyConverterImpl;
import atg.beans.DynamicPropertyDescriptor;
import atg.servlet.DynamoHttpServletRequest;
import atg.web.assetmanager.AssetManagerResources;

/*  ValidateBoolean
    This validates a boolean property value.
-------------------------------------*/
public class ValidateBoolean extends FieldValidator {

    public static String CLASS_VERSION =
        "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/transfer/validators/ValidateBoolean.java#2 $$Change: 651448 $";

    // Use the DynamicPropertyConverter to convert a String into the java.lang.Boolean
    // objects being imported.
    static final DynamicPropertyConverter CONVERTER = DynamicPropertyConverterImpl.CONVERTER;

    //-------------------------------------
    /*  validate
    -------------------------------------*/
    protected ValidateStatus validate(DynamoHttpServletRequest pRequest){
        DynamicPropertyDescriptor pdesc = getPropertyDescriptor();

        // prime the converted value to be just a copy of the value.
        setConvertedValue(getValue());

        // Null or empty input succeeds without conversion, and the converted value stays null or
        // "".
        if (getValue() != null && getValue().length()>0){
            // it is safe to reference this
            if (!getValue().equalsIgnoreCase("true") && !getValue().equalsIgnoreCase("false")){
                // only "true" or "false" (any case) are accepted
                String msg =
                    AssetManagerResources.format("error.import.validateBoolean",
                                                 pRequest);
                // On failure the converted value is left as the raw string, not null, unlike the
                // date and timestamp validators.
                setMsg(msg);
                return ValidateStatus.FAILURE;
            }
            // Convert this String to an objectified primitive
            Object value = CONVERTER.convertValue(pdesc, getValue());
            // store this as the converted value
            setConvertedValue(value);
        }
        return ValidateStatus.SUCCESS;
    }
}
