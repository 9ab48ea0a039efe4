// Stand-in for the Realtime Database's GenericTypeIndicator (com.google.firebase.database): subclass it
// anonymously, e.g. new GenericTypeIndicator<Map<String, Object>>() {}, to read a generic type.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
