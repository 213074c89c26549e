/*
 * Declares the Retrofit endpoint interface for the swap backend. Each method maps one HTTP call to
 * a path constant, a serialized request body or query parameters, and a typed response. Nearly
 * every method passes the access token in the header named by Constants.AUTH. The methods without
 * it are the code sending, token refresh and new-email/OTP check calls. Several pairs share one
 * path and differ only in body or response type, so the caller's choice of method decides what is
 * serialized and how the reply is parsed. The returned Call objects do nothing until the caller
 * runs execute or enqueue.
 */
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
import com.ixvebex.swap.ui.Constants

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
 * Retrofit builds the implementation of this interface at runtime from the annotations. Paths come
 * from Constants and are resolved against the base URL the Retrofit instance was built with. Each
 * Call can be executed only once, so a retry needs clone().
 */
interface Api {

    /**
     * This uses the same path and body as sendCode, and only the declared response type differs.
     * Here the reply is parsed as a SignInRequest, where sendCode parses it as a CodeResponse.
     * Neither method sends the auth header.
     */
    @POST(Constants.SEND_CODE_EMAIL)
    fun sendEmailCode(
        @Body signInRequest: SignInRequest,
    ): Call<SignInRequest>

    @POST(Constants.SEND_CODE_EMAIL)
    fun sendCode(
        @Body signInRequest: SignInRequest,
    ): Call<CodeResponse>

    /**
     * This sends no auth header. The RefreshRequest body alone is exchanged for an AccessResponse,
     * so the call does not depend on the current access value.
     */
    @POST(Constants.REFRESH_ACCESS)
    fun refreshToken(
        @Body refresh: RefreshRequest,
    ): Call<AccessResponse>

    @GET(Constants.GET_HOME)
    fun getHome(
        @Header(Constants.AUTH) access: String,
    ): Call<HomeData>

    @GET(Constants.ACTIVITY_FEED)
    fun getActivityFeed(
        @Header(Constants.AUTH) access: String,
        @QueryMap historyRequest: Map<String, @JvmSuppressWildcards Any>
    ): Call<HistoryResponse>

    @GET(Constants.USER_DATA)
    fun getUserData(
        @Header(Constants.AUTH) access: String,
    ): Call<UserDataResponse>

    @GET(Constants.GET_KEY)
    fun getKey(
        @Header(Constants.AUTH) access: String,
    ): Call<KeyResponse>

    @GET(Constants.RESCUE_CODES)
    fun getRescueCodes(
        @Header(Constants.AUTH) access: String,
    ): Call<RescueCodesResponse>

    /**
     * This returns the raw ResponseBody with no converter applied. The caller reads the bytes
     * itself and must close the body to release the connection.
     */
    @GET(Constants.GET_QR)
    fun getQR(
        @Header(Constants.AUTH) access: String,
    ): Call<ResponseBody>

    /**
     * activateFA and deactivateFA send the same OtpRequest body type and get the same OtpResponse;
     * only the path differs.
     */
    @POST(Constants.FA_ON)
    fun activateFA(
        @Header(Constants.AUTH) access: String,
        @Body otp: OtpRequest,
    ): Call<OtpResponse>

    @POST(Constants.FA_OFF)
    fun deactivateFA(
        @Header(Constants.AUTH) access: String,
        @Body otp: OtpRequest,
    ): Call<OtpResponse>

    @GET(Constants.GET_BALANCE)
    fun getBalance(
        @Header(Constants.AUTH) access: String?,
    ): Call<BTCBalance>

    @GET(Constants.OPTIMAL_FEE)
    fun getOptimalFee(
        @Header(Constants.AUTH) access: String,
    ): Call<FeeTypes>

    @GET(Constants.GET_BTC_ADDRESS)
    fun getBtcAddress(
        @Header(Constants.AUTH) access: String,
    ): Call<BtcAddress>

