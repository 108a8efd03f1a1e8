package atg.web.assetmanager.transfer.validators;

import atg.servlet.DynamoHttpServletRequest;

/*  ValidateAlphaNumeric
    This validates an alphanumeric property value such as repositoryId.
    Every value is currently accepted.
-------------------------------------*/
public class ValidateAlphaNumeric extends FieldValidator {

    public static String CLASS_VERSION =
        "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/transfer/validators/ValidateAlphaNumeric.java#2 $$Change: 651448 $";

    //-------------------------------------
    /*  validate
    -------------------------------------*/
    protected ValidateStatus validate(DynamoHttpServletRequest pRequest){
        // Every value passes. The converted value stays the raw string that initialize copied from
        // the value.
        return ValidateStatus.SUCCESS;
    }

}
