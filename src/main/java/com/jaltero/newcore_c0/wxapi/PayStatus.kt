package com.jaltero.newcore_c0.wxapi

/** Where a WeChat payment stands in WXPayEntryActivity. */
enum class PayStatus {
    PAYING,
    SUCCESS,
    ERROR
}
