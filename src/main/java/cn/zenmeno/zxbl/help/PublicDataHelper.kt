/*
 * Top-level functions read and write persisted session and settings values through the
 * FcfrtMmkvHelper singleton, with one string key per value. A value stored by a saver is read back
 * by the getter that uses the same key and the same accessor kind: getString and putString for
 * text, and getObject and putObject with a Class for Boolean and Int values. saveUserLoginInfo
 * copies the profile fields of a UserInfoBen in one pass, while the token is stored on its own by
 * saveUserToken. clearAll writes null over the login keys and the token. Key strings are repeated
 * across getters, savers and clearAll, so renaming a key means changing every place it appears.
 */
package cn.zenmeno.zxbl.help

import cn.zenmeno.zxbl.entity.UserInfoBen

/**
 * 本地持久化字段获取方法
 * */

fun getUserToken() = FcfrtMmkvHelper.getInstance().getString("USER_TOKEN")

fun getUserName() = FcfrtMmkvHelper.getInstance().getString("NICK_NAME")

fun getUserSn() = FcfrtMmkvHelper.getInstance().getString("USER_SN")

fun getUserAvatar() = FcfrtMmkvHelper.getInstance().getString("AVATAR")

/**
 * Boolean values are read with getObject and Boolean::class.java, which matches the putObject call
 * in saveVideoFlag for the same key.
 */
fun getVideoFlag() =
    FcfrtMmkvHelper.getInstance().getObject("VIDEO_FLAG", Boolean::class.java)

/**
 * The AII_VOICE_* keys are written only by saveALiToken, saveALiID and saveALiData, and clearAll
 * leaves them in place.
 */
fun getAliVoiceToken() = FcfrtMmkvHelper.getInstance().getString("AII_VOICE_TOKEN")

fun getAliVoiceId() = FcfrtMmkvHelper.getInstance().getString("AII_VOICE_ID")

fun getAliVoiceData() = FcfrtMmkvHelper.getInstance().getString("AII_VOICE_DATA")

fun getMemberLevel() =
    FcfrtMmkvHelper.getInstance().getObject("MEMBERLEVEL", Int::class.java)

fun getAvailableCount(): Int? {
    return FcfrtMmkvHelper.getInstance().getObject("AVAILABLE_COUNT", Int::class.java)
}

/**
 * ISMEMBER holds the Boolean that saveUserLoginInfo derives from is_member, not the raw "1" or "0"
 * string.
 */
fun isMember() =
    FcfrtMmkvHelper.getInstance().getObject("ISMEMBER", Boolean::class.java)

/**
 * CREATE_COUNT and CREATED_COUNT are separate keys, filled from create_count and created_count
 * respectively.
 */
fun getCreateCount(): Int? {
    return FcfrtMmkvHelper.getInstance().getObject("CREATE_COUNT", Int::class.java)
}

fun getCreatedCount(): Int? {
    return FcfrtMmkvHelper.getInstance().getObject("CREATED_COUNT", Int::class.java)
}

fun getSelectVoice() = FcfrtMmkvHelper.getInstance().getString("SELECT_VOICE")

fun getSelectVoiceId() = FcfrtMmkvHelper.getInstance().getString("SELECT_VOICE_ID")

/**
 * Reads the MEMBER_EXPIRED_TEXT key, which saveUserLoginInfo fills from member_expired_text.
 */
fun getMemberExpiredData() =
    FcfrtMmkvHelper.getInstance().getString("MEMBER_EXPIRED_TEXT")

/**
 * CALL_AVATAR is set only by saveCallAvatar and is not reset by clearAll, unlike CALL_NICKNAME.
 */
fun getCallAvatar() = FcfrtMmkvHelper.getInstance().getString("CALL_AVATAR")

fun getCallNickname() = FcfrtMmkvHelper.getInstance().getString("CALL_NICKNAME")

fun getCustomServiceUrl() =
    FcfrtMmkvHelper.getInstance().getString("CUSTOM_SERVICE_URL")

fun getCallEnable() =
    FcfrtMmkvHelper.getInstance().getObject("IS_CALL_ENABLE", Boolean::class.java)

fun getMemberLogo() = FcfrtMmkvHelper.getInstance().getString("MEMBER_LOGO")

fun getFirstMember() =
    FcfrtMmkvHelper.getInstance().getObject("FIRST_MEMBER", Boolean::class.java)

fun getUserAgreement() =
    FcfrtMmkvHelper.getInstance().getObject("USER_AGREEMENT", Boolean::class.java)

fun getVerifyFlag() =
    FcfrtMmkvHelper.getInstance().getObject("VERIFY_FLAG", Boolean::class.java)

/**
 * 本地持久化字段存储方法
 * */

