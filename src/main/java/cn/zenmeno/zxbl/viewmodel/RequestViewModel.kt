/*
 * Wraps the app's backend HTTP endpoints. Each method builds one RxHttp request against a path
 * under HttpUrlConfig.baseUrl and returns a Flow of BaseData holding the entity type it expects.
 * No state is kept between calls, so the methods differ only in verb, path, parameters and payload
 * type. postJson calls put the map entries into a JSON body, get calls put them into the query
 * string, and the image upload sends a multipart form. Callers collect the returned Flow to run a
 * request, and any order between calls is left to them.
 */
package cn.zenmeno.zxbl.viewmodel

import cn.zenmeno.zxbl.BaseData
import cn.zenmeno.zxbl.config.HttpUrlConfig
import cn.zenmeno.zxbl.entity.AiTokenBen
import cn.zenmeno.zxbl.entity.ConfigBen
import cn.zenmeno.zxbl.entity.DigitalManBen
import cn.zenmeno.zxbl.entity.IndexBannerBen
import cn.zenmeno.zxbl.entity.UpDateBen
import cn.zenmeno.zxbl.entity.UpLoadBen
import cn.zenmeno.zxbl.entity.UserDigitalManBen
import cn.zenmeno.zxbl.entity.UserInfoBen
import cn.zenmeno.zxbl.entity.VoicesBen

import java.io.File

import kotlinx.coroutines.flow.Flow

import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.toFlowResponses

class RequestViewModel : BaseViewModel() {

    /**
     * Posts the caller's token with a fixed terminal value. The reply is parsed into UserInfoBen,
     * the same type that wxLogin and loginAccountPasswordUrl return.
     */
    fun oneKeyLogin(accessToken: String): Flow<BaseData<UserInfoBen>> {
        return RxHttp.postJson("${HttpUrlConfig.baseUrl}/api/login/one_click")
            .addAll(
                mapOf(
                    "token" to accessToken,
                    "terminal" to "6"
                )
            ).toFlowResponses<UserInfoBen>()
    }

    /**
     * Only the code field is posted here, with no terminal entry, unlike oneKeyLogin.
     */
    fun wxLogin(code: String): Flow<BaseData<UserInfoBen>> {
        return RxHttp.postJson("${HttpUrlConfig.baseUrl}/api/login/android")
            .addAll(
                mapOf(
                    "code" to code,
                )
            ).toFlowResponses<UserInfoBen>()
    }


    /**
     * Sends a JSON post with no added fields and parses the payload as a single IndexBannerBen.
     */
    fun indexBanner(): Flow<BaseData<IndexBannerBen>> {
        return RxHttp.postJson("${HttpUrlConfig.baseUrl}/api/index/index")
            .toFlowResponses<IndexBannerBen>()
    }

    /**
     * The paging values go into the query string, so indexLists(2, 20) requests
     * indexLists?page_no=2&page_size=20.
     */
    fun indexLists(page: Int, pageSize: Int): Flow<BaseData<DigitalManBen>> {
        return RxHttp.get("${HttpUrlConfig.baseUrl}/api/template/indexLists")
            .addAll(
                mapOf(
                    "page_no" to page,
                    "page_size" to pageSize,
                )
            )
            .toFlowResponses<DigitalManBen>()
    }

    /**
     * The payload is parsed directly into List<String>, so the server's data must be a JSON array
     * of strings for parsing to succeed.
     */
    fun reportTypes(): Flow<BaseData<List<String>>> {
        return RxHttp.postJson("${HttpUrlConfig.baseUrl}/api/index/reportTypes")
            .toFlowResponses<List<String>>()
    }

    /**
     * All three arguments go into the JSON body unchanged as string fields; no local validation of
     * the phone or content happens here.
     */
    fun report(type: String, content: String, phone: String): Flow<BaseData<String>> {
        return RxHttp.postJson("${HttpUrlConfig.baseUrl}/api/index/report")
            .addAll(
                mapOf(
                    "type" to type, "content" to content, "phone" to phone
                )
            )
            .toFlowResponses<String>()
    }

    // 用户协议
    fun policyList(): Flow<BaseData<List<IndexBannerBen>>> {
        // Unlike indexBanner, this parses the payload as a list of IndexBannerBen rather than a
        // single object.
        return RxHttp.get("${HttpUrlConfig.baseUrl}/api/index/policyLists")
            .toFlowResponses<List<IndexBannerBen>>()
    }

    /**
     * The type argument is sent as a query parameter, and the policy comes back as a plain String
     * payload.
     */
    fun indexPolicy(type: String): Flow<BaseData<String>> {
        return RxHttp.get("${HttpUrlConfig.baseUrl}/api/index/policy")
            .addAll(mapOf("type" to type))
            .toFlowResponses<String>()
    }

