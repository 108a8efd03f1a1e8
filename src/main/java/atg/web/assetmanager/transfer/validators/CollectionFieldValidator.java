package atg.web.assetmanager.transfer.validators;

/**
 * Base for validators whose property value arrives as several String components. Subclasses fill
 * getComponentValidateResults with one status per component, in the same order as
 * getComponentValues.
 */
public abstract class CollectionFieldValidator extends FieldValidator {
    public static String CLASS_VERSION =
        "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/transfer/validators/CollectionFieldValidator.java#2 $$Change: 651448 $";

    //-------------------------------------
    // A String array, of each component in the property's Collection
    String[] mComponentValues;
    public String[] getComponentValues() {
        return mComponentValues;
    }
    public void setComponentValues(String[] pComponentValues) {
        mComponentValues = pComponentValues;
    }
    //-------------------------------------
    // A ValidateStatus array, of 1 element for each component in the property's Collection
    ValidateStatus[] mComponentValidateResults;
    public ValidateStatus[] getComponentValidateResults(){
        return mComponentValidateResults;
    }
    public void setComponentValidateResults(ValidateStatus[] pComponentValidateResults){
        mComponentValidateResults = pComponentValidateResults;
    }

//-------------------------------------
    /*  FieldValidator.initialize
        This is overridden here so that the mComponentValidateResults field
        is also set back to null before each validation.
    -------------------------------------*/
    public void initialize(){
        super.initialize();
        // Clearing the per-component results here means a run that returns early, for example on
        // an empty component array, reports null instead of the previous run's results.
        setComponentValidateResults(null);
    }

    // Returns true if one of mComponentValues is null or empty, false otherwise
    boolean containsEmptyOrNullValue(){
        String[] compValues = getComponentValues();
        // A null or zero-length array is treated as holding no empty value, so it returns false.
        if (compValues != null && compValues.length > 0){
            for (int i = 0; i < compValues.length; i++) {
                if (compValues[i] == null || compValues[i].length() <= 0) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
