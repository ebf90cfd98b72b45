/*
 * Lets a property of SharedPreferencesUtils be stored in SharedPreferences under the property's
 * own name as its key. Each factory returns a ReadWriteProperty. Its getter reads through the
 * owner's preferences and falls back to the given default. Its setter opens an editor, puts the
 * value and calls apply, which updates memory at once and writes to disk in the background. The
 * serialize variant stores objects as strings, using the serialization and deSerialization
 * functions from SharedPreferencesUtils.kt.
 */
package com.pridenix.watermark.utils

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal object SharedPreferenceDelegates {

    /**
     * The key is property.name, so `var count by int()` is stored under "count", and renaming the
     * property loses the old value. If the key already holds another type, the platform getter
     * throws ClassCastException.
     */
    fun int(defaultValue: Int = 0): ReadWriteProperty<SharedPreferencesUtils, Int> = object : ReadWriteProperty<SharedPreferencesUtils, Int> {
        override fun getValue(thisRef: SharedPreferencesUtils, property: KProperty<*>) = thisRef.preferences.getInt(property.name, defaultValue)

        override fun setValue(thisRef: SharedPreferencesUtils, property: KProperty<*>, value: Int) = thisRef.preferences.edit().putInt(property.name, value).apply()
    }

    fun long(defaultValue: Long = 0): ReadWriteProperty<SharedPreferencesUtils, Long> = object : ReadWriteProperty<SharedPreferencesUtils, Long> {
        override fun getValue(thisRef: SharedPreferencesUtils, property: KProperty<*>) = thisRef.preferences.getLong(property.name, defaultValue)

        override fun setValue(thisRef: SharedPreferencesUtils, property: KProperty<*>, value: Long) = thisRef.preferences.edit().putLong(property.name, value).apply()
    }

    fun float(defaultValue: Float = 0f): ReadWriteProperty<SharedPreferencesUtils, Float> = object : ReadWriteProperty<SharedPreferencesUtils, Float> {
        override fun getValue(thisRef: SharedPreferencesUtils, property: KProperty<*>) = thisRef.preferences.getFloat(property.name, defaultValue)

        override fun setValue(thisRef: SharedPreferencesUtils, property: KProperty<*>, value: Float) = thisRef.preferences.edit().putFloat(property.name, value).apply()
    }

    fun boolean(defaultValue: Boolean = false): ReadWriteProperty<SharedPreferencesUtils, Boolean> = object : ReadWriteProperty<SharedPreferencesUtils, Boolean> {
        override fun getValue(thisRef: SharedPreferencesUtils, property: KProperty<*>) = thisRef.preferences.getBoolean(property.name, defaultValue)

        override fun setValue(thisRef: SharedPreferencesUtils, property: KProperty<*>, value: Boolean) = thisRef.preferences.edit().putBoolean(property.name, value).apply()
    }

    /**
     * Reading returns defaultValue only when the key is absent; a stored string always wins.
     */
    fun string(defaultValue: String? = ""): ReadWriteProperty<SharedPreferencesUtils, String> = object : ReadWriteProperty<SharedPreferencesUtils, String> {
        override fun getValue(thisRef: SharedPreferencesUtils, property: KProperty<*>): String = thisRef.preferences.getString(property.name, defaultValue)

        override fun setValue(thisRef: SharedPreferencesUtils, property: KProperty<*>, value: String) = thisRef.preferences.edit().putString(property.name, value).apply()
    }

    fun setString(defaultValue: Set<String>? = null): ReadWriteProperty<SharedPreferencesUtils, Set<String>> = object : ReadWriteProperty<SharedPreferencesUtils, Set<String>> {
        override fun getValue(thisRef: SharedPreferencesUtils, property: KProperty<*>): Set<String> = thisRef.preferences.getStringSet(property.name, defaultValue)

        override fun setValue(thisRef: SharedPreferencesUtils, property: KProperty<*>, value: Set<String>) = thisRef.preferences.edit().putStringSet(property.name, value).apply()
    }

    /**
     * The default is run through serialization first, so an absent key decodes back to the default
     * value. With the null default, ObjectOutputStream writes null and readObject returns null, so
     * the first read before any write yields null.
     */
    fun <A> serialize(defaultValue: A? = null) :ReadWriteProperty<SharedPreferencesUtils, A> = object :ReadWriteProperty<SharedPreferencesUtils, A>
    {
        override fun getValue(thisRef: SharedPreferencesUtils, property: KProperty<*>): A {
            // SharedPreferencesUtils is an object, so this reads the same store as
            // thisRef.preferences.
            return deSerialization(SharedPreferencesUtils.preferences.getString(property.name,serialization(defaultValue)))
        }

        override fun setValue(thisRef: SharedPreferencesUtils, property: KProperty<*>, value: A) {
            // The value must be Java-serializable, or writeObject throws NotSerializableException
            // before anything is stored.
            thisRef.preferences.edit().putString(property.name, serialization(value)).apply()
        }

    }
}