    // 获取会员列表
    fun memberInfoList(): Flow<BaseData<IndexBannerBen>> {
        return RxHttp.get("${HttpUrlConfig.baseUrl}/api/member/info")
            .toFlowResponses<IndexBannerBen>()
    }

    // 会员支付
    fun memberPay(skuId: String, payType: String, useCoupon: Boolean): Flow<BaseData<IndexBannerBen>> {
        // useCoupon is serialized as a JSON boolean, and terminal as the number 6.
        return RxHttp.postJson("${HttpUrlConfig.baseUrl}/api/member/pay")
            .addAll(
                mapOf(
                    "sku_id" to skuId, "pay_type" to payType, "terminal" to 6, "use_coupon" to useCoupon

                )
            )
            .toFlowResponses<IndexBannerBen>()

    }

    // 支付结果
    fun payIsPaid(orderSn: String): Flow<BaseData<String>> {
        // The order number goes out as the order_sn query parameter, and the reply payload is read
        // as a String.
        return RxHttp.get("${HttpUrlConfig.baseUrl}/api/pay/isPaid")
            .addAll(mapOf("order_sn" to orderSn))
            .toFlowResponses<String>()
    }

    fun userInfo(): Flow<BaseData<UserInfoBen>> {
        return RxHttp.get("${HttpUrlConfig.baseUrl}/api/user/info")
            .toFlowResponses<UserInfoBen>()
    }

    // 获取ai 的token
    fun authAliVoice(): Flow<BaseData<AiTokenBen>> {
        // Fetches a token and parses it into AiTokenBen; nothing is cached here, so each
        // collection issues a fresh request.
        return RxHttp.get("${HttpUrlConfig.baseUrl}/api/auth/aliVoice")
            .toFlowResponses<AiTokenBen>()
    }

    // 获取音色列表
    fun templateVoices(): Flow<BaseData<VoicesBen>> {
        return RxHttp.get("${HttpUrlConfig.baseUrl}/api/template/voices")
            .toFlowResponses<VoicesBen>()
    }

    // 上传图片
    fun upLoadImage(file: String): Flow<BaseData<UpLoadBen>> {
        // setMultiForm switches the form to multipart, and the file at the given path is attached
        // as the part named file. The path is wrapped in a File without any existence check here.
        return RxHttp.postForm("${HttpUrlConfig.baseUrl}/api/upload/image")
            .setMultiForm()
            .addFile("file", File(file))
            .toFlowResponses<UpLoadBen>()
    }

    //生成数字人视频
    fun templateCreate(imageUrl: String, nickname: String, relation: String, voiceParam: String): Flow<BaseData<String>> {
        // voiceParam is forwarded as an opaque string, and the server's reply is read as a String
        // payload.
        return RxHttp.postJson("${HttpUrlConfig.baseUrl}/api/template/create")
            .addAll(
                mapOf(
                    "image_url" to imageUrl,
                    "nickname" to nickname,
                    "relation" to relation,
                    "voice_param" to voiceParam
                )
            )
            .toFlowResponses<String>()
    }

    //获取已生成的数字人视频列表
    fun templateCreate(page: Int, pageSize: Int): Flow<BaseData<UserDigitalManBen>> {
        // This overload shares its name with the creation call, but Kotlin picks it from the two
        // Int arguments. It fetches the user's own list with the same page_no and page_size query
        // keys as indexLists.
        return RxHttp.get("${HttpUrlConfig.baseUrl}/api/template/userLists")
            .addAll(
                mapOf(
                    "page_no" to page,
                    "page_size" to pageSize,
                )
            )
            .toFlowResponses<UserDigitalManBen>()
    }

    // 保存视频次数
    fun memberAppend(payType: String, count: Int): Flow<BaseData<IndexBannerBen>> {
        // The count is sent as a JSON number beside the payment type, and the reply is parsed like
        // memberPay's.
        return RxHttp.postJson("${HttpUrlConfig.baseUrl}/api/member/append")
            .addAll(
                mapOf(
                    "pay_type" to payType, "terminal" to "6", "count" to count
                )
            ).toFlowResponses<IndexBannerBen>()
    }

    fun appConfig(): Flow<BaseData<ConfigBen>> {
        return RxHttp.get("${HttpUrlConfig.baseUrl}/api/app/config")
            .toFlowResponses<ConfigBen>()
    }

    fun memberCalc(count: Int): Flow<BaseData<IndexBannerBen>> {
        // Sends only the count, and the result uses the same IndexBannerBen type as the membership
        // calls.
        return RxHttp.postJson("${HttpUrlConfig.baseUrl}/api/member/calc")
            .addAll(
                mapOf(
                    "count" to count
                )
            ).toFlowResponses<IndexBannerBen>()
    }

