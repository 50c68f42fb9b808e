/*
 * Serializable holder for the four fields parsed from the auth SDK's JSON error messages.
 */
package com.jaltero.newcore_c0.alylogin

import java.io.Serializable

data class AlyError(
    /**
     * 状态码
     */
    val resultCode: Int?,

    /**
     * 错误信息
     */
    val resultMsg: String?,

    /**
     * 附带信息
     */
    val resultData: String?,

    /**
     * 本次登录的追踪ID
     */
    val traceId: String?
) : Serializable