    @POST(Constants.ADDRESS_VALIDATE)
    fun validateAddress(
        @Header(Constants.AUTH) access: String,
        @Body address: AddressData
    ): Call<ValidateResponse>

    /**
     * countFee and sendBtc take the same TransactionBTC body type. One object can therefore be
     * posted to CUSTOM_FEE and then, unchanged, to SEND_BTC.
     */
    @POST(Constants.CUSTOM_FEE)
    fun countFee(
        @Header(Constants.AUTH) access: String,
        @Body transaction: TransactionBTC
    ): Call<FeeCounted>

    @POST(Constants.SEND_BTC)
    fun sendBtc(
        @Header(Constants.AUTH) access: String,
        @Body transaction: TransactionBTC
    ): Call<SendBTCResponse>

    /**
     * This shares SEND_BTC with sendBtc, and only the body type changes. The fields of
     * TransactionBtcOtp are what the server receives in this variant, and both replies parse as
     * SendBTCResponse.
     */
    @POST(Constants.SEND_BTC)
    fun sendBtcOtp(
        @Header(Constants.AUTH) access: String,
        @Body transactionBtcOtp: TransactionBtcOtp
    ): Call<SendBTCResponse>

    @GET(Constants.NEW_WALLET)
    fun getWallet(
        @Header(Constants.AUTH) access: String,
    ): Call<NewWallet>

    /**
     * getWalletDetails and getNewFeeLevels post the same WalletDetailsRqst type to different
     * paths.
     */
    @POST(Constants.NEW_W_DETAILS)
    fun getWalletDetails(
        @Header(Constants.AUTH) access: String,
        @Body detailsRqst: WalletDetailsRqst
    ): Call<WalletDetailsRspns>

    @POST(Constants.NEW_FEES)
    fun getNewFeeLevels(
        @Header(Constants.AUTH) access: String,
        @Body detailsRqst: WalletDetailsRqst
    ): Call<NewFeeTypes>

    @POST(Constants.NEW_COUNT_FEE)
    fun newFeeCount(
        @Header(Constants.AUTH) access: String,
        @Body newFeeCountRqst: NewFeeCountRqst
    ): Call<NewFeeCountRspns>

    @POST(Constants.NEW_SEND)
    fun sendCurrNew(
        @Header(Constants.AUTH) access: String,
        @Body newCurrSendRequest: NewCurrSendRequest
    ): Call<NewCurrSendResponse>

    /**
     * This posts to NEW_SEND like sendCurrNew, but with the OTP body type. Both replies parse as
     * NewCurrSendResponse.
     */
    @POST(Constants.NEW_SEND)
    fun sendCurrNewOtp(
        @Header(Constants.AUTH) access: String,
        @Body newCurrSendRequestOtp: NewCurrSendRequestOtp
    ): Call<NewCurrSendResponse>

    /**
     * validateAddressNew and validateCurrAddress use the same request and response types and
     * differ only in path constant.
     */
    @POST(Constants.NEW_ADDRESS_VALIDATION)
    fun validateAddressNew(
        @Header(Constants.AUTH) access: String,
        @Body currValAddressRequest: CurrValAddressRequest
    ): Call<CurrValAddressResponse>

    /**
     * currBuy and currSell share CurrencySBRequest and SBResponse, so only the path decides the
     * direction of the trade.
     */
    @POST(Constants.CURRENCY_BUY)
    fun currBuy(
        @Header(Constants.AUTH) access: String,
        @Body buyRequest: CurrencySBRequest
    ): Call<SBResponse>

    @POST(Constants.CURRENCY_SELL)
    fun currSell(
        @Header(Constants.AUTH) access: String,
        @Body sellRequest: CurrencySBRequest
    ): Call<SBResponse>

    @POST(Constants.CURRENCY_CHANGE_CALC)
    fun currFeeCalc(
        @Header(Constants.AUTH) access: String,
        @Body currencyRequest: CurrencyChangeCalcRequest
    ): Call<CurrencyCalcResponse>

