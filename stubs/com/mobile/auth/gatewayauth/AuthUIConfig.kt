// Stand-in for the carrier login SDK's page configuration (see README): the values are kept, and
// nothing draws them.
package com.mobile.auth.gatewayauth

class AuthUIConfig private constructor(val values: Map<String, Any?>) {
    class Builder {
        private val values = HashMap<String, Any?>()

        private fun put(name: String, value: Any?) = apply { values[name] = value }

        fun setLogoImgPath(path: String) = put("logoImgPath", path)
        fun setLogoWidth(width: Int) = put("logoWidth", width)
        fun setLogoHeight(height: Int) = put("logoHeight", height)
        fun setLogoOffsetY(offset: Int) = put("logoOffsetY", offset)
        fun setLogoHidden(hidden: Boolean) = put("logoHidden", hidden)
        fun setStatusBarColor(color: Int) = put("statusBarColor", color)
        fun setSloganHidden(hidden: Boolean) = put("sloganHidden", hidden)
        fun setNumberSize(size: Int) = put("numberSize", size)
        fun setNumFieldOffsetY(offset: Int) = put("numFieldOffsetY", offset)
        fun setLogBtnOffsetY(offset: Int) = put("logBtnOffsetY", offset)
        fun setLogBtnText(text: String) = put("logBtnText", text)
        fun setLogBtnBackgroundPath(path: String) = put("logBtnBackgroundPath", path)
        fun setLogBtnHeight(height: Int) = put("logBtnHeight", height)
        fun setLogBtnTextColor(color: Int) = put("logBtnTextColor", color)
        fun setSwitchOffsetY(offset: Int) = put("switchOffsetY", offset)
        fun setSwitchAccText(text: String) = put("switchAccText", text)
        fun setSwitchAccTextSize(size: Int) = put("switchAccTextSize", size)
        fun setSwitchAccTextColor(color: Int) = put("switchAccTextColor", color)
        fun setNavColor(color: Int) = put("navColor", color)
        fun setNavText(text: String) = put("navText", text)
        fun setNavReturnHidden(hidden: Boolean) = put("navReturnHidden", hidden)
        fun setPrivacyState(checked: Boolean) = put("privacyState", checked)
        fun setPrivacyBefore(text: String) = put("privacyBefore", text)
        fun setPrivacyEnd(text: String) = put("privacyEnd", text)
        fun setPrivacyOffsetY_B(offset: Int) = put("privacyOffsetY_B", offset)
        fun setAppPrivacyColor(baseColor: Int, protocolColor: Int) = put("appPrivacyColor", listOf(baseColor, protocolColor))
        fun setCheckboxHidden(hidden: Boolean) = put("checkboxHidden", hidden)
        fun setCheckBoxHeight(height: Int) = put("checkBoxHeight", height)
        fun setCheckBoxWidth(width: Int) = put("checkBoxWidth", width)

        fun create() = AuthUIConfig(HashMap(values))
    }
}
