package com.pridenix.watermark.network.response

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.pridenix.watermark.network.exception.OkHttpException
import com.pridenix.watermark.network.listener.DisponseDataHandle
import com.pridenix.watermark.network.listener.IDisponseDataListener
import com.pridenix.watermark.network.rsa.AESUtils
import com.pridenix.watermark.network.rsa.Base64Utils
import com.pridenix.watermark.network.rsa.RSAUtils
import com.pridenix.watermark.ui.MyApplication
import com.pridenix.watermark.ui.model.CommonModel
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * 自定义的Callback回调
 */
class CommonJsonCallback(handle: DisponseDataHandle) : Callback {

    private val EMPTY_MSG: String = ""

    private val NETWORK_ERROR = -1

    private val JSON_ERROR = -2

    private val OTHER_ERROR = -3

    private var mListener: IDisponseDataListener? = handle.mListener
    /**
     * Read at construction: a handle built without a class throws
     * UninitializedPropertyAccessException here.
     */
    private var mClass: Class<*> = handle.mClass
    private var mDeliveryHandler: Handler? = Handler(Looper.getMainLooper())


    override fun onFailure(call: Call?, e: IOException?) {
        mDeliveryHandler!!.post(Runnable {
            mListener!!.onFailure(OkHttpException(NETWORK_ERROR, e?.message))
        })
    }


    override fun onResponse(call: Call?, response: Response?) {
        // The body is read here, on OkHttp's thread; only its handling, and so the listener, is
        // posted to the main thread. A body that breaks off is a network failure.
        val body = try {
            response!!.body().string()
        } catch (e: IOException) {
            return onFailure(call, e)
        }
        mDeliveryHandler!!.post(Runnable {
            handleResponse(body)
        })
    }

    /**
     * 处理服务返回的数据
     */
    private fun handleResponse(responseObj: String?) {
        // A null or whitespace-only body is reported as NETWORK_ERROR with an empty message.
        if (responseObj == null || responseObj.trim { it <= ' ' } == EMPTY_MSG) {
            mListener!!.onFailure(OkHttpException(NETWORK_ERROR, EMPTY_MSG))
            return
        }

        // Parsing and decryption run inside the try block, so their exceptions reach onFailure.
        var decryptedJson = ""
        try {
            val json = JSONObject(responseObj)
            val info = json.getString("info")

            val key = RSAUtils.loadPublicKey(MyApplication.instance().assets.open("rsa_public_key.pem"))
            // Both the wrapped key and the AES payload come from the same info field.
            val encryptedKey = Base64Utils.base64DecRSA(info)
            val decryptedKey = RSAUtils.decryptByPublicKey(encryptedKey, key)

            val base64DecAES = Base64Utils.base64DecAES(info)
            decryptedJson = AESUtils.decrypt(base64DecAES, decryptedKey)

            val result = Gson().fromJson(decryptedJson, mClass)
            // A null result, such as from the JSON literal null, produces no callback at all.
            if (result != null) {
                mListener!!.onSuccess(result)
            }
        } catch (e1: JsonSyntaxException) {
            // On a shape mismatch, reparse as CommonModel so the server's msg reaches onFailure;
            // a payload that is no JSON object at all reports the parse error's message instead.
            val commonModel = try {
                Gson().fromJson(decryptedJson, CommonModel::class.java)
            } catch (e2: JsonSyntaxException) {
                null
            }
            mListener!!.onFailure(OkHttpException(JSON_ERROR, commonModel?.msg ?: e1.message))
            e1.printStackTrace()
        } catch (e: Exception) {
            mListener!!.onFailure(OkHttpException(OTHER_ERROR, e.message))
            e.printStackTrace()
        }

    }
}