    /**
     * newEmailSend and newEmailCheck post the same NewEmailRequest type to two paths without an
     * auth header. They parse different response types.
     */
    @POST(Constants.NEW_EMAIL_CODE)
    fun newEmailSend(
        @Body newEmailRequest: NewEmailRequest
    ): Call<NewEmailResponse>

    @POST(Constants.NEW_EMAIL_CHECK)
    fun newEmailCheck(
        @Body newEmailRequest: NewEmailRequest
    ): Call<NewCodeResponse>

    /**
     * This sends no auth header; the reply is parsed as NewTokenResponse.
     */
    @POST(Constants.NEW_OTP_CHECK)
    fun newOtpCheck(
        @Body newOtpRequest: NewOtpRequest
    ): Call<NewTokenResponse>

    @POST(Constants.CHECK_QR_NEW)
    fun checkQrNew(
        @Header(Constants.AUTH) access: String,
        @Body qrRequest: QrRequest
    ): Call<QrResponse>

    @GET(Constants.INVEST_STAT)
    fun getStatistic(
        @Header(Constants.AUTH) access: String
    ): Call<InvestStatResponse>

    @GET(Constants.GET_OFFER)
    fun getOffer(
        @Header(Constants.AUTH) access: String
    ): Call<OfferResponse>

    @GET(Constants.GET_DEVICES)
    fun getMyDevices(
        @Header(Constants.AUTH) access: String
    ): Call<MyDevicesResponse>

    /**
     * buyDevices and buyOtpDevice share BUY_DEVICES and SBResponse and differ only in body type.
     */
    @POST(Constants.BUY_DEVICES)
    fun buyDevices(
        @Header(Constants.AUTH) access: String,
        @Body buyDeviceRequest: BuyDeviceRequest
    ): Call<SBResponse>

    @POST(Constants.BUY_DEVICES)
    fun buyOtpDevice(
        @Header(Constants.AUTH) access: String,
        @Body buyDeviceOtpRequest: BuyDeviceOtpRequest
    ): Call<SBResponse>

    /**
     * calcSale and sellDevice take the same SellRequest type. One object can be priced here and
     * then submitted unchanged to SELL_DEVICE.
     */
    @POST(Constants.CALC_SELL_DEVICE)
    fun calcSale(
        @Header(Constants.AUTH) access: String,
        @Body calcSell: SellRequest
    ): Call<SellCalcResponse>

    @POST(Constants.SELL_DEVICE)
    fun sellDevice(
        @Header(Constants.AUTH) access: String,
        @Body sellRequest: SellRequest
    ): Call<SellResponse>

    /**
     * This shares SELL_DEVICE and SellResponse with sellDevice and differs only by its
     * SellOtpRequest body.
     */
    @POST(Constants.SELL_DEVICE)
    fun sellOtpDevice(
        @Header(Constants.AUTH) access: String,
        @Body sellOtpRequest: SellOtpRequest
    ): Call<SellResponse>
// Subbacount API

    @POST(Constants.SUB_LIST_FULL)
    fun getSubFullList(
        @Header(Constants.AUTH) access: String,
        @Body subaccountRequest: SubaccountRequest
    ): Call<SubaccountFullResponse>

    @POST(Constants.SUB_LIST_SIMPLE)
    fun getSimpleSubList(
        @Header(Constants.AUTH) access: String
    ): Call<SimpleSubListResponse>

    @POST(Constants.FULL_CHART)
    fun getFullChart(
        @Header(Constants.AUTH) access: String,
        @Body fullChartRequest: FullChartRequest
    ): Call<FullChartResponse>

    @POST(Constants.TOTAL_INCOME)
    fun getTotalIncome(
        @Header(Constants.AUTH) access: String,
        @Body totalRequest: TotalRequest
    ): Call<TotalResponse>

