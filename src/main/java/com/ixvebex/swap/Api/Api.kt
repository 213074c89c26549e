package com.ixvebex.swap.Api

import com.ixvebex.swap.AccBalance
import com.ixvebex.swap.AccessResponse
import com.ixvebex.swap.AddressData
import com.ixvebex.swap.BTCBalance
import com.ixvebex.swap.BtcAddress
import com.ixvebex.swap.CodeResponse
import com.ixvebex.swap.CurrencyCalcResponse
import com.ixvebex.swap.CurrencyChangeCalcRequest
import com.ixvebex.swap.CurrencySBRequest
import com.ixvebex.swap.FeeCounted
import com.ixvebex.swap.FeeTypes
import com.ixvebex.swap.HistoryResponse
import com.ixvebex.swap.MyDevicesResponse
import com.ixvebex.swap.OfferResponse
import com.ixvebex.swap.RefreshRequest
import com.ixvebex.swap.RequestsData.AddAddressRequest
import com.ixvebex.swap.RequestsData.AddressDetectRequest
import com.ixvebex.swap.RequestsData.BuyDeviceOtpRequest
import com.ixvebex.swap.RequestsData.BuyDeviceRequest
import com.ixvebex.swap.RequestsData.CalcMiningRequest
import com.ixvebex.swap.RequestsData.CardRqst
import com.ixvebex.swap.RequestsData.ContactByCoinRqst
import com.ixvebex.swap.RequestsData.ContactDetailsRqst
import com.ixvebex.swap.RequestsData.CreateContactRequest
import com.ixvebex.swap.RequestsData.CurrAddressRequest
import com.ixvebex.swap.RequestsData.CurrValAddressRequest
import com.ixvebex.swap.RequestsData.DeleteAddressRqst
import com.ixvebex.swap.RequestsData.EditContactRqst
import com.ixvebex.swap.RequestsData.ElectricityRequest
import com.ixvebex.swap.RequestsData.FullChartRequest
import com.ixvebex.swap.RequestsData.FullPayRequest
import com.ixvebex.swap.RequestsData.NewCurrSendRequest
import com.ixvebex.swap.RequestsData.NewCurrSendRequestOtp
import com.ixvebex.swap.RequestsData.NewEmailRequest
import com.ixvebex.swap.RequestsData.NewFeeCountRqst
import com.ixvebex.swap.RequestsData.NewOtpRequest
import com.ixvebex.swap.RequestsData.NotificationRequest
import com.ixvebex.swap.RequestsData.OtpRequest
import com.ixvebex.swap.RequestsData.PoolRequest
import com.ixvebex.swap.RequestsData.ProductivityRequest
import com.ixvebex.swap.RequestsData.QrRequest
import com.ixvebex.swap.RequestsData.SellOtpRequest
import com.ixvebex.swap.RequestsData.SellRequest
import com.ixvebex.swap.RequestsData.SendCurrRequest
import com.ixvebex.swap.RequestsData.SubCreateRequest
import com.ixvebex.swap.RequestsData.SubaccountRequest
import com.ixvebex.swap.RequestsData.TotalRequest
import com.ixvebex.swap.RequestsData.WalletDetailsRqst
import com.ixvebex.swap.RequestsData.WorkerChartRequest
import com.ixvebex.swap.RequestsData.WorkerRequest
import com.ixvebex.swap.Responses.AddressesResponse
import com.ixvebex.swap.Responses.AvatarsList
import com.ixvebex.swap.Responses.CalcMiningResponse
import com.ixvebex.swap.Responses.CardRspns
import com.ixvebex.swap.Responses.ContactDetails
import com.ixvebex.swap.Responses.ContactListResponse
import com.ixvebex.swap.Responses.CreateContactResponse
import com.ixvebex.swap.Responses.CurrAddressResponse
import com.ixvebex.swap.Responses.CurrValAddressResponse
import com.ixvebex.swap.Responses.ElectricityResponse
import com.ixvebex.swap.Responses.FullChartResponse
import com.ixvebex.swap.Responses.FullPaymentsResponse
import com.ixvebex.swap.Responses.HomeData
import com.ixvebex.swap.Responses.InvestStatResponse
import com.ixvebex.swap.Responses.KeyResponse
import com.ixvebex.swap.Responses.MiningPoolsResponse
import com.ixvebex.swap.Responses.NewCodeResponse
import com.ixvebex.swap.Responses.NewCurrSendResponse
import com.ixvebex.swap.Responses.NewEmailResponse
import com.ixvebex.swap.Responses.NewFeeCountRspns
import com.ixvebex.swap.Responses.NewFeeTypes
import com.ixvebex.swap.Responses.NewTokenResponse
import com.ixvebex.swap.Responses.NewWallet
import com.ixvebex.swap.Responses.NotificationResponse
import com.ixvebex.swap.Responses.OtpResponse
import com.ixvebex.swap.Responses.PoolResponse
import com.ixvebex.swap.Responses.ProductivityResponse
import com.ixvebex.swap.Responses.QrResponse
import com.ixvebex.swap.Responses.RescueCodesResponse
import com.ixvebex.swap.Responses.SellCalcResponse
import com.ixvebex.swap.Responses.SellResponse
import com.ixvebex.swap.Responses.SendCurrResponse
import com.ixvebex.swap.Responses.SimpleSubListResponse
import com.ixvebex.swap.Responses.SubCheckResponse
import com.ixvebex.swap.Responses.SubCreateResponse
import com.ixvebex.swap.Responses.SubaccountFullResponse
import com.ixvebex.swap.Responses.TotalResponse
import com.ixvebex.swap.Responses.UserDataResponse
import com.ixvebex.swap.Responses.WalletDetailsRspns
import com.ixvebex.swap.Responses.WorkerChartResponse
import com.ixvebex.swap.Responses.WorkerResponse
import com.ixvebex.swap.SBResponse
import com.ixvebex.swap.SendBTCResponse
import com.ixvebex.swap.SignInRequest
import com.ixvebex.swap.TransactionBTC
import com.ixvebex.swap.TransactionBtcOtp
import com.ixvebex.swap.ValidateResponse

