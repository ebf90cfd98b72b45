/*
 * Sends the app's POST calls to its server, one public method per endpoint. Each method fills a
 * string map, usually turns it into a single encrypted "info" parameter through encryPublic, and
 * passes the URL, parameters, caller's listener and the endpoint's model class to postRequest.
 * postRequest builds the request with CommonRequest and sends it through CommonOkHttpClient,
 * wrapping the listener and class in a DisponseDataHandle, so results reach the listener rather
 * than being returned. getVersion, appStartStates and getKefuQQ skip encryption and send an empty
 * RequestParams. encryPublic reads the app's assets, so MyApplication must be initialised before
 * any call that encrypts.
 */
package com.pridenix.watermark.network.https

import com.google.gson.Gson
import com.pridenix.watermark.network.CommonOkHttpClient
import com.pridenix.watermark.network.listener.DisponseDataHandle
import com.pridenix.watermark.network.listener.IDisponseDataListener
import com.pridenix.watermark.network.request.CommonRequest
import com.pridenix.watermark.network.request.RequestParams
import com.pridenix.watermark.network.rsa.AESUtils
import com.pridenix.watermark.network.rsa.Base64Utils
import com.pridenix.watermark.network.rsa.RSAUtils
import com.pridenix.watermark.ui.MyApplication
import com.pridenix.watermark.ui.model.AdModel
import com.pridenix.watermark.ui.model.AppStatesModel
import com.pridenix.watermark.ui.model.CommonModel
import com.pridenix.watermark.ui.model.KefuQQModel
import com.pridenix.watermark.ui.model.LoginModel
import com.pridenix.watermark.ui.model.SendsmsModel
import com.pridenix.watermark.ui.model.UserBean
import com.pridenix.watermark.ui.model.VersionModel
import com.pridenix.watermark.ui.model.WaterMarkModel
import com.pridenix.watermark.utils.SharedPreferencesUtils
import java.io.InputStream
import java.security.PublicKey
import javax.crypto.SecretKey

object HttpsManager {

    /**
     * Sends the login fields encrypted; loginType travels as its decimal text, so 2 becomes "2",
     * and the reply is paired with LoginModel.
     */
    fun login(
        username: String, code: String,
        loginType: Int, listener: IDisponseDataListener
    ) {
        val map: MutableMap<String, String> = mutableMapOf()
        map["username"] = username
        map["code"] = code
        map["loginType"] = loginType.toString()

        val requestParams: RequestParams = encryPublic(map)
        postRequest(
            HttpConstants.LOGIN_URL,
            requestParams,
            listener,
            LoginModel::class.java
        )
    }

    /**
     * Asks for the ad of one ad space; the id is sent as text under ad_space_id, encrypted like
     * the other non-empty maps.
     */
    fun getAd(adId: Int, listener: IDisponseDataListener) {
        val map: MutableMap<String, String> = mutableMapOf()
        map["ad_space_id"] = adId.toString()

        val requestParams: RequestParams = encryPublic(map)
        postRequest(
            HttpConstants.GET_AD_URL,
            requestParams,
            listener,
            AdModel::class.java
        )
    }

    /**
     * 发送验证码
     */
    fun sendSms(phone: String, listener: IDisponseDataListener) {
        val map: MutableMap<String, String> = mutableMapOf()
        map["phone"] = phone

        val requestParams: RequestParams = encryPublic(map)
        postRequest(
            HttpConstants.SEND_SMS_URL,
            requestParams,
            listener,
            SendsmsModel::class.java
        )
    }

    /**
     * Sends no fields, so nothing is encrypted; the reply is paired with VersionModel.
     */
    fun getVersion(listener: IDisponseDataListener) {
        postRequest(
            HttpConstants.GET_VERSION_URL,
            RequestParams(),
            listener,
            VersionModel::class.java
        )
    }

