/*
 * Receives a request's parsed result or its failure reason.
 */
package com.pridenix.watermark.network.listener

interface IDisponseDataListener {

    fun onSuccess(resultObj: Any?)

    fun onFailure(reasonObj: Any?)
}
