// Stand-in for the platform interface atg.targeting.ValidateableTargeter: a targeter that can check its rules.
package atg.targeting;

/**
 * A targeter that can check its rules.
 */
public interface ValidateableTargeter
{
  /** @return the errors in the targeter's rules (empty if none) */
  public TargetingValidationException[] validateTargeter();
}