    @POST(Constants.GET_WORKERS)
    fun getWorkers(
        @Header(Constants.AUTH) access: String,
        @Body workerRequest: WorkerRequest
    ): Call<WorkerResponse>

    @POST(Constants.WORKER_CHART)
    fun getChartData(
        @Header(Constants.AUTH) access: String,
        @Body workerChartRequest: WorkerChartRequest
    ): Call<WorkerChartResponse>

    @POST(Constants.POOL_STAT)
    fun getPoolStats(
        @Header(Constants.AUTH) access: String,
        @Body poolRequest: PoolRequest
    ): Call<PoolResponse>

    @POST(Constants.CALC_MINING)
    fun calcMining(
        @Header(Constants.AUTH) access: String,
        @Body calcMiningRequest: CalcMiningRequest
    ): Call<CalcMiningResponse>

    /**
     * The reply is parsed as a top-level list, hence the return type
     * ArrayList<MiningPoolsResponse> (java.util.ArrayList, imported above) instead of a wrapper
     * object. Like getSimpleSubList, it posts an empty body.
     */
    @POST(Constants.MINING_POOLS)
    fun getMiningPools(
        @Header(Constants.AUTH) access: String,
    ): Call<ArrayList<MiningPoolsResponse>>

    @POST(Constants.PRODUCTIVITY)
    fun getProductivity(
        @Header(Constants.AUTH) access: String,
        @Body productivityRequest: ProductivityRequest
    ): Call<ProductivityResponse>

    // sub-account
    @POST(Constants.SUB_CREATE)
    fun subCreate(
        @Header(Constants.AUTH) access: String,
        @Body subCreate: SubCreateRequest
    ): Call<SubCreateResponse>

    /**
     * checkSubName reuses the SubCreateRequest type, so the same object built for subCreate can be
     * checked first.
     */
    @POST(Constants.SUB_NAME_CHECK)
    fun checkSubName(
        @Header(Constants.AUTH) access: String,
        @Body subCheck: SubCreateRequest
    ): Call<SubCheckResponse>

    //Electricity
    @POST(Constants.GET_ELECTRICITY)
    fun getElectricity(
        @Header(Constants.AUTH) access: String,
        @Body electricityRequest: ElectricityRequest
    ): Call<ElectricityResponse>

    //Payments
    @POST(Constants.GET_PAYMENTS)
    fun getPayments(
        @Header(Constants.AUTH) access: String,
        @Body electricityRequest: ElectricityRequest
    ): Call<FullPaymentsResponse>

    /**
     * This returns the same FullPaymentsResponse as getPayments, but posts a FullPayRequest to
     * GET_ALL_PAYMENTS instead of an ElectricityRequest.
     */
    @POST(Constants.GET_ALL_PAYMENTS)
    fun getAllPaymentsSub(
        @Header(Constants.AUTH) access: String,
        @Body fullPayRequest: FullPayRequest
    ): Call<FullPaymentsResponse>

    //Accounting
    @GET(Constants.GET_ACC_BALANCE)
    fun getAccBalance(
        @Header(Constants.AUTH) access: String?,
    ): Call<AccBalance>

    /**
     * This is the only path written as a literal instead of a Constants entry. With no leading
     * slash, Retrofit resolves it relative to the base URL's path.
     */
    @POST("swap-base/accounting/wallet")
    fun getCurrAddress(
        @Header(Constants.AUTH) access: String,
        @Body currAddressRequest: CurrAddressRequest
    ): Call<CurrAddressResponse>

    @POST(Constants.VALIDATE_ADDRESS_CURR)
    fun validateCurrAddress(
        @Header(Constants.AUTH) access: String,
        @Body currValAddressRequest: CurrValAddressRequest
    ): Call<CurrValAddressResponse>

    @POST(Constants.SEND_CURR)
    fun sendCurr(
        @Header(Constants.AUTH) access: String,
        @Body sendCurr: SendCurrRequest
    ): Call<SendCurrResponse>

