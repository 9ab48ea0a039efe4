/*
 * Stand-in for com.google.firebase.firestore.ServerTimestamp (Cloud Firestore, in memory; see
 * FirebaseFirestore): a Date property (field or getter) that, left null, is written as the write
 * time.
 */
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface ServerTimestamp {
}