import java.util.ArrayList

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Retrofit service for the backend. Each method returns an unstarted Call, and nothing is sent
 * until execute() or enqueue() runs. Paths have no leading slash, so they resolve relative to the
 * base URL. The "Authorization" string goes out verbatim as the header value, so any scheme prefix
 * must already be in it.
 */
interface Api {

    /**
     * Same path and body type as sendCode. Only the declared response type differs, so pick the
     * variant whose type matches how the reply is read.
     */
    @POST("swap-base/auth")
    fun sendEmailCode(
        @Body signInRequest: SignInRequest,
    ): Call<SignInRequest>

    @POST("swap-base/auth")
    fun sendCode(
        @Body signInRequest: SignInRequest,
    ): Call<CodeResponse>

    /**
     * Carries no Authorization header; the RefreshRequest body is all that is sent.
     */
    @POST("swap-base/token-refresh")
    fun refreshToken(
        @Body refresh: RefreshRequest,
    ): Call<AccessResponse>

    @GET("swap-base/me/home")
    fun getHome(
        @Header("Authorization") access: String,
    ): Call<HomeData>

    @GET("swap-base/me/feed")
    fun getActivityFeed(
        @Header("Authorization") access: String,
        @QueryMap historyRequest: Map<String, @JvmSuppressWildcards Any>
    ): Call<HistoryResponse>

    @GET("swap-base/me/data")
    fun getUserData(
        @Header("Authorization") access: String,
    ): Call<UserDataResponse>

    @GET("swap-base/me/otp/key")
    fun getKey(
        @Header("Authorization") access: String,
    ): Call<KeyResponse>

    @GET("swap-base/me/otp/rescue-codes")
    fun getRescueCodes(
        @Header("Authorization") access: String,
    ): Call<RescueCodesResponse>

    @GET("swap-base/me/otp/qr")
    fun getQR(
        @Header("Authorization") access: String,
    ): Call<ResponseBody>

    /**
     * Shares the OtpRequest body and OtpResponse type with deactivateFA; only the path decides the
     * action.
     */
    @POST("swap-base/me/otp/activate")
    fun activateFA(
        @Header("Authorization") access: String,
        @Body otp: OtpRequest,
    ): Call<OtpResponse>

    @POST("swap-base/me/otp/deactivate")
    fun deactivateFA(
        @Header("Authorization") access: String,
        @Body otp: OtpRequest,
    ): Call<OtpResponse>

    @GET("swap-base/me/balance")
    fun getBalance(
        @Header("Authorization") access: String?,
    ): Call<BTCBalance>

    @GET("swap-base/crypto/optimal-fee")
    fun getOptimalFee(
        @Header("Authorization") access: String,
    ): Call<FeeTypes>

    @GET("swap-base/crypto/get-address")
    fun getBtcAddress(
        @Header("Authorization") access: String,
    ): Call<BtcAddress>

