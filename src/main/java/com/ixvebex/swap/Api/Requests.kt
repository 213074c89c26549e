/*
 * Turns each remote operation of the app into a method that takes a RestClient, usually a jwt
 * string and a request object, and asks restClient.api for the matching Retrofit Call. Every
 * asynchronous method hands that Call a callback built by the private getTileCallback, which
 * splits the outcome two ways: a 2xx response with a body goes to callback with the decoded value,
 * and anything else goes to errorHandler as a string. getFee and getFeeNewExecute are the
 * exceptions: they run the request on the calling thread and return the body or null. The only
 * shared state is the two remembered balance Calls that the cancel methods act on.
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
import com.ixvebex.swap.HistoryRequest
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
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.SBResponse
import com.ixvebex.swap.SendBTCResponse
import com.ixvebex.swap.SignInRequest
import com.ixvebex.swap.TransactionBTC
import com.ixvebex.swap.TransactionBtcOtp
import com.ixvebex.swap.ValidateResponse

import java.util.ArrayList

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Each method builds one Retrofit Call from restClient.api and enqueues it at once, so the method
 * returns before the request finishes and the result arrives only through the callback. The only
 * state kept is the last balance and account-balance call, so that cancelBalance and
 * cancelAccBalance can cancel it; one instance can serve any number of requests. A Call is
 * single-use, which is why every method asks the api for a fresh one.
 */
class Requests {

    /**
     * Holds the Call from the latest getBalance. Each new getBalance overwrites it, so an earlier
     * request still in flight can no longer be cancelled through cancelBalance. The field is null
     * only until the first getBalance, and it keeps pointing at a finished Call afterwards.
     */
    private var balanceCall: Call<BTCBalance>? = null
    /**
     * The same bookkeeping as balanceCall, but for getAccBalance and cancelAccBalance; the two
     * fields are independent, so cancelling one kind never touches the other.
     */
    private var accBalanceCall: Call<AccBalance>? = null