    /**
     * Reports an app start with no fields and no encryption; the reply is paired with CommonModel.
     */
    fun appStartStates(
        listener: IDisponseDataListener
    ) {
        postRequest(
            HttpConstants.APP_START_STATES_URL,
            RequestParams(),
            listener,
            CommonModel::class.java
        )
    }

    @JvmStatic
    fun appStates(
        funType: Int, statType: Int, listener: IDisponseDataListener
    ) {
        // Null when no one is logged in; the server then answers status 3.
        val userBean: UserBean? = SharedPreferencesUtils.userBean
        // Only stats type 4 carries the user's id and token; every other type sends just the two
        // numbers. With no saved user, funType 2 and statType 4 give {function_type=2,
        // stats_type=4, user_id=, token=} before encryption.
        val map: MutableMap<String, String> = if (statType == 4) {
            mutableMapOf(
                "function_type" to funType.toString(),
                "stats_type" to statType.toString(),
                "user_id" to (userBean?.id?.toString() ?: ""),
                "token" to (userBean?.token ?: "")
            )
        } else {
            mutableMapOf(
                "function_type" to funType.toString(),
                "stats_type" to statType.toString()
            )
        }
        val requestParams: RequestParams = encryPublic(map)
        postRequest(
            HttpConstants.APP_STATES_URL,
            requestParams,
            listener,
            AppStatesModel::class.java
        )
    }

    /**
     * Fire-and-forget form: the listener ignores both success and failure, so the caller never
     * learns whether the stat was recorded.
     */
    fun appStates(funType: Int, statType: Int) {
        appStates(
            funType,
            statType,
            object : IDisponseDataListener {
                override fun onSuccess(resultObj: Any?) {

                }

                override fun onFailure(reasonObj: Any?) {
                }
            }
        )
    }

    /**
     * Checks a saved session; userId and token are sent encrypted and the reply is paired with
     * CommonModel.
     */
    fun checkLogin(
        userId: Int, token: String, listener: IDisponseDataListener
    ) {
        val map: MutableMap<String, String> = mutableMapOf()
        map["user_id"] = userId.toString()
        map["token"] = token
        val requestParams: RequestParams = encryPublic(map)
        postRequest(
            HttpConstants.CHECK_LOGIN_URL,
            requestParams,
            listener,
            CommonModel::class.java
        )
    }

    /**
     * Takes no fields and sends them unencrypted; the reply is paired with KefuQQModel.
     */
    fun getKefuQQ(
        listener: IDisponseDataListener
    ) {
        postRequest(
            HttpConstants.GET_KEFUQQ_URL,
            RequestParams(),
            listener,
            KefuQQModel::class.java
        )
    }

    fun deWatermark(url: String?, listener: IDisponseDataListener) {
        val map: MutableMap<String, String> = mutableMapOf()
        // toString on a null url yields the text "null", which is then sent as the url field
        // rather than an empty value.
        map["url"] = url.toString()

        val requestParams: RequestParams = encryPublic(map)
        postRequest(
            HttpConstants.WATER_MARK_URL,
            requestParams,
            listener,
            WaterMarkModel::class.java
        )
    }

    /**
     * 注销
     */
    fun cancelAccount(
        userId: Int, token: String, listener: IDisponseDataListener
    ) {
        // Sends the same user_id and token fields as checkLogin, but to CANCEL_ACCOUNT_URL.
        val map: MutableMap<String, String> = mutableMapOf()
        map["user_id"] = userId.toString()
        map["token"] = token

        val requestParams: RequestParams = encryPublic(map)
        postRequest(
            HttpConstants.CANCEL_ACCOUNT_URL,
            requestParams,
            listener,
            CommonModel::class.java
        )
    }

    // #########################################################################
    // #############################私有方法#####################################
    // #########################################################################