    @POST("swap-base/crypto/validate")
    fun validateAddress(
        @Header("Authorization") access: String,
        @Body address: AddressData
    ): Call<ValidateResponse>

    /**
     * Takes the same TransactionBTC as sendBtc, so one request object can be priced here and then
     * sent unchanged.
     */
    @POST("swap-base/crypto/fee")
    fun countFee(
        @Header("Authorization") access: String,
        @Body transaction: TransactionBTC
    ): Call<FeeCounted>

    @POST("swap-base/crypto/send")
    fun sendBtc(
        @Header("Authorization") access: String,
        @Body transaction: TransactionBTC
    ): Call<SendBTCResponse>

    /**
     * Same path as sendBtc; only the body type differs (TransactionBtcOtp instead of
     * TransactionBTC).
     */
    @POST("swap-base/crypto/send")
    fun sendBtcOtp(
        @Header("Authorization") access: String,
        @Body transactionBtcOtp: TransactionBtcOtp
    ): Call<SendBTCResponse>

    @GET("swap-base/wallet/list")
    fun getWallet(
        @Header("Authorization") access: String,
    ): Call<NewWallet>

    @POST("swap-base/wallet/details")
    fun getWalletDetails(
        @Header("Authorization") access: String,
        @Body detailsRqst: WalletDetailsRqst
    ): Call<WalletDetailsRspns>

    /**
     * Takes the same WalletDetailsRqst body as getWalletDetails.
     */
    @POST("swap-base/wallet/network-fee")
    fun getNewFeeLevels(
        @Header("Authorization") access: String,
        @Body detailsRqst: WalletDetailsRqst
    ): Call<NewFeeTypes>

    @POST("swap-base/wallet/send/fee")
    fun newFeeCount(
        @Header("Authorization") access: String,
        @Body newFeeCountRqst: NewFeeCountRqst
    ): Call<NewFeeCountRspns>

    @POST("swap-base/wallet/send/dispatch")
    fun sendCurrNew(
        @Header("Authorization") access: String,
        @Body newCurrSendRequest: NewCurrSendRequest
    ): Call<NewCurrSendResponse>

    /**
     * Same path as sendCurrNew; only the body type differs (NewCurrSendRequestOtp).
     */
    @POST("swap-base/wallet/send/dispatch")
    fun sendCurrNewOtp(
        @Header("Authorization") access: String,
        @Body newCurrSendRequestOtp: NewCurrSendRequestOtp
    ): Call<NewCurrSendResponse>

    @POST("swap-base/wallet/send/validate-address")
    fun validateAddressNew(
        @Header("Authorization") access: String,
        @Body currValAddressRequest: CurrValAddressRequest
    ): Call<CurrValAddressResponse>

    /**
     * currBuy and currSell share body and response types; only the path sets the direction.
     */
    @POST("swap-base/accounting/buy")
    fun currBuy(
        @Header("Authorization") access: String,
        @Body buyRequest: CurrencySBRequest
    ): Call<SBResponse>

    @POST("swap-base/accounting/sell")
    fun currSell(
        @Header("Authorization") access: String,
        @Body sellRequest: CurrencySBRequest
    ): Call<SBResponse>

    @POST("swap-base/accounting/calc")
    fun currFeeCalc(
        @Header("Authorization") access: String,
        @Body currencyRequest: CurrencyChangeCalcRequest
    ): Call<CurrencyCalcResponse>

    /**
     * This call and newEmailCheck share NewEmailRequest and, like newOtpCheck, carry no
     * Authorization header.
     */
    @POST("swap-base/auth/sign-in/send-email-code")
    fun newEmailSend(
        @Body newEmailRequest: NewEmailRequest
    ): Call<NewEmailResponse>

    @POST("swap-base/auth/sign-in/check-email-code")
    fun newEmailCheck(
        @Body newEmailRequest: NewEmailRequest
    ): Call<NewCodeResponse>

    @POST("swap-base/auth/sign-in/check-otp")
    fun newOtpCheck(
        @Body newOtpRequest: NewOtpRequest
    ): Call<NewTokenResponse>

    @POST("swap-base/check-qr-data")
    fun checkQrNew(
        @Header("Authorization") access: String,
        @Body qrRequest: QrRequest
    ): Call<QrResponse>

    @GET("swap-base/invest/stats")
    fun getStatistic(
        @Header("Authorization") access: String
    ): Call<InvestStatResponse>

    @GET("swap-base/invest/devices")
    fun getOffer(
        @Header("Authorization") access: String
    ): Call<OfferResponse>

