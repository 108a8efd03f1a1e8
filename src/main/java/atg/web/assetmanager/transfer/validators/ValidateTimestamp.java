package atg.web.assetmanager.transfer.validators;

import atg.beans.DynamicPropertyConverter;
import atg.beans.DynamicPropertyConverterImpl;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.web.assetmanager.AssetManagerResources;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/*  ValidateTimestamp
    This validates a timestamp property value.
    timestampFormatString: pattern used to parse date values. If not set, it defaults
    to the "timestampEditor.dateFormat" resource.
-------------------------------------*/
public class ValidateTimestamp extends FieldValidator {

    public static String CLASS_VERSION =
        "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/transfer/validators/ValidateTimestamp.java#2 $$Change: 651448 $";

    // Converter for String property values.
    static final DynamicPropertyConverter CONVERTER = DynamicPropertyConverterImpl.CONVERTER;

    //-------------------------------------
    // A string description of the timestamp format.
    String mTimestampFormatString;
    /**
     * Resolved from the current request's resources on first use and then cached. Setting null
     * makes the next call resolve it again.
     */
    public String getTimestampFormatString() {
        if (mTimestampFormatString == null)
            mTimestampFormatString =
                    AssetManagerResources.format("timestampEditor.dateFormat",
                                                 ServletUtil.getCurrentRequest());
        return mTimestampFormatString;
        }
    public void setTimestampFormatString(String pTimestampFormatString) {
        mTimestampFormatString = pTimestampFormatString;
    }

    //-------------------------------------
    /*  validate
    -------------------------------------*/
    protected ValidateStatus validate(DynamoHttpServletRequest pRequest){
        getPropertyDescriptor();

        // prime the converted value.
        java.sql.Timestamp timestamp = null;
        // Null or empty input succeeds, and the converted value stays the raw null or "" set by
        // initialize.
        if (getValue() != null && getValue().length()>0){
            // it is safe to reference this
            String timestampFormatString = getTimestampFormatString();
            // With no format string nothing is parsed, and the converted value becomes null while
            // the status stays SUCCESS.
            if (timestampFormatString != null) {
                DateFormat dateFormat = new SimpleDateFormat(timestampFormatString);
                // Non-lenient parsing rejects out-of-range fields instead of rolling them over.
                dateFormat.setLenient(false);
                ParsePosition position = new ParsePosition(0);
                try {
                    // the parsed date's milliseconds become the timestamp; text after it is refused
                    java.util.Date parsed = dateFormat.parse(getValue(), position);
                    // This parse overload returns null instead of throwing. Text left over after
                    // the parsed part fails, while trailing whitespace passes.
                    if (parsed == null || getValue().substring(position.getIndex()).trim().length() > 0)
                        throw new ParseException(getValue(), position.getIndex());
                    // Precision is limited to milliseconds, so the timestamp's extra nanoseconds
                    // are always zero.
                    timestamp = new java.sql.Timestamp(parsed.getTime());
                } catch (ParseException pe) {
                    // trying to set to garbage
                    String msg =
                        AssetManagerResources.format("error.import.validateTimestamp",
                                                     timestampFormatString,
                                                     pRequest);
                    // Failure clears the converted value so the rejected text is not passed on.
                    setConvertedValue(null);
                    setMsg(msg);
                    return ValidateStatus.FAILURE;
                }
            }
            setConvertedValue(timestamp);
        }
        return ValidateStatus.SUCCESS;
    }
}
