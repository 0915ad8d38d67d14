package com.zalraren.warrantydoc.config

/**
 * 应用全局配置：URL、联系方式等可维护项集中于此。
 */
object AppConfig {

    /** 用户协议地址 */
    const val USER_AGREEMENT_URL = "https://api.vendor.example/agreement/APP_ID/user"

    /** 隐私政策地址 */
    const val PRIVACY_POLICY_URL = "https://api.vendor.example/agreement/APP_ID/privacy"

    /** 关于我们地址 */
    const val ABOUT_US_URL = "https://api.vendor.example/about"

    /** 商务合作地址 */
    const val BUSINESS_COOPERATION_URL = "https://api.vendor.example/business"

    /** 应用商店地址 */
    const val APP_STORE_URL = "https://api.vendor.example/app"

    /** 联系邮箱 */
    const val CONTACT_EMAIL = "contact@vendor.example"

    /** ICP 备案号，无则留空 */
    const val ICP_NUMBER = ""

    /** 启动页倒计时秒数 */
    const val SPLASH_COUNTDOWN_SECONDS = 3
}