    @GET("swap-base/invest/owned")
    fun getMyDevices(
        @Header("Authorization") access: String
    ): Call<MyDevicesResponse>

    @POST("swap-base/invest/purchase")
    fun buyDevices(
        @Header("Authorization") access: String,
        @Body buyDeviceRequest: BuyDeviceRequest
    ): Call<SBResponse>

    /**
     * Same path as buyDevices; only the body type differs (BuyDeviceOtpRequest).
     */
    @POST("swap-base/invest/purchase")
    fun buyOtpDevice(
        @Header("Authorization") access: String,
        @Body buyDeviceOtpRequest: BuyDeviceOtpRequest
    ): Call<SBResponse>

    /**
     * Uses the same SellRequest as sellDevice, so the object used for the quote can be reused for
     * the sale.
     */
    @POST("swap-base/invest/sell-calc")
    fun calcSale(
        @Header("Authorization") access: String,
        @Body calcSell: SellRequest
    ): Call<SellCalcResponse>

    @POST("swap-base/invest/sell")
    fun sellDevice(
        @Header("Authorization") access: String,
        @Body sellRequest: SellRequest
    ): Call<SellResponse>

    /**
     * Same path as sellDevice; only the body type differs (SellOtpRequest).
     */
    @POST("swap-base/invest/sell")
    fun sellOtpDevice(
        @Header("Authorization") access: String,
        @Body sellOtpRequest: SellOtpRequest
    ): Call<SellResponse>
// Subbacount API

    @POST("subaccounts/")
    fun getSubFullList(
        @Header("Authorization") access: String,
        @Body subaccountRequest: SubaccountRequest
    ): Call<SubaccountFullResponse>

    @POST("subaccounts/flat/")
    fun getSimpleSubList(
        @Header("Authorization") access: String
    ): Call<SimpleSubListResponse>

    @POST("subaccounts/stats")
    fun getFullChart(
        @Header("Authorization") access: String,
        @Body fullChartRequest: FullChartRequest
    ): Call<FullChartResponse>

    /**
     * Uses singular "subaccount/", unlike the plural list paths above. The spelling must match the
     * server exactly.
     */
    @POST("subaccount/details/")
    fun getTotalIncome(
        @Header("Authorization") access: String,
        @Body totalRequest: TotalRequest
    ): Call<TotalResponse>

    @POST("workers/fetch/")
    fun getWorkers(
        @Header("Authorization") access: String,
        @Body workerRequest: WorkerRequest
    ): Call<WorkerResponse>

    @POST("workers/stats/")
    fun getChartData(
        @Header("Authorization") access: String,
        @Body workerChartRequest: WorkerChartRequest
    ): Call<WorkerChartResponse>

    @POST("coins/realtime/")
    fun getPoolStats(
        @Header("Authorization") access: String,
        @Body poolRequest: PoolRequest
    ): Call<PoolResponse>

    @POST("coins/calc")
    fun calcMining(
        @Header("Authorization") access: String,
        @Body calcMiningRequest: CalcMiningRequest
    ): Call<CalcMiningResponse>

    /**
     * The reply is a bare JSON array, so it maps to ArrayList rather than a wrapper type. The POST
     * carries no body.
     */
    @POST("coins/pools")
    fun getMiningPools(
        @Header("Authorization") access: String,
    ): Call<ArrayList<MiningPoolsResponse>>

    @POST("subaccount/performance-log")
    fun getProductivity(
        @Header("Authorization") access: String,
        @Body productivityRequest: ProductivityRequest
    ): Call<ProductivityResponse>

    // sub-account
    @POST("subaccount/create/simple")
    fun subCreate(
        @Header("Authorization") access: String,
        @Body subCreate: SubCreateRequest
    ): Call<SubCreateResponse>

    /**
     * Takes the same SubCreateRequest as subCreate, so a name can be checked with the very object
     * later used to create it.
     */
    @POST("subaccount/check/")
    fun checkSubName(
        @Header("Authorization") access: String,
        @Body subCheck: SubCreateRequest
    ): Call<SubCheckResponse>

    //Electricity
    @POST("subaccount/electricity/paged")
    fun getElectricity(
        @Header("Authorization") access: String,
        @Body electricityRequest: ElectricityRequest
    ): Call<ElectricityResponse>

    //Payments
    @POST("subaccount/payments/paged")
    fun getPayments(
        @Header("Authorization") access: String,
        @Body electricityRequest: ElectricityRequest
    ): Call<FullPaymentsResponse>

