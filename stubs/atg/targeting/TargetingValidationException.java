// Stand-in for the platform class atg.targeting.TargetingValidationException: an error in targeting rules.
package atg.targeting;

/**
 * An error found in targeting rules.
 */
public class TargetingValidationException extends TargetingException
{
  /**
   * @param pMessage the description of the error
   * @param pSourceException the exception that revealed it
   */
  public TargetingValidationException(String pMessage, Throwable pSourceException) {
    super(pMessage, pSourceException);
  }
}
