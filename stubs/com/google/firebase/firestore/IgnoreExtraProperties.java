/*
 * Stand-in for com.google.firebase.firestore.IgnoreExtraProperties (Cloud Firestore, in memory;
 * see FirebaseFirestore): document fields the bean class has no property for are dropped without
 * a warning.
 */
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