    /**
     * Returns the same FullPaymentsResponse as the paged getPayments, but takes a FullPayRequest
     * instead of an ElectricityRequest.
     */
    @POST("subaccount/payments/all")
    fun getAllPaymentsSub(
        @Header("Authorization") access: String,
        @Body fullPayRequest: FullPayRequest
    ): Call<FullPaymentsResponse>

    //Accounting
    @GET("swap-base/accounting/balances")
    fun getAccBalance(
        @Header("Authorization") access: String?,
    ): Call<AccBalance>

    @POST("swap-base/accounting/wallet")
    fun getCurrAddress(
        @Header("Authorization") access: String,
        @Body currAddressRequest: CurrAddressRequest
    ): Call<CurrAddressResponse>

    /**
     * Same body and response types as validateAddressNew, but a different path.
     */
    @POST("swap-base/accounting/validate-address")
    fun validateCurrAddress(
        @Header("Authorization") access: String,
        @Body currValAddressRequest: CurrValAddressRequest
    ): Call<CurrValAddressResponse>

    @POST("swap-base/accounting/send")
    fun sendCurr(
        @Header("Authorization") access: String,
        @Body sendCurr: SendCurrRequest
    ): Call<SendCurrResponse>

    //push
    @POST("swap-base/me/push/register")
    fun regNotificationId(
        @Header("Authorization") access: String,
        @Body notificationRqst: NotificationRequest
    ): Call<NotificationResponse>

    //Card
    @POST("swap-base/wallet/buy-btc")
    fun getPaymentLink(
        @Header("Authorization") access: String,
        @Body linkRqst: CardRqst
    ): Call<CardRspns>

    @POST("address-book/detect-address-type")
    fun detectAddress(
        @Header("Authorization") access: String,
        @Body addressDetectRequest: AddressDetectRequest
    ): Call<AddressesResponse>

    @POST("address-book/create-contact")
    fun createContact(
        @Header("Authorization") access: String,
        @Body createContactRequest: CreateContactRequest
    ): Call<CreateContactResponse>

    @POST("address-book/edit-contact")
    fun editContact(
        @Header("Authorization") access: String,
        @Body editContactRqst: EditContactRqst
    ): Call<CreateContactResponse>

    /**
     * Takes the same ContactDetailsRqst as getContactDetail and returns the CreateContactResponse
     * used by create and edit.
     */
    @POST("address-book/delete-contact")
    fun deleteContact(
        @Header("Authorization") access: String,
        @Body contactDetailsRqst: ContactDetailsRqst
    ): Call<CreateContactResponse>

    @POST("address-book/contact-details")
    fun getContactDetail(
        @Header("Authorization") access: String,
        @Body contactDetailsRqst: ContactDetailsRqst
    ): Call<ContactDetails>

    @POST("address-book/contact-list")
    fun getContactList(
        @Header("Authorization") access: String,
    ): Call<ContactListResponse>

    @POST("address-book/add-address-to-contact")
    fun addAddressToContact(
        @Header("Authorization") access: String,
        @Body addAddressRqst: AddAddressRequest
    ): Call<CreateContactResponse>

    /**
     * Same path as getContactList; this variant adds a ContactByCoinRqst body.
     */
    @POST("address-book/contact-list")
    fun getContactsByCoin(
        @Header("Authorization") access: String,
        @Body contactByCoin: ContactByCoinRqst
    ): Call<ContactListResponse>

    /**
     * All three parameters are non-null Ints, so contactId, page and pageSize are always present
     * in the query string.
     */
    @GET("address-book/contact-feed")
    fun getContactTransactions(
        @Header("Authorization") access: String,
        @Query("contactId") contactId: Int,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): Call<HistoryResponse>

    /**
     * Returns the same CreateContactResponse as the other address-book mutations.
     */
    @POST("address-book/delete-address-from-contact")
    fun deleteAddress(
        @Header("Authorization") access: String,
        @Body deleteAddressRqst: DeleteAddressRqst
    ): Call<CreateContactResponse>

    @GET("address-book/avatars")
    fun getAvatarsList(
        @Header("Authorization") access: String,
    ): Call<AvatarsList>

    @GET("swap-base/me/feed")
    fun getActivityQuery(
        @Header("Authorization") access: String,
        @Query("page") page: Int,
        @Query("kind") kind: String?,
        @Query("space") space: String?,
        @Query("direction") direction: String?,
        @Query("datetimeFrom") datetimeFrom: Long?,
        @Query("datetimeTo") datetimeTo: Long?
    ): Call<HistoryResponse>
}
