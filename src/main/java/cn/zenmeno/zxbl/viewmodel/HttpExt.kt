/*
 * Keeps server endpoint paths as compile-time constants, so request code refers to each endpoint
 * by name. Constant names mix camelCase and PascalCase, so callers must use each name exactly as
 * written.
 */
package cn.zenmeno.zxbl.viewmodel

const val reportTypesUrl = "/api/index/reportTypes"

const val reportUrl = "/api/index/report"

const val payIsPaidUrl = "/api/pay/isPaid"

// 检测新版本
const val checkUpdate = "/api/app/checkUpdate"

const val indexListsUrl = "/api/template/indexLists"
// 首页轮播图
const val indexBannerUrl = "/api/index/index"

const val policyListsUrl = "/api/index/policyLists"

const val AppConfigUrl = "/api/app/config"

const val memberInfoListUrl = "/api/member/info"

const val SmsSendCode = "/api/sms/sendCode"

const val wxLogInUrl = "/api/login/android"

const val LoginRegisterPhone = "/api/login/registerPhone"

// 一键登录
const val oneClickUrl = "/api/login/one_click"

const val UserInfoUrl = "/api/user/info"

const val MemberCalcUrl = "/api/member/calc"

const val TemplateUserListsUrl = "/api/template/userLists"

const val TemplateCreateUrl = "/api/template/create"

const val UserResetPassword = "/api/user/resetPassword"

const val ChatQueryUrl = "/api/chat/query"

const val UpLoadImageUrl = "/api/upload/image"

const val LoginAccountPassword = "/api/login/account"

const val UpdateUserUrl = "/api/login/updateUser"

const val IndexPolicyUrl = "/api/index/policy"

/**
 * It holds the same path as IndexPolicyUrl, but the two are separate constants, so editing one
 * leaves the other unchanged.
 */
const val policyUrl = "/api/index/policy"

// 会员购买
const val memberPayUrl = "/api/member/pay"

// 会员追加
const val MemberAppendUrl = "/api/member/append"

const val AuthAliVoiceUrl = "/api/auth/aliVoice"

const val TemplateVoicesUrl = "/api/template/voices"

/**
 * chatOnce, chatQueryDirect and ChatQueryUrl all share the /api/chat prefix.
 */
const val chatOnce = "/api/chat/once"

const val chatQueryDirect = "/api/chat/queryDirect"
