/*
 * Rejects a field whose String value is null or empty, returning FAILURE with a localized message,
 * and accepts anything else, even whitespace only; the converted value is left as initialize() set
 * it.
 */
package atg.web.assetmanager.transfer.validators;

import atg.servlet.DynamoHttpServletRequest;
import atg.web.assetmanager.AssetManagerResources;

/*  ValidateNotNull
    This validates the property value comes with something in it.
-------------------------------------*/
public class ValidateNotNull extends FieldValidator {

    public static String CLASS_VERSION =
        "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/transfer/validators/ValidateNotNull.java#2 $$Change: 651448 $";


    //-------------------------------------
    /*  validate
    -------------------------------------*/
    protected ValidateStatus validate(DynamoHttpServletRequest pRequest){
         if (getValue() == null || getValue().length()<=0){
             String msg =
                 AssetManagerResources.format("error.import.validateNotNull",
                                              pRequest);
             // The message is set only on failure, so when called through doValidate() a
             // successful check leaves it null, as initialize() cleared it.
             setMsg(msg);
             return ValidateStatus.FAILURE;
         }
         return ValidateStatus.SUCCESS;
    }

}
