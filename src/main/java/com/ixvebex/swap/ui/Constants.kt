/*
 * Collects the app's shared string constants in an interface's companion object, so they are read
 * as Constants.NAME with no instance. Most values are relative endpoint paths meant to be joined
 * to BASE_URL, grouped by feature. A few are absolute links opened directly, and some are plain
 * keys rather than paths. The final group holds the SharedPreferences file name and its keys,
 * which CheckOtpActivity uses to store the tokens.
 */
package com.ixvebex.swap.ui

interface Constants {
    companion object {

        /**
         * Root of every relative path below; it ends with a slash and the paths start without one,
         * so plain concatenation yields a single separator.
         */
        const val BASE_URL = "https://pool-backend.example/back-api/"

        /**
         * Header name that matches the access token, which CheckOtpActivity stores already
         * prefixed with "Bearer " so it is a complete header value.
         */
        const val AUTH = "Authorization"
        const val FA_FLAG = "2FA"

        //SUCCESS LINK REGISTER IOS / GOOGLE PLAY
        const val GA_APPLE = "https://apps.apple.com/us/app/google-authenticator/id388497605"
        /**
         * These are absolute external links, not API paths, and must not be joined to BASE_URL.
         */
        const val GA_GOOGLE = "https://play.google.com/store/apps/details?id=com.google.android.apps.authenticator2"
        const val TELEGRAM_BOT = "http://t.me/example_wallet_bot"
        const val WEB_SITE = "https://wallet-vendor.example"

        //POLICY AND AGREEMENTS
        const val POLICY = "https://wallet-vendor.example/wp-content/uploads/2019/12/Политика_конфиденциальности.pdf"
        const val AGREEMENT = "https://wallet-vendor.example/wp-content/uploads/2019/12/Пользовательское_соглашение.pdf"

        //STATISTIC
        const val TOTAL_INCOME = "subaccount/details/"
        const val FULL_CHART = "subaccounts/stats"
        const val PRODUCTIVITY = "subaccount/performance-log"
        const val GET_PAYMENTS = "subaccount/payments/paged"
        const val GET_ALL_PAYMENTS = "subaccount/payments/all"
        const val GET_ELECTRICITY = "subaccount/electricity/paged"

        //ACTIVITY
        const val ACTIVITY_FEED = "swap-base/me/feed"
        const val CONTACT_FEED = "address-book/contact-feed"


        //NEW ACCOUNTING
        const val CURRENCY_BUY = "swap-base/accounting/buy"
        const val CURRENCY_SELL = "swap-base/accounting/sell"
        const val CURRENCY_CHANGE_CALC = "swap-base/accounting/calc"
        const val GET_ACC_BALANCE = "swap-base/accounting/balances"
        const val SEND_CURR = "swap-base/accounting/send"
        const val VALIDATE_ADDRESS_CURR = "swap-base/accounting/validate-address"

        //DEVICES
        const val GET_OFFER = "swap-base/invest/devices"
        const val GET_PAY_LINK = "swap-base/wallet/buy-btc"
        const val GET_DEVICES = "swap-base/invest/owned"
        const val INVEST_STAT = "swap-base/invest/stats"
        const val BUY_DEVICES = "swap-base/invest/purchase"

        //ACCOUNTS
        const val GET_WORKERS = "workers/fetch/"
        const val WORKER_CHART = "workers/stats/"
        const val POOL_STAT = "coins/realtime/"

        //BALANCE
        const val CALC_MINING = "coins/calc"
        const val MINING_POOLS = "coins/pools"

        //GA AUTH
        const val GET_KEY = "swap-base/me/otp/key"
        const val FA_ON = "swap-base/me/otp/activate"
        const val FA_OFF = "swap-base/me/otp/deactivate"
        const val GET_QR = "swap-base/me/otp/qr"
        const val RESCUE_CODES = "swap-base/me/otp/rescue-codes"

        //REGISTRATION
        const val NEW_EMAIL_CODE = "swap-base/auth/sign-in/send-email-code"
        const val NEW_EMAIL_CHECK = "swap-base/auth/sign-in/check-email-code"
        const val NEW_OTP_CHECK = "swap-base/auth/sign-in/check-otp"

        //WALLET
        const val SELL_DEVICE = "swap-base/invest/sell"
        const val CALC_SELL_DEVICE = "swap-base/invest/sell-calc"
        const val GET_BALANCE = "swap-base/me/balance"
        const val NEW_W_DETAILS =  "swap-base/wallet/details"
        const val NEW_WALLET = "swap-base/wallet/list"
        const val RATE_LIST = "swap-base/wallet/crypto-usd-rates"
        const val REFRESH_ACCESS = "swap-base/token-refresh"
        const val SUB_CREATE = "subaccount/create/simple"
        const val SUB_NAME_CHECK = "subaccount/check/"
        const val CUSTOM_FEE = "swap-base/crypto/fee"
        const val ADDRESS_VALIDATE = "swap-base/crypto/validate"
        const val OPTIMAL_FEE = "swap-base/crypto/optimal-fee"
        const val SEND_BTC = "swap-base/crypto/send"
        const val GET_BTC_ADDRESS = "swap-base/crypto/get-address"
        /**
         * Unlike the entries around them, these three are plain camelCase identifiers rather than
         * paths, so they are not meant to be joined to BASE_URL.
         */
        const val BTC_RATE = "btcRate"
        const val BCH_RATE = "bchRate"
        const val LTC_RATE = "ltcRate"
        /**
         * This value is the parent of the sign-in paths in the registration group.
         */
        const val SEND_CODE_EMAIL = "swap-base/auth"
        const val SUB_LIST_SIMPLE = "subaccounts/flat/"
        const val SUB_LIST_FULL = "subaccounts/"
        /**
         * Absolute explorer links that end in a slash, so a transaction identifier appended to
         * them forms the full page address.
         */
        const val BLOCKS = "https://www.blockchair.com/bitcoin/transaction/"
        const val BLOCKS_BCH = "https://www.blockchain.com/bch/tx/"
        const val BLOCKS_LTC = "https://blockchair.com/litecoin/transaction/"
        const val USER_DATA = "swap-base/me/data"

        //NOTIFICATIONS
        const val NOTIFICATIONS_REG = "swap-base/me/push/register"
        const val GET_HOME = "swap-base/me/home"

        //QR SCANER
        const val CHECK_QR_NEW = "swap-base/check-qr-data"
        const val NEW_ADDRESS_VALIDATION = "swap-base/wallet/send/validate-address"
        const val NEW_FEES = "swap-base/wallet/network-fee"
        const val NEW_COUNT_FEE = "swap-base/wallet/send/fee"
        const val NEW_SEND = "swap-base/wallet/send/dispatch"

        //ADDRESS BOOK
        const val GET_CONTACTS = "address-book/contact-list"
        const val CONTACT_ADDRESS_VALIDATE = "address-book/detect-address-type"
        const val ADD_ADDRESS_TO_CONTACT = "address-book/add-address-to-contact"
        const val DELETE_ADDRESS_FROM_CONTACT = "address-book/delete-address-from-contact"
        const val GET_CONTACT_DETAIL = "address-book/contact-details"
        const val EDIT_CONTACT = "address-book/edit-contact"
        const val DELETE_CONTACT = "address-book/delete-contact"
        const val CREATE_CONTACT = "address-book/create-contact"
        const val GET_AVATARS_LIST = "address-book/avatars"

        //SETTINGS REQUESTS
        const val APP_PREFERENCES = "mysettings"
        const val APP_PREFERENCES_EMAIL = "userEmail"
        const val APP_PREFERENCES_ADDRESS = "btcAddress"
        /**
         * The refresh token is stored as received, while the access token under the next key
         * carries the "Bearer " prefix.
         */
        const val APP_PREFERENCES_REFRESH = "refreshToken"
        const val APP_PREFERENCES_ACCESS = "accessToken"
        /**
         * Changing any of these key strings makes values already saved under the old keys look
         * absent.
         */
        const val APP_PREFERENCES_REGISTERED = "isRegistered"
        const val APP_PREFERENCES_PIN_TO_CHECK = "pinToCheck"
        const val APP_FINGER_FIRST = "TouchIDregistered"
        const val APP_PREFERENCES_FINGER_ENABLE = "TouchID"
    }
}
