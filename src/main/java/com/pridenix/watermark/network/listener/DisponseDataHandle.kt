/*
 * Bundles a result listener with either a target class or a source string, so one object can be
 * passed along with a request.
 */
package com.pridenix.watermark.network.listener

class DisponseDataHandle {
    var mListener: IDisponseDataListener
    /**
     * Each constructor sets at most one of these lateinit fields, so reading the unset one throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mClass: Class<*>
    lateinit var mSource: String

    constructor(listener: IDisponseDataListener) {
        mListener = listener
    }

    constructor(listener: IDisponseDataListener, clazz: Class<*>) {
        mListener = listener
        mClass = clazz
    }

    constructor(listener: IDisponseDataListener, source: String) {
        mListener = listener
        mSource = source
    }
}
