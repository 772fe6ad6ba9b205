/* Part of the Realm stand-in (see io/realm/Realm.kt): marks the field that createObject sets. */
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
annotation class PrimaryKey
