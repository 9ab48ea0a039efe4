// Stand-in for the Realtime Database's IgnoreExtraProperties (com.google.firebase.database): stored
// keys with no property in the class are dropped on read; with this mark no warning is logged.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