fun saveUserLoginInfo(user: UserInfoBen?) {
    // Each value comes through a safe call, so a null user sends null for every key below. The
    // token is not included here and is stored by saveUserToken. USER_ID has no getter in this
    // file.
    FcfrtMmkvHelper.getInstance().putString("USER_ID", user?.id)
    FcfrtMmkvHelper.getInstance().putString("USER_SN", user?.sn)
    FcfrtMmkvHelper.getInstance().putString("NICK_NAME", user?.nickname)
    FcfrtMmkvHelper.getInstance().putString("AVATAR", user?.avatar)
    // is_member comes as "1" or "0"; it is kept as the Boolean that isMember() reads.
    FcfrtMmkvHelper.getInstance().putObject("ISMEMBER", user?.is_member?.let { it == "1" })
    FcfrtMmkvHelper.getInstance().putObject("MEMBERLEVEL", user?.member_level)
    FcfrtMmkvHelper.getInstance().putString("AVAILABLE_COUNT", user?.available_count)
    FcfrtMmkvHelper.getInstance().putObject("CREATE_COUNT", user?.create_count)
    FcfrtMmkvHelper.getInstance().putObject("CREATED_COUNT", user?.created_count)
    FcfrtMmkvHelper.getInstance()
        .putString("MEMBER_EXPIRED_TEXT", user?.member_expired_text)
    FcfrtMmkvHelper.getInstance().putString("MEMBER_LOGO", user?.member_logo)
}

/**
 * Only these keys are nulled. SELECT_VOICE, VIDEO_FLAG, VERIFY_FLAG, FIRST_MEMBER, USER_AGREEMENT,
 * CALL_AVATAR, CUSTOM_SERVICE_URL, IS_CALL_ENABLE and the AII_VOICE_* keys keep their values. A
 * new field added to saveUserLoginInfo has to be added here as well, or it survives logout.
 */
fun clearAll() {
    FcfrtMmkvHelper.getInstance().putString("USER_ID", null)
    FcfrtMmkvHelper.getInstance().putString("USER_SN", null)
    FcfrtMmkvHelper.getInstance().putString("NICK_NAME", null)
    FcfrtMmkvHelper.getInstance().putString("AVATAR", null)
    FcfrtMmkvHelper.getInstance().putObject("ISMEMBER", null)
    FcfrtMmkvHelper.getInstance().putObject("MEMBERLEVEL", null)
    FcfrtMmkvHelper.getInstance().putString("AVAILABLE_COUNT", null)
    FcfrtMmkvHelper.getInstance().putObject("CREATE_COUNT", null)
    FcfrtMmkvHelper.getInstance().putObject("CREATED_COUNT", null)
    FcfrtMmkvHelper.getInstance().putString("MEMBER_EXPIRED_TEXT", null)
    FcfrtMmkvHelper.getInstance().putString("CALL_NICKNAME", null)
    FcfrtMmkvHelper.getInstance().putString("USER_TOKEN", null)
    FcfrtMmkvHelper.getInstance().putString("MEMBER_LOGO", null)
}

fun saveUserToken(token: String) {
    FcfrtMmkvHelper.getInstance().putString("USER_TOKEN", token)
}

/**
 * Flag savers use putObject, so the matching getters must keep reading these keys with getObject
 * and Boolean::class.java.
 */
fun saveVideoFlag(flag: Boolean) {
    FcfrtMmkvHelper.getInstance().putObject("VIDEO_FLAG", flag)
}

fun saveVerifyFlag(flag: Boolean) {
    FcfrtMmkvHelper.getInstance().putObject("VERIFY_FLAG", flag)
}

fun saveALiToken(token: String) {
    FcfrtMmkvHelper.getInstance().putString("AII_VOICE_TOKEN", token)
}

fun saveALiID(id: String) {
    FcfrtMmkvHelper.getInstance().putString("AII_VOICE_ID", id)
}

fun saveALiData(data: String) {
    FcfrtMmkvHelper.getInstance().putString("AII_VOICE_DATA", data)
}

fun saveSelectVoice(name: String) {
    FcfrtMmkvHelper.getInstance().putString("SELECT_VOICE", name)
}

fun saveSelectVoiceId(id: String) {
    FcfrtMmkvHelper.getInstance().putString("SELECT_VOICE_ID", id)
}

fun saveCallAvatar(name: String) {
    FcfrtMmkvHelper.getInstance().putString("CALL_AVATAR", name)
}

/**
 * CALL_NICKNAME is the only call-related key that clearAll resets.
 */
fun saveCallNickname(name: String) {
    FcfrtMmkvHelper.getInstance().putString("CALL_NICKNAME", name)
}

fun saveCustomServiceUrl(url: String) {
    FcfrtMmkvHelper.getInstance().putString("CUSTOM_SERVICE_URL", url)
}

fun saveCallEnable(flag: Boolean) {
    FcfrtMmkvHelper.getInstance().putObject("IS_CALL_ENABLE", flag)
}

fun saveFirstMember(flag: Boolean) {
    FcfrtMmkvHelper.getInstance().putObject("FIRST_MEMBER", flag)
}

fun saveUserAgreement(flag: Boolean) {
    FcfrtMmkvHelper.getInstance().putObject("USER_AGREEMENT", flag)
}