    fun getUserData(restClient: RestClient,
                    jwt: String,
                    errorHandler: (res: String) -> Unit = { },
                    callback: (res: UserDataResponse) -> Unit) {

        val call = restClient.api.getUserData(jwt)

        // A network error, a non-2xx status or an empty body goes to errorHandler instead of
        // callback. The same holds for every method here; a caller that passes no errorHandler
        // gets no signal at all in those cases.
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    /**
     * newEmailSend and newEmailCheck take the same NewEmailRequest type but call different api
     * methods and decode different replies, NewEmailResponse and NewCodeResponse, so a field added
     * to the request reaches both endpoints. Neither sends a jwt.
     */
    fun newEmailSend(restClient: RestClient,
                     newEmailRequest: NewEmailRequest,
                     errorHandler: (res: String) -> Unit = { },
                     callback: (res: NewEmailResponse) -> Unit) {

        val call = restClient.api.newEmailSend(newEmailRequest)

        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun newEmailCheck(restClient: RestClient,
                      newEmailRequest: NewEmailRequest,
                      errorHandler: (res: String) -> Unit = { },
                      callback: (res: NewCodeResponse) -> Unit) {

        val call = restClient.api.newEmailCheck(newEmailRequest)

        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    /**
     * Sends no jwt; the request object is all the server receives. A NewTokenResponse reaches
     * callback only for a 2xx reply with a body, so a caller that stores a token from it gets
     * nothing stored on any failure.
     */
    fun newOtpCheck(restClient: RestClient,
                    newOtpRequest: NewOtpRequest,
                    errorHandler: (res: String) -> Unit = { },
                    callback: (res: NewTokenResponse) -> Unit) {

        val call = restClient.api.newOtpCheck(newOtpRequest)

        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }



    /**
     * Issues a single request, api.sendCode, with the SignInRequest as its only argument and no
     * jwt; the CodeResponse body is what callback receives.
     */
    fun sendEmailAndCheckCode(restClient: RestClient,
                              authData: SignInRequest,
                              errorHandler: (res: String) -> Unit = { },
                              callback: (res: CodeResponse) -> Unit) {

        val call = restClient.api.sendCode(authData)
        // A wrong code or a transport error leaves callback uncalled and reaches errorHandler.
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    /**
     * Like every method here, this forwards the caller's errorHandler, so a failed refresh
     * is reported rather than lost. The string is "401" when the server answered 401, and the HTTP
     * reason phrase when it answered with another non-2xx status or an empty body. It is the
     * exception message, or "" when that is null, when no response arrived.
     */
    fun refreshAccess(restClient: RestClient,
                         refresh: RefreshRequest,
                      callback: (res: AccessResponse) -> Unit,
                      errorHandler: (res: String) -> Unit) {


        // In this method errorHandler has no default and comes after callback, so in a call
        // written with a trailing lambda that lambda is the errorHandler, and callback has to go
        // inside the parentheses. sendCurrNewOtp uses the same order.
        val call = restClient.api.refreshToken(refresh)

        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }


    /**
     * Two overlapping getBalance calls both run to completion and both deliver their results; only
     * the later one can be stopped through cancelBalance.
     */
    fun getBalance(restClient: RestClient,
                   jwt: String,
                   errorHandler: (res: String) -> Unit = { },
                   callback: (res: BTCBalance) -> Unit) {

        val call = restClient.api.getBalance(jwt)
        // Storing the Call before enqueue lets cancelBalance reach it while it is still queued or
        // running, not only after it has started.
        balanceCall = call

        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    /**
     * This does nothing before the first getBalance. Cancelling an enqueued Retrofit call makes it
     * end through onFailure, so the errorHandler of that getBalance gets the exception's message
     * instead of callback running. Cancelling a Call that has already completed cannot take back a
     * result already delivered.
     */
    fun cancelBalance(restClient: RestClient){
        balanceCall?.cancel()
    }

    /**
     * This mirrors cancelBalance but acts on accBalanceCall. It is a no-op until getAccBalance has
     * run once, and after cancelling, the pending request reports through its errorHandler.
     */
    fun cancelAccBalance(restClient: RestClient){
        accBalanceCall?.cancel()
    }

    fun getAccBalance(restClient: RestClient,
                      jwt: String,
                      errorHandler: (res: String) -> Unit = { },
                      callback: (res: AccBalance) -> Unit) {
        val call = restClient.api.getAccBalance(jwt)
        // The Call is kept before enqueue so that cancelAccBalance can stop it while it is
        // pending; a later getAccBalance replaces it.
        accBalanceCall = call
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun getAddress(restClient: RestClient,
                   jwt: String,
                   errorHandler: (res: String) -> Unit = { },
                   callback: (res: BtcAddress) -> Unit) {

        val call = restClient.api.getBtcAddress(jwt)

        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    /**
     * The body is the QR image's raw bytes. callback is called only when the response is 2xx and
     * has a body.
     */
    fun getQR(restClient: RestClient,
              jwt: String,
              errorHandler: (res: String) -> Unit = { },
              callback: (res: ResponseBody) -> Unit) {

        // A ResponseBody is a one-shot stream that the callback should read once and close, for
        // instance with bytes(), which reads everything and closes the stream; a second read
        // fails.
        val call = restClient.api.getQR(jwt)

        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun validateAddress(restClient: RestClient,
                        jwt: String,
                        address: AddressData,
                        errorHandler: (res: String) -> Unit = { },
                        callback: (res: ValidateResponse) -> Unit) {

        // validateAddress pairs AddressData with ValidateResponse, while validateCurrAddress and
        // validateAddressNew share CurrValAddressRequest and CurrValAddressResponse, so the three
        // calls are not interchangeable.
        val call = restClient.api.validateAddress(jwt, address)

        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun getOptimalFee(restClient: RestClient,
                      jwt: String,
                      errorHandler: (res: String) -> Unit = { },
                      callback: (res: FeeTypes) -> Unit) {

        // This hits the same api method as getFee but asynchronously. It is the form usable from
        // the Android main thread.
        val call = restClient.api.getOptimalFee(jwt)

        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }
    /**
     * This blocks the calling thread until the reply arrives. Android forbids network access on
     * the main thread, so this must run on a background thread.
     */
    fun getFee(restClient: RestClient,
               jwt: String) : FeeTypes? {

        // body() is null both for a non-2xx status and for an empty 2xx reply, and the status code
        // is dropped, so a null result can't say which happened. A network failure is not turned
        // into null: execute() throws it as an IOException to the caller.
        return restClient.api.getOptimalFee(jwt).execute().body()
    }

    /**
     * countFee and sendBtc take the same TransactionBTC type, so one object can be priced with
     * countFee and then submitted unchanged with sendBtc.
     */
    fun countFee(restClient: RestClient,
                 jwt: String,
                 btcTransaction: TransactionBTC,
                 errorHandler: (res: String) -> Unit = { },
                 callback: (res: FeeCounted) -> Unit) {


        val call = restClient.api.countFee(jwt, btcTransaction)

        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun sendBtc(restClient: RestClient,
                jwt: String,
                btcTransaction: TransactionBTC,
                errorHandler: (res: String) -> Unit = { },
                callback: (res: SendBTCResponse) -> Unit) {

        // If onFailure fires here, for example on a timeout, the request may still have reached
        // the server. Sending again from errorHandler could therefore submit the transaction
        // twice.
        val call = restClient.api.sendBtc(jwt, btcTransaction)

        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun sendBtcOtp(restClient: RestClient,
                   jwt: String,
                   btcOtp: TransactionBtcOtp,
                   errorHandler: (res: String) -> Unit = { },
                   callback: (res: SendBTCResponse) -> Unit) {

        // This replies with the same SendBTCResponse type as sendBtc, so both calls can share one
        // result handler.
        val call = restClient.api.sendBtcOtp(jwt, btcOtp)

        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }


    fun countCurrencyFee(restClient: RestClient,
                         jwt: String,
                         currencyCalcFee: CurrencyChangeCalcRequest,
                         errorHandler: (res: String) -> Unit = { },
                         callback: (res: CurrencyCalcResponse) -> Unit) {


        // The Kotlin name and the api name differ (countCurrencyFee versus currFeeCalc); search
        // the api interface for the latter.
        val call = restClient.api.currFeeCalc(jwt, currencyCalcFee)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    /**
     * currencyBuy and currencySell take the same CurrencySBRequest and return the same SBResponse,
     * and only the api method differs (currBuy versus currSell), so the compiler won't catch
     * passing an order to the wrong one.
     */
    fun currencyBuy(restClient: RestClient,
                    jwt: String,
                    currencyBuy: CurrencySBRequest,
                    errorHandler: (res: String) -> Unit = { },
                    callback: (res: SBResponse) -> Unit) {

        val call = restClient.api.currBuy(jwt, currencyBuy)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun currencySell(restClient: RestClient,
                     jwt: String,
                     currencySell: CurrencySBRequest,
                     errorHandler: (res: String) -> Unit = { },
                     callback: (res: SBResponse) -> Unit) {

        val call = restClient.api.currSell(jwt, currencySell)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun activityFeed(restClient: RestClient,
                     jwt: String,
                     historyRequest: HistoryRequest,
                     errorHandler: (res: String) -> Unit = { },
                     callback: (res: HistoryResponse) -> Unit) {

        // The fields go as separate query parameters, as activityFeedQuery sends them; a null date
        // is left out.
        val query = mutableMapOf<String, Any>("page" to historyRequest.page, "kind" to historyRequest.kind,
                "space" to historyRequest.space, "direction" to historyRequest.direction)
        // The map key is spelled datetimeFrom while the property is dateTimeFrom; the key is what
        // the server sees. toLong keeps integer values unchanged, and if the field holds a
        // fraction it drops it toward zero, so 12.9 becomes 12.
        historyRequest.dateTimeFrom?.let { query["datetimeFrom"] = it.toLong() }
        // This uses the same null rule as the line above: with no end date, the map holds only the
        // four base keys and datetimeFrom if set.
        historyRequest.datetimeTo?.let { query["datetimeTo"] = it.toLong() }
        // The map is built fresh on every call, so filters from one request never leak into the
        // next.
        val call = restClient.api.getActivityFeed(jwt, query)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))

    }

    /**
     * Here kind, direction, dFrom and dTo may be null and the dates are already Long, so nothing
     * is converted. Each value goes as its own argument of api.getActivityQuery, and the reply
     * decodes into the same HistoryResponse as activityFeed and getContactFeed.
     */
    fun activityFeedQuery(restClient: RestClient,
                          jwt: String,
                          page: Int,
                          kind: String?,
                          space: String,
                          direction: String?,
                          dFrom: Long?,
                          dTo: Long?,
                          errorHandler: (res: String) -> Unit = { },
                          callback: (res: HistoryResponse) -> Unit){

        val call = restClient.api.getActivityQuery(
                jwt, page, kind, space, direction, dFrom, dTo
        )
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))

    }

    fun getOffer(restClient: RestClient,
                 jwt: String,
                 errorHandler: (res: String) -> Unit = { },
                 callback: (res: OfferResponse) -> Unit) {

        val call = restClient.api.getOffer(jwt)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }


    fun getMyDevices(restClient: RestClient,
                     jwt: String,
                     errorHandler: (res: String) -> Unit = { },
                     callback: (res: MyDevicesResponse) -> Unit) {

        val call = restClient.api.getMyDevices(jwt)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    /**
     * buyDevices, buyDevicesOtp, currencyBuy and currencySell all decode SBResponse, so a change
     * to that type affects all four flows.
     */
    fun buyDevices(restClient: RestClient,
                   jwt: String,
                   buyDeviceRequest: BuyDeviceRequest,
                   errorHandler: (res: String) -> Unit = { },
                   callback: (res: SBResponse) -> Unit) {

        val call = restClient.api.buyDevices(jwt, buyDeviceRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun buyDevicesOtp(restClient: RestClient,
                      jwt: String,
                      buyDeviceOtpRequest: BuyDeviceOtpRequest,
                      errorHandler: (res: String) -> Unit = { },
                      callback: (res: SBResponse) -> Unit) {

        // The Kotlin name differs from the api name (buyDevicesOtp versus buyOtpDevice).
        val call = restClient.api.buyOtpDevice(jwt, buyDeviceOtpRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    /**
     * calcSaleDevice and sellDevice take the same SellRequest type, so one object can be priced
     * first and then sold, but the replies differ: SellCalcResponse here, SellResponse there.
     */
    fun calcSaleDevice(restClient: RestClient,
                       jwt: String,
                       sellRequest: SellRequest,
                       errorHandler: (res: String) -> Unit = { },
                       callback: (res: SellCalcResponse) -> Unit) {

        val call = restClient.api.calcSale(jwt, sellRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun sellDevice(restClient: RestClient,
                   jwt: String,
                   sellRequest: SellRequest,
                   errorHandler: (res: String) -> Unit = { },
                   callback: (res: SellResponse) -> Unit) {

        val call = restClient.api.sellDevice(jwt, sellRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }
    fun sellOtpDevice(restClient: RestClient,
                      jwt: String,
                      sellOtpRequest: SellOtpRequest,
                      errorHandler: (res: String) -> Unit = { },
                      callback: (res: SellResponse) -> Unit) {

        // This replies with SellResponse just like sellDevice, but takes its own SellOtpRequest
        // type.
        val call = restClient.api.sellOtpDevice(jwt, sellOtpRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun getInvestStat(restClient: RestClient,
                      jwt: String,
                      errorHandler: (res: String) -> Unit = { },
                      callback: (res: InvestStatResponse) -> Unit) {

        // The api method is getStatistic, not getInvestStat; search for that name in the api
        // interface.
        val call = restClient.api.getStatistic(jwt)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))

    }

    fun getKey(restClient: RestClient,
               jwt: String,
               errorHandler: (res: String) -> Unit = { },
               callback: (res: KeyResponse) -> Unit) {

        val call = restClient.api.getKey(jwt)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))

    }

    fun getRescueCodes(restClient: RestClient,
                       jwt: String,
                       errorHandler: (res: String) -> Unit = { },
                       callback: (res: RescueCodesResponse) -> Unit) {

        val call = restClient.api.getRescueCodes(jwt)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    /**
     * activateFA and deactivateFA take the same OtpRequest and return the same OtpResponse; only
     * the api method chosen differs.
     */
    fun activateFA(restClient: RestClient,
                   jwt: String,
                   otpRequest: OtpRequest,
                   errorHandler: (res: String) -> Unit = { },
                   callback: (res: OtpResponse) -> Unit) {

        val call = restClient.api.activateFA(jwt, otpRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }
    fun deactivateFA(restClient: RestClient,
                     jwt: String,
                     otpRequest: OtpRequest,
                     errorHandler: (res: String) -> Unit = { },
                     callback: (res: OtpResponse) -> Unit) {

        val call = restClient.api.deactivateFA(jwt, otpRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun getSubListSimple(restClient: RestClient,
                         jwt: String,
                         errorHandler: (res: String) -> Unit = { },
                         callback: (res: SimpleSubListResponse) -> Unit) {

        // This returns the short SimpleSubListResponse and needs no request object, while
        // getFullSubList needs a SubaccountRequest and returns SubaccountFullResponse.
        val call = restClient.api.getSimpleSubList(jwt)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun getFullPayments(restClient: RestClient,
                        jwt: String,
                        fullPayRequest: FullPayRequest,
                        errorHandler: (res: String) -> Unit = { },
                        callback: (res: FullPaymentsResponse) -> Unit) {

        // The api method is getAllPaymentsSub. Its reply type FullPaymentsResponse is shared with
        // getPayments, which takes an ElectricityRequest instead of a FullPayRequest.
        val call = restClient.api.getAllPaymentsSub(jwt, fullPayRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }
    fun getPayments(restClient: RestClient,
                    jwt: String,
                    electricityRequest: ElectricityRequest,
                    errorHandler: (res: String) -> Unit = { },
                    callback: (res: FullPaymentsResponse) -> Unit) {

        val call = restClient.api.getPayments(jwt, electricityRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun getElectricity(restClient: RestClient,
                       jwt: String,
                       electricityRequest: ElectricityRequest,
                       errorHandler: (res: String) -> Unit = { },
                       callback: (res: ElectricityResponse) -> Unit) {

        // This takes the same ElectricityRequest type as getPayments, so one request object can
        // drive both calls.
        val call = restClient.api.getElectricity(jwt, electricityRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun getFullSubList(restClient: RestClient,
                       jwt: String,
                       subaccountRequest: SubaccountRequest,
                       errorHandler: (res: String) -> Unit = { },
                       callback: (res: SubaccountFullResponse) -> Unit) {

        val call = restClient.api.getSubFullList(jwt, subaccountRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun checkSubName(restClient: RestClient,
                     jwt: String,
                     subCheck: SubCreateRequest,
                     errorHandler: (res: String) -> Unit = { },
                     callback: (res: SubCheckResponse) -> Unit) {

        // checkSubName and subCreate take the same SubCreateRequest type, so the object checked
        // can be passed on to subCreate unchanged.
        val call = restClient.api.checkSubName(jwt, subCheck)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun subCreate(restClient: RestClient,
                  jwt: String,
                  subCreate: SubCreateRequest,
                  errorHandler: (res: String) -> Unit = { },
                  callback: (res: SubCreateResponse) -> Unit) {


        val call = restClient.api.subCreate(jwt, subCreate)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun getWorkers(restClient: RestClient,
                   jwt: String,
                   workerRequest: WorkerRequest,
                   errorHandler: (res: String) -> Unit = { },
                   callback: (res: WorkerResponse) -> Unit) {


        val call = restClient.api.getWorkers(jwt, workerRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun getWorkerChart(restClient: RestClient,
                       jwt: String,
                       workerChartRequest: WorkerChartRequest,
                       errorHandler: (res: String) -> Unit = { },
                       callback: (res: WorkerChartResponse) -> Unit) {

        // The api method is getChartData, not getWorkerChart.
        val call = restClient.api.getChartData(jwt, workerChartRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun getFullChart(restClient: RestClient,
                     jwt: String,
                     fullChartRequest: FullChartRequest,
                     errorHandler: (res: String) -> Unit = { },
                     callback: (res: FullChartResponse) -> Unit) {

        val call = restClient.api.getFullChart(jwt, fullChartRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun getPoolStats(restClient: RestClient,
                     jwt: String,
                     poolRequest: PoolRequest,
                     errorHandler: (res: String) -> Unit = { },
                     callback: (res: PoolResponse) -> Unit) {


        val call = restClient.api.getPoolStats(jwt, poolRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun getMiningPools(restClient: RestClient,
                       jwt: String,
                       errorHandler: (res: String) -> Unit = { },
                       callback: (res: ArrayList<MiningPoolsResponse>) -> Unit) {

        // The body is a JSON array. An empty array still decodes to a non-null empty list and goes
        // to callback; only a missing body or an error status reaches errorHandler.
        val call = restClient.api.getMiningPools(jwt)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun calcMining(restClient: RestClient,
                   jwt: String,
                   calcMiningRequest: CalcMiningRequest,
                   errorHandler: (res: String) -> Unit = { },
                   callback: (res: CalcMiningResponse) -> Unit) {

        // Nothing is calculated locally; the CalcMiningResponse comes straight from the server.
        val call = restClient.api.calcMining(jwt, calcMiningRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))

    }

    fun getTotalIncome(restClient: RestClient,
                       jwt: String,
                       totalRequest: TotalRequest,
                       errorHandler: (res: String) -> Unit = { },
                       callback: (res: TotalResponse) -> Unit) {

        val call = restClient.api.getTotalIncome(jwt, totalRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun getCurrAddress(restClient: RestClient,
                       jwt: String,
                       currAddressRequest: CurrAddressRequest,
                       errorHandler: (res: String) -> Unit = { },
                       callback: (res: CurrAddressResponse) -> Unit) {

        val call = restClient.api.getCurrAddress(jwt, currAddressRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun validateCurrAddress(restClient: RestClient,
                            jwt: String,
                            currValAddressRequest: CurrValAddressRequest,
                            errorHandler: (res: String) -> Unit = { },
                            callback: (res: CurrValAddressResponse) -> Unit) {

        // This shares its request and response types with validateAddressNew but uses a different
        // api method, validateCurrAddress.
        val call = restClient.api.validateCurrAddress(jwt, currValAddressRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun sendCurr(restClient: RestClient,
                 jwt: String,
                 sendCurrRequest: SendCurrRequest,
                 errorHandler: (res: String) -> Unit = { },
                 callback: (res: SendCurrResponse) -> Unit) {
        // This uses SendCurrRequest and SendCurrResponse; sendCurrNew and sendCurrNewOtp use the
        // NewCurrSend types instead, so the two families don't mix.
        val call = restClient.api.sendCurr(jwt, sendCurrRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun getProductivity(restClient: RestClient,
                        jwt: String,
                        productivityRequest: ProductivityRequest,
                        errorHandler: (res: String) -> Unit = { },
                        callback: (res: ProductivityResponse) -> Unit) {

        val call = restClient.api.getProductivity(jwt, productivityRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))

    }

    fun getHome(restClient: RestClient,
                jwt: String,
                errorHandler: (res: String) -> Unit = { },
                callback: (res: HomeData) -> Unit) {

        val call = restClient.api.getHome(jwt)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun checkQr(restClient: RestClient,
                jwt: String,
                qrRequest: QrRequest,
                errorHandler: (res: String) -> Unit = { },
                callback: (res: QrResponse) -> Unit) {

        // The api method is checkQrNew, not checkQr.
        val call = restClient.api.checkQrNew(jwt, qrRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))

    }

    fun getWallet(restClient: RestClient,
                  jwt: String,
                  errorHandler: (res: String) -> Unit = { },
                  callback: (res: NewWallet) -> Unit) {
        val call = restClient.api.getWallet(jwt)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun getWalletDetails(restClient: RestClient,
                         jwt: String,
                         walletDetailsRqst: WalletDetailsRqst,
                         errorHandler: (res: String) -> Unit = { },
                         callback: (res: WalletDetailsRspns) -> Unit) {

        // The WalletDetailsRqst type is also what getNewFeeTypes and getFeeNewExecute take as
        // their currency argument.
        val call = restClient.api.getWalletDetails(jwt, walletDetailsRqst)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun validateAddressNew(restClient: RestClient,
                           jwt: String,
                           currValAddressRequest: CurrValAddressRequest,
                           errorHandler: (res: String) -> Unit = { },
                           callback: (res: CurrValAddressResponse) -> Unit) {

        val call = restClient.api.validateAddressNew(jwt, currValAddressRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun sendCurrNew(restClient: RestClient,
                    jwt: String,
                    newCurrSendRequest: NewCurrSendRequest,
                    errorHandler: (res: String) -> Unit = { },
                    callback: (res: NewCurrSendResponse) -> Unit) {

        // If onFailure fires, for instance on a timeout, the server may still have processed the
        // send, so retrying from errorHandler could repeat it.
        val call = restClient.api.sendCurrNew(jwt, newCurrSendRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    /**
     * The parameter order is callback then errorHandler, with no default for errorHandler, as in
     * refreshAccess. A trailing lambda at the call site is therefore the errorHandler.
     */
    fun sendCurrNewOtp(restClient: RestClient,
                       jwt: String,
                       newCurrSendRequestOtp: NewCurrSendRequestOtp,
                       callback: (res: NewCurrSendResponse) -> Unit,
                       errorHandler: (res: String) -> Unit){
        val call = restClient.api.sendCurrNewOtp(jwt, newCurrSendRequestOtp)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun getNewFeeTypes(restClient: RestClient,
                       jwt: String,
                       currency: WalletDetailsRqst,
                       errorHandler: (res: String) -> Unit = { },
                       callback: (res: NewFeeTypes) -> Unit) {

        // The api method is getNewFeeLevels, which getFeeNewExecute calls too, synchronously.
        val call = restClient.api.getNewFeeLevels(jwt, currency)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))

    }

    fun getFeeNewExecute(restClient: RestClient,
                         jwt: String,
                         currency: WalletDetailsRqst) : NewFeeTypes? {

        // As with getFee, this blocks the thread, returns null for a non-2xx status or an empty
        // body, and throws on a network failure. Call it off the main thread.
        return restClient.api.getNewFeeLevels(jwt, currency).execute().body()

    }

    fun newCountFee(restClient: RestClient,
                    jwt: String,
                    newFeeCountRqst: NewFeeCountRqst,
                    errorHandler: (res: String) -> Unit = { },
                    callback: (res: NewFeeCountRspns) -> Unit) {

        // The api method is newFeeCount, not newCountFee.
        val call = restClient.api.newFeeCount(jwt, newFeeCountRqst)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))

    }

    fun notificationReg(restClient: RestClient,
                        jwt: String,
                        notificationRequest: NotificationRequest,
                        errorHandler: (res: String) -> Unit = { },
                        callback: (res: NotificationResponse) -> Unit) {

        // The api method is regNotificationId.
        val call = restClient.api.regNotificationId(jwt, notificationRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))


    }

    fun getContacts(restClient: RestClient,
                    jwt: String,
                    errorHandler: (res: String) -> Unit = { },
                    callback: (res: ContactListResponse) -> Unit) {

        // The api method is getContactList. getContactsByCoin returns the same ContactListResponse
        // type but filtered by a ContactByCoinRqst.
        val call = restClient.api.getContactList(jwt)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))

    }

    fun createContact(restClient: RestClient,
                      jwt: String,
                      createRqst: CreateContactRequest,
                      errorHandler: (res: String) -> Unit = { },
                      callback: (res: CreateContactResponse) -> Unit) {

        // CreateContactResponse is also the reply type of addAddress, deleteAddress, deleteContact
        // and editContact, so changing it affects all five calls.
        val call = restClient.api.createContact(jwt, createRqst)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))

    }

    fun addressDetect(restClient: RestClient,
                      jwt: String,
                      addressDetectRequest: AddressDetectRequest,
                      errorHandler: (res: String) -> Unit = { },
                      callback: (res: AddressesResponse) -> Unit) {

        // The api method is detectAddress.
        val call = restClient.api.detectAddress(jwt, addressDetectRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))

    }

    fun addAddress(restClient: RestClient,
                   jwt: String,
                   addAddressRequest: AddAddressRequest,
                   errorHandler: (res: String) -> Unit = { },
                   callback: (res: CreateContactResponse) -> Unit) {

        // The api method is addAddressToContact.
        val call = restClient.api.addAddressToContact(jwt, addAddressRequest)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))

    }

    fun getContactDetails(restClient: RestClient,
                          jwt: String,
                          details: ContactDetailsRqst,
                          errorHandler: (res: String) -> Unit = { },
                          callback: (res: ContactDetails) -> Unit) {

        // The api method is getContactDetail. ContactDetailsRqst is also the argument of
        // deleteContact, so the same object that loaded a contact can delete it.
        val call = restClient.api.getContactDetail(jwt, details)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))

    }

    fun deleteAddress(restClient: RestClient,
                      jwt: String,
                      deleteAddressRqst: DeleteAddressRqst,
                      errorHandler: (res: String) -> Unit = { },
                      callback: (res: CreateContactResponse) -> Unit) {

        val call = restClient.api.deleteAddress(jwt, deleteAddressRqst)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun deleteContact(restClient: RestClient,
                      jwt: String,
                      contactDetailsRqst: ContactDetailsRqst,
                      errorHandler: (res: String) -> Unit = { },
                      callback: (res: CreateContactResponse) -> Unit) {

        // Replies with CreateContactResponse, like addAddress and editContact.
        val call = restClient.api.deleteContact(jwt, contactDetailsRqst)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))

    }

    fun editContact(restClient: RestClient,
                    jwt: String,
                    editContactRqst: EditContactRqst,
                    errorHandler: (res: String) -> Unit = { },
                    callback: (res: CreateContactResponse) -> Unit) {

        // The reply type is again CreateContactResponse; only the EditContactRqst argument and the
        // api method set this call apart.
        val call = restClient.api.editContact(jwt, editContactRqst)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun getContactsByCoin(restClient: RestClient,
                          jwt: String,
                          contactByCoinRqst: ContactByCoinRqst,
                          errorHandler: (res: String) -> Unit = { },
                          callback: (res: ContactListResponse) -> Unit) {

        val call = restClient.api.getContactsByCoin(jwt, contactByCoinRqst)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun getAvatarsList(restClient: RestClient,
                       jwt: String,
                       errorHandler: (res: String) -> Unit = { },
                       callback: (res: AvatarsList) -> Unit) {

        // This needs only the jwt and no request object.
        val call = restClient.api.getAvatarsList(jwt)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun getContactFeed(restClient: RestClient,
                       jwt: String,
                       id: Int,
                       page: Int,
                       pageSize: Int,
                       errorHandler: (res: String) -> Unit = { },
                       callback: (res: HistoryResponse) -> Unit) {
        // id, page and pageSize go to api.getContactTransactions as separate arguments, in that
        // order; swapping two Ints here would compile without error.
        val call = restClient.api.getContactTransactions(jwt, id, page, pageSize)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }

    fun getCardLink(restClient: RestClient,
                    jwt: String,
                    cardRqst: CardRqst,
                    errorHandler: (res: String) -> Unit = { },
                    callback: (res: CardRspns) -> Unit){

        // The api method is getPaymentLink, not getCardLink.
        val call = restClient.api.getPaymentLink(jwt, cardRqst)
        call.enqueue(getTileCallback(callback, errorHandler = errorHandler))
    }


    // Passes a successful body to callback; everything else goes to errorHandler, if any.
    private fun <T> getTileCallback(callback: (res: T) -> Unit,
                                    errorHandler: ((res: String) -> Unit)? = null): Callback<T> {
        // A new Callback object is made for each request and holds no state of its own, so results
        // of different requests can't mix.
        return object : Callback<T> {
            /**
             * Retrofit calls onResponse for any HTTP status that came back, including 4xx and 5xx;
             * only the absence of a usable response goes to onFailure.
             */
            override fun onResponse(call: Call<T>, response: Response<T>) {
                val body = response.body()
                // Both conditions are needed. A 2xx reply with no body, such as a 204, has a null
                // body() and goes to errorHandler, over HTTP/1.1 as "No Content". For a non-2xx
                // reply Retrofit leaves body() null and puts the payload in errorBody(), which is
                // not read here, so the server's own error text never reaches the caller.
                if (response.isSuccessful && body != null) {
                    callback(body)
                } else {
                    // A 401 is handed on as "401", as TileCallback does. Otherwise message() is the
                    // HTTP status reason phrase, such as "Not Found" for a 404, and not the response
                    // body. It can be an empty string, for instance over HTTP/2, which carries no
                    // reason phrase.
                    errorHandler?.invoke(if (response.code() == 401) "401" else response.message())
                }
            }

            /**
             * This is reached for transport problems such as no connection or a timeout, for a
             * cancelled call, and for a reply the converter could not parse. All of them become
             * the exception's message, so errorHandler can tell them apart only by that text, and
             * a null message arrives as "", the same as an HTTP/2 error with no reason phrase.
             */
            override fun onFailure(call: Call<T>, t: Throwable) {
                errorHandler?.invoke(t.message ?: "")
            }
        }
    }
}
