package atg.web.assetmanager.transfer.validators;

import atg.beans.DynamicPropertyConverter;
import atg.beans.DynamicPropertyConverterImpl;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.web.assetmanager.AssetManagerResources;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/*  ValidateDate
    This validates a date property value.
    dateFormatString: pattern used to parse date values. If not set, it defaults
    to the "dateEditor.dateFormat" resource.
-------------------------------------*/
public class ValidateDate extends FieldValidator {

    public static String CLASS_VERSION =
        "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/transfer/validators/ValidateDate.java#2 $$Change: 651448 $";

    // Converter for String property values.
    static final DynamicPropertyConverter CONVERTER = DynamicPropertyConverterImpl.CONVERTER;

    //-------------------------------------
    // A string description of the date/time format.
    String mDateFormatString;
    /**
     * Resolved from the current request's resources on first use and then cached on this instance.
     * Setting null makes the next call resolve it again.
     */
    public String getDateFormatString() {
        if (mDateFormatString == null)
            mDateFormatString = AssetManagerResources.format("dateEditor.dateFormat", ServletUtil.getCurrentRequest());
        return mDateFormatString;
        }
    public void setDateFormatString(String pDateFormatString) {
        mDateFormatString = pDateFormatString;
    }

    //-------------------------------------
    /*  validate
    -------------------------------------*/
    protected ValidateStatus validate(DynamoHttpServletRequest pRequest){
        getPropertyDescriptor();

        // prime the converted value.
        Date date = null;
        // Null or empty input succeeds, and the converted value stays the raw null or "" set by
        // initialize.
        if (getValue() != null && getValue().length()>0){
            // it is safe to reference this
            String dateFormatString = getDateFormatString();
            // With no format string nothing is parsed, and the converted value becomes null while
            // the status stays SUCCESS.
            if (dateFormatString != null) {
                DateFormat dateFormat = new SimpleDateFormat(dateFormatString);
                // Non-lenient parsing rejects out-of-range fields, such as a thirteenth month,
                // instead of rolling them into the next period.
                dateFormat.setLenient(false);
                // This parse overload returns null instead of throwing and stops at the first
                // character it cannot use. The check below turns both cases into ParseException.
                // Trailing whitespace is still accepted because of the trim.
                ParsePosition position = new ParsePosition(0);
                try {
                    // text after the date is refused
                    date = dateFormat.parse(getValue(), position);
                    if (date == null || getValue().substring(position.getIndex()).trim().length() > 0)
                        throw new ParseException(getValue(), position.getIndex());
                }
                catch (ParseException pe) {
                    // trying to set to garbage
                    String msg =
                        AssetManagerResources.format("error.import.validateDate",
                                                     dateFormatString,
                                                     pRequest);
                    // Failure clears the converted value so the rejected text is not passed on as
                    // a value.
                    setConvertedValue(null);
                    setMsg(msg);
                    return ValidateStatus.FAILURE;
                }
            }
            // store the parsed date as the converted value
            setConvertedValue(date);
        }
        return ValidateStatus.SUCCESS;

    }
}