    /**
     * post请求
     *
     * @param url      请求的url
     * @param params   请求参数
     * @param listener 异步回调
     */
    private fun postRequest(
        url: String, params: RequestParams,
        listener: IDisponseDataListener, clazz: Class<*>
    ) {
        // The DisponseDataHandle carries the caller's listener and model class together, so each
        // endpoint's reply is handled against its own class.
        CommonOkHttpClient.post(
            CommonRequest.createPostRequest(url, params),
            DisponseDataHandle(
                listener,
                clazz
            )
        )
    }

    /**
     * 加密
     */
    private fun encryPublic(map: MutableMap<String, String>): RequestParams {
        val requestParams = RequestParams()
        // The map is serialised to JSON first, so all fields travel as one encrypted JSON object,
        // for sendSms {"phone": <number>}.
        var mapJson: String = Gson().toJson(map)
        // A fresh AES key is generated on every call, so no two requests share a key; only its
        // RSA-encrypted copy leaves the device.
        val key: SecretKey = AESUtils.generateKey()
        val aesKey: ByteArray = key.encoded
        // The public key file is opened from assets on every call; this needs
        // MyApplication.instance() to be available and throws an IOException if the asset is
        // missing.
        val inputStream: InputStream = MyApplication.instance().assets.open("rsa_public_key.pem")
        val publicKey: PublicKey = RSAUtils.loadPublicKey(inputStream)
        // Only the RSA public key wraps the AES key, so the matching private key is needed to
        // recover it and then the payload.
        val encodeKey: ByteArray = RSAUtils.encryptByPublicKey(aesKey, publicKey)
        // The non-null assertion turns a null result from AESUtils.encrypt into a
        // NullPointerException that escapes to the caller before any request is sent.
        val secret: ByteArray = AESUtils.encrypt(mapJson, aesKey)!!
        // The RSA-encrypted key bytes come first and the AES ciphertext follows with no separator;
        // the joined array becomes Base64 text sent as the single info field.
        mapJson = Base64Utils.encode(encodeKey + secret)
        requestParams.put("info", mapJson)
        return requestParams
    }


    /**
     * Endpoint addresses, each with the same fixed query string; RECHARGE_URL and the two
     * agreement pages build on WEB_ROOT_URL, all others on ROOT_URL.
     */
    object HttpConstants {
        private const val ROOT_URL = "http://service.app.example"
        private const val WEB_ROOT_URL = "http://web.app.example"
        const val GET_VERSION_URL = "${ROOT_URL}/api/getVersion?appid=1&version_id=100&qd=pridenix"
        const val APP_START_STATES_URL =
            "${ROOT_URL}/api/appStartStats?appid=1&version_id=100&qd=pridenix"
        const val APP_STATES_URL = "${ROOT_URL}/api/video/appStats?appid=1&version_id=100&qd=pridenix"
        const val SEND_SMS_URL = "${ROOT_URL}/api/sendsms?appid=1&version_id=100&qd=pridenix"
        const val LOGIN_URL = "${ROOT_URL}/api/login?appid=1&version_id=100&qd=pridenix"
        const val CANCEL_ACCOUNT_URL = "${ROOT_URL}/api/cancelAccount?appid=1&version_id=100&qd=pridenix"
        const val CHECK_LOGIN_URL = "${ROOT_URL}/api/checkLogin?appid=1&version_id=100&qd=pridenix"
        const val GET_KEFUQQ_URL = "${ROOT_URL}/api/getKefuQQ?appid=1&version_id=100&qd=pridenix"
        const val WATER_MARK_URL =
            "${ROOT_URL}/api/video/deWatermark?appid=1&version_id=100&qd=pridenix"
        const val RECHARGE_URL = "${WEB_ROOT_URL}/video/purchase?appid=1&version_id=100&qd=pridenix"
        const val GET_AD_URL = "${ROOT_URL}/api/getAd?appid=1&version_id=100&qd=pridenix"
        const val PRIVACY_AGREEMENT_URL = "$WEB_ROOT_URL/mobile/video/yinsi.html"
        const val USER_AGREEMENT_URL = "${WEB_ROOT_URL}/mobile/video/xieyi.html"
    }

}
