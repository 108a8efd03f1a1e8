package atg.web.assetmanager.transfer.validators;

import atg.beans.DynamicPropertyDescriptor;
import atg.repository.RepositoryItemDescriptor;
import atg.servlet.DynamoHttpServletRequest;

/*  This is the base class for all the typed "Validate" classes
    like ValidateRepItemList, ValidateDate, etc.
    This has an inner enum called ValidateStatus and derived classes
    return this from the doValidate() method as a success/failure indicator of
    this validation.
    This also holds other information about a property's value, such as the
    property's descriptor and the property's String value.
-------------------------------------*/
public abstract class FieldValidator {
    public static String CLASS_VERSION =
        "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/transfer/validators/FieldValidator.java#2 $$Change: 651448 $";

    //-------------------------------------
    // Inner enum used for return value from validate call

    public static enum ValidateStatus {
        /**
         * worstValidateStatus ranks these statuses by explicit comparison, not by declaration
         * order, so reordering the constants does not change which one wins.
         */
        SUCCESS(),
        FAILURE(),
        WARNING();

        private ValidateStatus() {
        }
    }
    //-------------------------------------
    //The repositoryItemDescriptor for the item being validated.
    RepositoryItemDescriptor mItemDescriptor;
    public RepositoryItemDescriptor getItemDescriptor() {
        return mItemDescriptor;
    }
    public void setItemDescriptor(RepositoryItemDescriptor pItemDescriptor) {
        mItemDescriptor = pItemDescriptor;
    }

    //-------------------------------------
    //The dynamic property's descriptor for the property being validated.
    DynamicPropertyDescriptor mPropertyDescriptor;
    public DynamicPropertyDescriptor getPropertyDescriptor() {
        return mPropertyDescriptor;
    }
    public void setPropertyDescriptor(DynamicPropertyDescriptor pPropertyDescriptor) {
        mPropertyDescriptor = pPropertyDescriptor;
    }

    //-------------------------------------
    // The property's value in String form
    String mValue;
    public String getValue() {
        return mValue;
    }
    public void setValue(String pValue) {
        mValue = pValue;
    }

    //-------------------------------------
    // The property's value converted from a String into any object
    Object mConvertedValue;
    public Object getConvertedValue() {
        return mConvertedValue;
    }
    // This is the object version of this property's value.
    // It gets set by the validate call, according to how the property type is classified.
    public void setConvertedValue(Object pConvertedValue) {
        mConvertedValue = pConvertedValue;
    }


    //-------------------------------------
    // This holds error or warning messages for the validator to return
    String mMsg = null;
    /**
     * Null means no message. Subclasses may concatenate several messages into this one String.
     */
    public String getMsg() {
        return mMsg;
    }
    public void setMsg(String pMsg) {
        mMsg = pMsg;
    }

    //-------------------------------------
    /*  worstValidateStatus
        This takes two ValidateStatus values and returns the "worst" one.
        If one of them is null, the other one is returned.
        The "worst" is defined as:
          - Any failure among the parameters returns FAILURE.
          - Otherwise if any warnings among parameters, returns WARNING.
          - Otherwise, returns SUCCESS.
    -------------------------------------*/
    public static ValidateStatus worstValidateStatus (ValidateStatus pStatusOne,
                                                      ValidateStatus pStatusTwo){
        // Null means "no status yet", so a fold can start from null. Two nulls give null. For
        // example, worst(WARNING, SUCCESS) is WARNING and worst(WARNING, FAILURE) is FAILURE.
        if (pStatusOne == null)
            return pStatusTwo;
        if (pStatusTwo == null)
            return pStatusOne;
        // validate
        if(pStatusOne.equals(FieldValidator.ValidateStatus.FAILURE)||
           pStatusTwo.equals(FieldValidator.ValidateStatus.FAILURE)){
            return FieldValidator.ValidateStatus.FAILURE;
        }else if(pStatusOne.equals(FieldValidator.ValidateStatus.WARNING)||
                 pStatusTwo.equals(FieldValidator.ValidateStatus.WARNING) ){
            return FieldValidator.ValidateStatus.WARNING;
        }else{
            return FieldValidator.ValidateStatus.SUCCESS;
        }
    }

    //-------------------------------------
    /*  FieldValidator.initialize
        Sub-classes need to implement the validate() method.
        In case additional initialization code is needed, the doValidate()
        method calls initialize() first, and then calls validate().
        The default behavior is to clear the message and to reset the
        convertedValue to the string version of the property's value.
    -------------------------------------*/
    public void initialize(){
        setMsg(null);
        // Resetting to the raw string means a subclass that returns without converting still
        // reports this value, never the previous value's converted object.
        setConvertedValue(getValue());
        }

    //-------------------------------------
    /*  FieldValidator.doValidate
        This is the method callers should use to do a validation on a field.
        It returns a Status indicator that reveals
        success, failure, or warning in validating this field.
        Some of the call may result in other side effects like setting the mMsg
        property to something meaningful, or assigning mConvertedValue to
        something other than mValue after evaluating it.
    -------------------------------------*/
    public ValidateStatus doValidate(DynamoHttpServletRequest pRequest) {
        // initialize must run before validate. The collection validators append to getMsg() when
        // it is non-null, so without this reset a message from the previous value would be carried
        // into the next one.
        initialize();
        return validate(pRequest);
    }

    //-------------------------------------
    /*  FieldValidator.validate
        This is implemented by the derived sub-classes in order to evaluate a
        property's value in String form.
        Evaluations may result in FAILURE, WARNING and SUCCESS.

        A FAILURE status is returned if this property's value would prevent
        the proper import of this data (like importing garbage into a date
        property, or not importing a value for a mandatory property).

        A WARNING status is returned when this property's value cannot
        be confirmed during the import, and is suspect at import time.

        A SUCCESS status is returned when the evaluation process cannot
        find a reason to FAIL or WARN.

        This method may set the mMsg property to something indicating the
        problem, to be used in an error response to the import originator.

        The evaluation may also make mConvertedValue contain something other
        than what was in this property's value.
    -------------------------------------*/
    abstract protected ValidateStatus validate(DynamoHttpServletRequest pRequest);

}