    //push
    @POST(Constants.NOTIFICATIONS_REG)
    fun regNotificationId(
        @Header(Constants.AUTH) access: String,
        @Body notificationRqst: NotificationRequest
    ): Call<NotificationResponse>

    //Card
    @POST(Constants.GET_PAY_LINK)
    fun getPaymentLink(
        @Header(Constants.AUTH) access: String,
        @Body linkRqst: CardRqst
    ): Call<CardRspns>

    @POST(Constants.CONTACT_ADDRESS_VALIDATE)
    fun detectAddress(
        @Header(Constants.AUTH) access: String,
        @Body addressDetectRequest: AddressDetectRequest
    ): Call<AddressesResponse>

    /**
     * CreateContactResponse is the reply type for createContact, editContact, deleteContact,
     * addAddressToContact and deleteAddress alike.
     */
    @POST(Constants.CREATE_CONTACT)
    fun createContact(
        @Header(Constants.AUTH) access: String,
        @Body createContactRequest: CreateContactRequest
    ): Call<CreateContactResponse>

    @POST(Constants.EDIT_CONTACT)
    fun editContact(
        @Header(Constants.AUTH) access: String,
        @Body editContactRqst: EditContactRqst
    ): Call<CreateContactResponse>

    /**
     * deleteContact and getContactDetail post the same ContactDetailsRqst type.
     */
    @POST(Constants.DELETE_CONTACT)
    fun deleteContact(
        @Header(Constants.AUTH) access: String,
        @Body contactDetailsRqst: ContactDetailsRqst
    ): Call<CreateContactResponse>

    @POST(Constants.GET_CONTACT_DETAIL)
    fun getContactDetail(
        @Header(Constants.AUTH) access: String,
        @Body contactDetailsRqst: ContactDetailsRqst
    ): Call<ContactDetails>

    @POST(Constants.GET_CONTACTS)
    fun getContactList(
        @Header(Constants.AUTH) access: String,
    ): Call<ContactListResponse>

    @POST(Constants.ADD_ADDRESS_TO_CONTACT)
    fun addAddressToContact(
        @Header(Constants.AUTH) access: String,
        @Body addAddressRqst: AddAddressRequest
    ): Call<CreateContactResponse>

    /**
     * This uses the same GET_CONTACTS path as getContactList, but adds a ContactByCoinRqst body,
     * while getContactList sends none.
     */
    @POST(Constants.GET_CONTACTS)
    fun getContactsByCoin(
        @Header(Constants.AUTH) access: String,
        @Body contactByCoin: ContactByCoinRqst
    ): Call<ContactListResponse>

    /**
     * The non-null Int parameters are always added to the URL. For example, contactId=5, page=1
     * and pageSize=20 give ?contactId=5&page=1&pageSize=20.
     */
    @GET(Constants.CONTACT_FEED)
    fun getContactTransactions(
        @Header(Constants.AUTH) access: String,
        @Query("contactId") contactId: Int,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): Call<HistoryResponse>

    @POST(Constants.DELETE_ADDRESS_FROM_CONTACT)
    fun deleteAddress(
        @Header(Constants.AUTH) access: String,
        @Body deleteAddressRqst: DeleteAddressRqst
    ): Call<CreateContactResponse>

    @GET(Constants.GET_AVATARS_LIST)
    fun getAvatarsList(
        @Header(Constants.AUTH) access: String,
    ): Call<AvatarsList>

    @GET(Constants.ACTIVITY_FEED)
    fun getActivityQuery(
        @Header(Constants.AUTH) access: String,
        @Query("page") page: Int,
        @Query("kind") kind: String?,
        @Query("space") space: String?,
        @Query("direction") direction: String?,
        @Query("datetimeFrom") datetimeFrom: Long?,
        @Query("datetimeTo") datetimeTo: Long?
    ): Call<HistoryResponse>
}
