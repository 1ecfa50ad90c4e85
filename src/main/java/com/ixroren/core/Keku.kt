/*
 * Builds and hands out the app's services from one Android context. Five modules form a chain:
 * data first, HTTP on data, API on both, then auth and calls, which need each other. Most services
 * are lazy, so each is made on first read together with the modules it reaches, and all modules
 * share the same data module. Properties with custom getters store nothing and ask their module
 * again on every read.
 */
package com.ixroren.core

import android.content.Context

import com.ixroren.api.http.KekuApiClient
import com.ixroren.core.calls.CallsManager
import com.ixroren.core.di.ApiModule
import com.ixroren.core.di.ApiModuleImpl
import com.ixroren.core.di.AuthModule
import com.ixroren.core.di.AuthModuleImpl
import com.ixroren.core.di.CallsModule
import com.ixroren.core.di.CallsModuleImpl
import com.ixroren.core.di.DataModule
import com.ixroren.core.di.DataModuleImpl
import com.ixroren.core.di.HttpModule
import com.ixroren.core.di.HttpModuleImpl
import com.ixroren.core.model.auth.AuthenticationManager
import com.ixroren.core.model.balance.BalanceManager
import com.ixroren.core.model.callerid.extensions.ExtensionsManager
import com.ixroren.core.model.callerid.extensions.ExtensionsManagerImpl
import com.ixroren.core.model.callerid.extensions.GreetingsManager
import com.ixroren.core.model.callerid.extensions.GreetingsManagerImpl
import com.ixroren.core.model.calls.CallHandler
import com.ixroren.core.model.calls.CallHandlerImpl
import com.ixroren.core.model.calls.TurnCredentialsProvider
import com.ixroren.core.model.contact.ContactsManager
import com.ixroren.core.model.contact.DefaultContactsManager
import com.ixroren.core.model.country.CountryRepository
import com.ixroren.core.model.country.DefaultCountryRepository
import com.ixroren.core.model.location.LocationDetector
import com.ixroren.core.model.location.NetworkLocationDetectorImpl
import com.ixroren.core.model.rates.CachingRatesManager
import com.ixroren.core.model.rates.RatesManager
import com.ixroren.core.model.settings.UserSettings
import com.ixroren.core.model.smartdial.SmartdialManager
import com.ixroren.core.model.smartdial.SmartdialManagerImpl
import com.ixroren.core.model.sms.SMSDialogsManager
import com.ixroren.core.model.sms.SMSDialogsManagerImpl
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.core.push.FcmPushNotificationService
import com.ixroren.core.push.PushNotificationsService
import com.ixroren.service.db.ServSyncDbHandler
import com.ixroren.service.db.addressbook.AddressBook
import com.ixroren.service.notification.NotificationsCenter
import com.ixroren.service.notification.NotificationsCenterImpl
import com.ixroren.utils.concurrent.ListenableFuture

class Keku(private val androidContext: Context) {

    private val dataModule: DataModule by lazy { DataModuleImpl(androidContext) }

    private val httpModule: HttpModule by lazy { HttpModuleImpl(androidContext, dataModule) }

    private val apiModule: ApiModule by lazy { ApiModuleImpl(httpModule, dataModule) }

    // The calls manager is looked up lazily, since the calls module itself depends on the auth module
    private val authModule: AuthModule by lazy {
        // AuthModuleImpl must not invoke this lambda while it is being built, because reading
        // callsModule builds CallsModuleImpl, which needs this same authModule before its lazy
        // value exists.
        AuthModuleImpl(
            apiModule,
            dataModule,
            { callsModule.callsManager })
    }

    /**
     * Reading this first also builds authModule and, through it, the API, HTTP and data modules.
     */
    private val callsModule: CallsModule by lazy { CallsModuleImpl(androidContext, httpModule, authModule) }

    val deviceInfo: DeviceInfo get() = dataModule.deviceInfo

    val callsManager: CallsManager get() = callsModule.callsManager

    val callHandler: CallHandler by lazy { CallHandlerImpl(androidContext) }

    val pushNotificationsService: PushNotificationsService by lazy {
        FcmPushNotificationService(
            androidContext,
            dataModule.settings,
            apiClient
        )
    }

    /**
     * The country list is fetched from the sync database once, on first access, and given to the
     * repository.
     */
    val countryRepository: CountryRepository by lazy {
        DefaultCountryRepository(
            ServSyncDbHandler.get(
                androidContext
            ).getCountryItemsList()
        )
    }

    /**
     * This refers to addressBook, which is declared below; that works because both are lazy and
     * resolve only on first read.
     */
    val contactsManager: ContactsManager by lazy {
        DefaultContactsManager(
            androidContext,
            apiClient,
            addressBook,
            dataModule.settings
        )
    }

    val addressBook: AddressBook by lazy { AddressBook(androidContext) }

    val ratesManager: RatesManager by lazy {
        CachingRatesManager(
            apiClient,
            userSettings
        )
    }

    val dialogsManager: SMSDialogsManager by lazy {
        SMSDialogsManagerImpl(
            apiClient,
            userSettings,
            pushNotificationsService,
            dataModule.database
        )
    }

    /**
     * This and userSettings are built in the constructor, so creating Keku already builds the
     * data, HTTP and API modules. They must stay below the lazy module declarations they read,
     * because a delegate field declared later would still be null while these initializers run.
     */
    val balanceManager: BalanceManager = BalanceManager(apiClient)

    val userSettings: UserSettings = UserSettings(
        dataModule.userData,
        dataModule.settings,
        apiClient
    )

    val locationDetector: LocationDetector by lazy { NetworkLocationDetectorImpl(androidContext) }

    val smartdialManager: SmartdialManager by lazy {
        SmartdialManagerImpl(
            apiClient,
            dataModule.database
        )
    }

    val greetingsManager: GreetingsManager by lazy {
        GreetingsManagerImpl(androidContext, apiClient)
    }

    private val appUpgradeHandler: AppUpgradeHandler by lazy { AppUpgradeHandler(dataModule.settings) }

    /**
     * Builds the upgrade handler over the stored settings on the first call, then passes it the
     * app version reported by the data module.
     */
    fun handleApplicationUpgrade() {
        appUpgradeHandler.handleUpgrade(dataModule.currentAppVersionInfo)
    }

    /**
     * This is also built eagerly, from the context alone.
     */
    val notificationsCenter: NotificationsCenter = NotificationsCenterImpl(androidContext)

    /**
     * Starts a new extensions manager for the given caller id on every call and does not keep it
     * here, so the caller must hold the returned future.
     */
    fun startExtensionManager(managedCallerId: PhoneNumber): ListenableFuture<ExtensionsManager> {
        return ExtensionsManagerImpl.start(
            apiClient,
            managedCallerId
        )
    }

    fun getAuthenticationManager(): AuthenticationManager {
        return authModule.authenticationManager
    }

    val turnCredentialsProvider: TurnCredentialsProvider get() = authModule.turnCredentialsProvider

    /**
     * This is a getter rather than a stored value, so the eager fields above can read it
     * regardless of declaration order; it returns whatever client apiModule holds.
     */
    val apiClient: KekuApiClient get() = apiModule.apiClient

    /**
     * Null when the stored user data holds no credentials.
     */
    val credentials: Credentials? get() = dataModule.userData.credentials
}
