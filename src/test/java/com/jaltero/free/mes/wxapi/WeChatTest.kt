package com.jaltero.free.mes.wxapi

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import com.jaltero.newcore_c0.FlutterNativeDelegate
import com.jaltero.newcore_c0.MainActivity
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import com.tencent.mm.opensdk.channel.a.a as MessageChecksum
import com.tencent.mm.opensdk.constants.Build as OpenSdkBuild

/** The tests play the WeChat app: installed with the signature the SDK checks, and its answers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding for the share thumbnails
class WeChatTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private val order = mapOf(
        "appid" to "wx-app", "partnerid" to "1900000109", "prepayid" to "wx-prepay-1", "noncestr" to "n0nce",
        "timestamp" to "1765700000", "package" to "Sign=WXPay", "sign" to "C380BEC2BFD727A4B6845133519F3AD6"
    )

    private fun request(cmd: String, arguments: Map<String, Any?>) = activity.flutterEngine.dartExecutor.invokeMethod(
        MainActivity.NATIVE_CHANNEL, "nativeRequest", mapOf("cmd" to cmd) + arguments)

    private fun installWeChat() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = ConstantsAPI.WXApp.WXAPP_PACKAGE_NAME
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(ReflectionHelpers.getStaticField<String>(Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE")))
            applicationInfo = ApplicationInfo().apply {
                packageName = ConstantsAPI.WXApp.WXAPP_PACKAGE_NAME
                metaData = Bundle().apply {
                    putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", OpenSdkBuild.SDK_INT)
                    putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntryActivity")
                }
            }
        })
    }

    /** What WeChat received: the last activity that the SDK started in it. */
    private fun sentToWeChat(): Bundle {
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.last()
        assertEquals(ConstantsAPI.WXApp.WXAPP_PACKAGE_NAME, started.component!!.packageName)
        return started.extras!!
    }

    /** WeChat's answer to a payment, as it starts WXPayEntryActivity; unpaid unless a test says so. */
    private fun weChatAnswers(errCode: Int = -2): WXPayEntryActivity {
        val content = "weixin://pay"
        val bundle = Bundle()
        PayResp().apply { this.errCode = errCode; prepayId = "wx-prepay-1" }.toBundle(bundle)
        val intent = Intent(app, WXPayEntryActivity::class.java).putExtras(bundle)
            .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
            .putExtra(ConstantsAPI.CONTENT, content)
            .putExtra(ConstantsAPI.SDK_VERSION, OpenSdkBuild.SDK_INT)
            .putExtra(ConstantsAPI.APP_PACKAGE, ConstantsAPI.WXApp.WXAPP_PACKAGE_NAME)
            .putExtra(ConstantsAPI.CHECK_SUM, MessageChecksum.a(content, OpenSdkBuild.SDK_INT, ConstantsAPI.WXApp.WXAPP_PACKAGE_NAME))
        return Robolectric.buildActivity(WXPayEntryActivity::class.java, intent).setup().get()
    }

    @Test
    fun payHandsWeChatThePayRequest() {
        installWeChat()
        val reply = request("payByWeChat", order)
        val sent = PayReq().apply { fromBundle(sentToWeChat()) }
        assertEquals(listOf("wx-app", "1900000109", "wx-prepay-1", "n0nce", "1765700000", "Sign=WXPay", "C380BEC2BFD727A4B6845133519F3AD6"),
            listOf(sent.appId, sent.partnerId, sent.prepayId, sent.nonceStr, sent.timeStamp, sent.packageValue, sent.sign))
        assertFalse(reply.answered)
    }

    @Test
    fun weChatsAnswerReachesTheWaitingPayCall() {
        installWeChat()
        val paid = request("payByWeChat", order)
        val entry = weChatAnswers(errCode = 0)
        assertEquals(mapOf("result" to "付款成功"), paid.value)
        assertTrue(entry.isFinishing)

        for ((errCode, message) in listOf(-2 to "用户取消", -1 to "配置错误", -5 to "未知错误")) {
            val reply = request("payByWeChat", order)
            assertTrue(weChatAnswers(errCode).isFinishing)
            assertEquals("-1", reply.errorCode)
            assertEquals(message, reply.errorMessage)
        }
    }

    @Test
    fun payRefusedWithoutWeChatOrWithBadParameters() {
        assertEquals("当前设备上没有安装微信", request("payByWeChat", order).errorMessage)

        installWeChat()
        val bad = request("payByWeChat", order + ("timestamp" to 1765700000))
        assertEquals("参数不正确", bad.errorMessage)
        assertEquals("参数不正确", request("payByWeChat", order + ("sign" to "")).errorMessage)
        weChatAnswers(errCode = 0) // nothing waits any more, so nothing is answered twice
        assertEquals("参数不正确", bad.errorMessage)
    }

    @Test
    fun backDoesNotCloseThePayEntry() {
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java, Intent()).setup().get()
        entry.onBackPressed()
        assertFalse(entry.isFinishing)
    }

    @Test
    fun shareWebPageToTheTimeline() {
        installWeChat()
        val reply = request("shareByWeChat", mapOf("to" to 1, "type" to 0, "title" to "订单", "desc" to "详情",
            "routeName" to "order", "pageParams" to "{\"id\":1}"))
        assertEquals(mapOf("result" to "分享成功了"), reply.value)
        val sent = SendMessageToWX.Req().apply { fromBundle(sentToWeChat()) }
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.scene)
        assertEquals("订单", sent.message.title)
        assertEquals("详情", sent.message.description)
        assertTrue(sent.message.thumbData.isNotEmpty())
        val params = Base64.encodeToString("{\"id\":1}".toByteArray(), Base64.NO_WRAP)
        assertEquals("${FlutterNativeDelegate.APP_SHARE_BASE_H5_URL}${FlutterNativeDelegate.APP_REDIRECT_BASE_URL}/order/$params",
            (sent.message.mediaObject as WXWebpageObject).webpageUrl)
    }

    @Test
    fun shareRoutePartsSceneImageAndThumbnail() {
        installWeChat()
        val image = File(app.cacheDir, "photo.png")
        Bitmap.createBitmap(1440, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image.outputStream())

        request("shareByWeChat", mapOf("to" to 0, "type" to 0, "pageParams" to "{}", "imagePath" to image.path))
        val page = SendMessageToWX.Req().apply { fromBundle(sentToWeChat()) }
        assertEquals(SendMessageToWX.Req.WXSceneSession, page.scene)
        assertEquals("${FlutterNativeDelegate.APP_SHARE_BASE_H5_URL}${FlutterNativeDelegate.APP_REDIRECT_BASE_URL}",
            (page.message.mediaObject as WXWebpageObject).webpageUrl)
        val thumb = BitmapFactory.decodeByteArray(page.message.thumbData, 0, page.message.thumbData.size)
        assertEquals(listOf(720, 480), listOf(thumb.width, thumb.height))

        request("shareByWeChat", mapOf("to" to 0, "type" to 1, "imagePath" to image.path))
        val picture = SendMessageToWX.Req().apply { fromBundle(sentToWeChat()) }
        assertEquals(image.path, (picture.message.mediaObject as WXImageObject).imagePath)
    }

    @Test
    fun shareRefusals() {
        assertEquals("当前设备上没有安装微信", request("shareByWeChat", mapOf("to" to 1)).errorMessage)
        installWeChat()
        assertEquals("没有指定分享到哪里", request("shareByWeChat", mapOf("to" to "1")).errorMessage)
        val broken = request("shareByWeChat", mapOf("to" to 1, "type" to 0, "imagePath" to "/nowhere/missing.png"))
        assertEquals("-1", broken.errorCode)
        assertTrue(broken.errorMessage!!.startsWith("微信分享失败:"))
        // a picture without its path fails the SDK's own check, so WeChat is never asked
        assertEquals("-1", request("shareByWeChat", mapOf("to" to 1, "type" to 1)).errorCode)
    }
}
