// Stand-in for the platform class atg.service.dynamo.LangLicense: the locale the platform is licensed for.
package atg.service.dynamo;

import java.util.Locale;

/**
 * The platform's licensed locale: the stand-in answers the JVM default locale.
 */
public class LangLicense
{
  /** @return the licensed default locale (the JVM default locale) */
  public static Locale getLicensedDefault() {
    return Locale.getDefault();
  }
}