    // 更新用户信息
    fun updateUser(nickname: String, sex: Int, birthday: String): Flow<BaseData<String>> {
        // sex goes out as a JSON number, while birthday is passed as whatever string the caller
        // formats.
        return RxHttp.postJson("${HttpUrlConfig.baseUrl}/api/login/updateUser")
            .addAll(
                mapOf(
                    "nickname" to nickname, "sex" to sex, "birthday" to birthday
                )
            )
            .toFlowResponses<String>()
    }

    /**
     * This differs from smsSendResetPasswordCodeUrl only in the scene value sent alongside the
     * mobile.
     */
    fun smsSendRegisterCodeUrl(mobile: String): Flow<BaseData<String>> {
        return RxHttp.postJson("${HttpUrlConfig.baseUrl}/api/sms/sendCode")
            .addAll(
                mapOf(
                    "mobile" to mobile,
                    "scene" to "YZMDL",
                )
            )
            .toFlowResponses<String>()
    }

    /**
     * This differs from smsSendRegisterCodeUrl only in the scene value.
     */
    fun smsSendResetPasswordCodeUrl(mobile: String): Flow<BaseData<String>> {
        return RxHttp.postJson("${HttpUrlConfig.baseUrl}/api/sms/sendCode")
            .addAll(
                mapOf(
                    "mobile" to mobile,
                    "scene" to "ZHDLMM",
                )
            )
            .toFlowResponses<String>()
    }

    fun loginRegisterPhoneUrl(
        phone: String,
        code: String,
        password: String,
        passwordConfirm: String
    ): Flow<BaseData<String>> {
        // password and passwordConfirm are forwarded unchanged, so any check that they match is
        // not done here. channel is sent as the number 5.
        return RxHttp.postJson("${HttpUrlConfig.baseUrl}/api/login/registerPhone")
            .addAll(
                mapOf(
                    "channel" to 5,
                    "phone" to phone,
                    "code" to code,
                    "password" to password,
                    "password_confirm" to passwordConfirm,
                )
            )
            .toFlowResponses<String>()
    }

    // 修改密码
    fun userResetPasswordUrl(
        phone: String,
        code: String,
        password: String,
        passwordConfirm: String
    ): Flow<BaseData<String>> {
        // The phone argument is sent under the key mobile, whereas loginRegisterPhoneUrl sends it
        // as phone.
        return RxHttp.postJson("${HttpUrlConfig.baseUrl}/api/user/resetPassword")
            .addAll(
                mapOf(
                    "mobile" to phone,
                    "code" to code,
                    "password" to password,
                    "password_confirm" to passwordConfirm,
                )
            )
            .toFlowResponses<String>()
    }

    fun loginAccountPasswordUrl(account: String, password: String): Flow<BaseData<UserInfoBen>> {
        // Besides the credentials, fixed numeric terminal and scene fields are added, and the
        // reply is parsed into UserInfoBen like the other login calls.
        return RxHttp.postJson("${HttpUrlConfig.baseUrl}/api/login/account")
            .addAll(
                mapOf(
                    "account" to account,
                    "password" to password,
                    "terminal" to 6,
                    "scene" to 1
                )
            )
            .toFlowResponses<UserInfoBen>()
    }

    fun chatQueryDirectUrl(
        type: String,
        templateId: String,
        message: String
    ): Flow<BaseData<IndexBannerBen>> {
        // Builds the same three-field body as chatQueryOnceUrl; only the endpoint path differs.
        return RxHttp.postJson("${HttpUrlConfig.baseUrl}/api/chat/queryDirect")
            .addAll(
                mapOf(
                    "type" to type,
                    "template_id" to templateId,
                    "message" to message,
                )
            )
            .toFlowResponses<IndexBannerBen>()
    }

    fun chatQueryOnceUrl(
        type: String,
        templateId: String,
        message: String
    ): Flow<BaseData<IndexBannerBen>> {
        // Identical body to chatQueryDirectUrl, posted to the once endpoint instead.
        return RxHttp.postJson("${HttpUrlConfig.baseUrl}/api/chat/once")
            .addAll(
                mapOf(
                    "type" to type,
                    "template_id" to templateId,
                    "message" to message,
                )
            )
            .toFlowResponses<IndexBannerBen>()
    }

    fun checkUpdateUrl(version: String): Flow<BaseData<UpDateBen>> {
        // Both values travel as query parameters, so checkUpdateUrl("1.2.0") requests
        // checkUpdate?version=1.2.0&platform=0.
        return RxHttp.get("${HttpUrlConfig.baseUrl}/api/app/checkUpdate")
            .addAll(
                mapOf(
                    "version" to version, "platform" to 0
                )
            )
            .toFlowResponses<UpDateBen>()
    }

}
