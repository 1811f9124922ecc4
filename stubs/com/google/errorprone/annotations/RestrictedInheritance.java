/* Stand-in for Error Prone's RestrictedInheritance, which Google's code names but no artifact
 * ships: it marks a class that only the allowed paths may extend; nothing here reads it. */
package com.google.errorprone.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface RestrictedInheritance {
  String allowedOnPath();

  String explanation();

  String link();
}
