/*
 * Keeps SMS conversations grouped by opponent and publishes them as one observable list, merging
 * messages from the local database, the server list, sent messages and incoming push
 * notifications. On construction it reads the database on the disk thread and requests up to 1000
 * server messages at the same time. Server results are applied only after the database read
 * succeeds or fails. Pending messages go to a status watcher, whose change events update the
 * dialogs and are written back to the database. Refresh progress is reported through a
 * RefreshHandler that drives isRefreshing.
 */
package com.ixroren.core.model.sms

import com.ixroren.api.http.KekuApiClient
import com.ixroren.api.http.request.v1.sybasemt.SendSMS
import com.ixroren.api.http.request.v2.messages.GetSMSList
import com.ixroren.api.struct.Rates
import com.ixroren.api.struct.SMS
import com.ixroren.api.type.Cents
import com.ixroren.api.type.KekuDateTime
import com.ixroren.api.type.SMSStatus
import com.ixroren.api.type.SMSType
import com.ixroren.core.Database
import com.ixroren.core.Threads
import com.ixroren.core.model.settings.UserSettings
import com.ixroren.core.model.type.OrderId
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.core.push.IncomingMessage
import com.ixroren.core.push.PushNotificationData
import com.ixroren.core.push.PushNotificationsService
import com.ixroren.infra.createLogger
import com.ixroren.ui.utils.RefreshHandler
import com.ixroren.utils.Futures.addCallback
import com.ixroren.utils.Futures.displayRefreshProgress
import com.ixroren.utils.Futures.failedFuture
import com.ixroren.utils.RxVar
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.seconds
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap

class SMSDialogsManagerImpl(
    private val kekuApiClient: KekuApiClient,
    private val userSettings: UserSettings,
    private val pushService: PushNotificationsService,
    private val db: Database
) : SMSDialogsManager {

    private val log by lazy { createLogger(SMSDialogsManagerImpl::class.java) }

    override val isRefreshing = RxVar(false)
    /**
     * The handler flips isRefreshing while futures or blocks wrapped with displayRefreshProgress
     * or withRefreshProgress are running.
     */
    private val refreshHandler: RefreshHandler = RefreshHandler(isRefreshing)

    private val smsStatusWatcher = SMSStatusWatcher(5.seconds)

    private val dialogsImpl = Dialogs()

    override val dialogs = dialogsImpl.asList

    private fun restoreMessagesFromDatabase(databaseMessages: List<SMS>) {
        log.debug("Following messages were restored from database: {}", databaseMessages)

        // The map is cleared only when the database returned messages, so an empty result leaves
        // existing dialogs untouched and nothing is republished.
        dialogsImpl.modify {
            val modified = databaseMessages.isNotEmpty()
            if (modified) {
                clear()
            }
            // Each opponent gets a fresh dialog whose message list is replaced wholesale, e.g.
            // five stored messages across two numbers give two dialogs.
            databaseMessages.groupBy { it.opponent }.forEach { (opponent, opponentMessages) ->
                val dialog = SMSDialogImpl(opponent)
                dialog.replaceMessagesList(opponentMessages)
                this[opponent] = dialog
            }
            modified
        }

        // Messages still pending in the database need their delivery status polled
        smsStatusWatcher.trackStatusOfMessages(
            databaseMessages
                .filter { it.status == SMS.Status.pending }
                .map { it.id }
                .toSet()
        )
    }

    /**
     * Searches the published snapshot, so a dialog added inside a modify call is visible only
     * after that call republishes.
     */
    override fun getDialog(opponent: SMS.Opponent): SMSDialog? {
        return dialogs.value.find { it.opponent == opponent }
    }

    override fun refresh() {
        // Runs the same server fetch as construction, but without waiting for the database
        // restore.
        kekuApiClient.execute(GetSMSList(limit = 1000))
            .displayRefreshProgress(refreshHandler)
            .addCallback { recentSmsFromServer ->
                refreshWithRecentSmsFromServer(recentSmsFromServer)
            }
    }

    override fun sendMessage(
        phoneNumber: PhoneNumber,
        message: String,
        rates: Rates
    ): ListenableFuture<Unit> {

        // A missing caller id, or a parse whose get() yields null, ends here with a failed future
        // and no network request.
        val callerId = userSettings.callerId?.let {
            PhoneNumber.parse(it)
        }?.get() ?: return failedFuture(IllegalArgumentException("Called id is not selected!"))

        // Sending needs both a known price and permission in the rates; otherwise the failed
        // future also carries the rates for logging.
        return if (rates.smsPrice != null && rates.allowsToSendSms) {
            kekuApiClient.execute(
                SendSMS(
                    to = phoneNumber.e164String,
                    body = message,
                    type = SMSType.personal
                )
            ).map { orderId ->

                val time = KekuDateTime.now()
                // A local copy is built under the order id the server returned, marked pending and
                // priced at smsPrice, so it shows in the dialog before any server list includes
                // it.
                val fakeSMS = listOf(
                    SMS(
                        id = orderId,
                        direction = SMS.Direction.outgoing,
                        from = callerId.e164String,
                        to = phoneNumber,
                        text = message,
                        createdAt = time,
                        updatedAt = time,
                        status = SMS.Status.pending,
                        cost = rates.smsPrice,
                        rate = rates.smsPrice,
                        destination = null
                    )
                )

                // This runs inside the map callback on whatever thread completes the send future,
                // not on the database thread.
                storeMessagesInDatabase(fakeSMS)

                dialogsImpl.appendMessages(mapOf(SMS.Opponent(phoneNumber) to fakeSMS))
                // Registering the id lets the watcher emit status changes that reach
                // refreshSMSStatus.
                smsStatusWatcher.trackStatusOfMessages(setOf(orderId))
            }
        } else {
            failedFuture<Unit>(
                IllegalArgumentException(
                    "Sending sms to ${phoneNumber.e164String} from $callerId is not supported!" +
                            " Rates: $rates"
                )
            )
        }
    }

    private fun refreshWithRecentSmsFromServer(recentSMS: List<SMS>) {
        // The database write is queued on its own thread while the in-memory append below proceeds
        // without waiting for it.
        Threads.databaseIO.submit(Runnable {
            storeMessagesInDatabase(recentSMS)
        })

        refreshHandler.withRefreshProgress {
            dialogsImpl.appendMessages(recentSMS.groupBy { it.opponent })
        }
    }

    private fun storeMessagesInDatabase(sms: List<SMS>) {
        log.debug("Inserting {} messages in db", sms.size)
        val contSyncDb = db.contSyncDb
        sms.forEach { contSyncDb.insertOrUpdateSms(it) }
        log.debug("{} messages inserted!", sms.size)
    }

    private fun refreshSMSStatus(statuses: Map<OrderId, SMSStatus>) {
        dialogsImpl.modify {

            var modified = false
            // Each dialog reports only the messages whose status actually changed; those are
            // stored at once, and the list is republished only if at least one dialog changed.
            forEach { (_, dialog) ->
                val changedSms = dialog.putStatusUpdates(statuses)
                storeMessagesInDatabase(changedSms)
                modified = modified || changedSms.isNotEmpty()
            }

            modified
        }
    }

    private fun handleIncomingPushNotification(data: PushNotificationData) {
        log.debug("Handling incoming push notification: {}", data)

        // Only IncomingMessage pushes are consumed; every other notification type is ignored.
        when (data) {
            is IncomingMessage -> {
                // A number that fails to parse, or a failing database write, is logged here
                // instead of escaping into the push subscription.
                try {
                    // Incoming messages are taken as delivered with zero cost and rate, using the
                    // push date for both timestamps.
                    val sms = SMS(
                        id = data.entryId,
                        direction = SMS.Direction.incoming,
                        from = PhoneNumber.parse(data.from).get().e164String,
                        to = PhoneNumber.parse(data.to).get(),
                        text = data.body,
                        createdAt = data.date,
                        updatedAt = data.date,
                        status = SMS.Status.delivered,
                        cost = Cents.ZERO,
                        rate = Cents.ZERO,
                        destination = null
                    )
                    val opponent = sms.opponent

                    storeMessagesInDatabase(listOf(sms))
                    dialogsImpl.appendMessages(mapOf(opponent to listOf(sms)))
                } catch (e: Exception) {
                    log.error(
                        "Failed to consume message from push notification due to exception: ",
                        e
                    )
                }
            }
            else -> {}
        }
    }

    init {

        // Both subscriptions are set up before any stored data is loaded, so early status or push
        // events land in an empty dialog map.
        smsStatusWatcher.onStatusChanged.subscribe { statuses ->
            refreshSMSStatus(statuses)
        }

        pushService.notifications.subscribe { data ->
            handleIncomingPushNotification(data)
        }

        // Checking internal local DB for sms
        val storedMessages = Threads.diskIO.submit(Callable {
            db.contSyncDb.getAllSms()
        })

        // Started right away so the network request overlaps the disk read.
        val updatesFromServer = kekuApiClient.execute(GetSMSList(limit = 1000))
            .displayRefreshProgress(refreshHandler)

        storedMessages.addCallback(
            onSuccess = { messages ->
                refreshHandler.withRefreshProgress {
                    restoreMessagesFromDatabase(messages)
                    // Server messages must be applied after the restore, because the restore
                    // clears the map whenever the database has messages and would wipe anything
                    // appended earlier.
                    updatesFromServer.addCallback { recentSmsFromServer ->
                        refreshWithRecentSmsFromServer(recentSmsFromServer)
                    }
                }
            },
            onFailure = { error ->
                log.error("Failed to read messages from database. ", error)
                updatesFromServer.addCallback { recentSmsFromServer ->
                    refreshWithRecentSmsFromServer(recentSmsFromServer)
                }
            }
        )
        // Keeps the refresh indicator on while the disk read is still pending.
        storedMessages.displayRefreshProgress(refreshHandler)
    }

    /**
     * Pairs a concurrent map keyed by opponent with a published list snapshot, which is rebuilt
     * only when a mutation reports a change.
     */
    private class Dialogs {
        private val dialogsMap = ConcurrentHashMap<SMS.Opponent, SMSDialogImpl>()

        val asList = RxVar<List<SMSDialog>>(listOf())

        /**
         * The mutator returns whether anything changed; only then is a new list copied from the
         * map's values and published.
         */
        fun modify(mutator: MutableMap<SMS.Opponent, SMSDialogImpl>.() -> Boolean) {
            if (mutator(dialogsMap)) {
                asList.value = dialogsMap.values.toList()
            }
        }

        /**
         * An existing dialog is reused and extended, and a new one is created for an unknown
         * opponent. Any non-empty input counts as modified, even if no dialog gained messages.
         */
        fun appendMessages(messages: Map<SMS.Opponent, List<SMS>>) {
            modify {
                val modified = messages.isNotEmpty()
                messages.forEach { (opponent, opponentMessages) ->

                    val dialog = (this[opponent] ?: SMSDialogImpl(opponent)).also { dialogImpl ->
                        dialogImpl.appendMessages(opponentMessages)
                    }

                    this[opponent] = dialog
                }
                modified
            }
        }
    }
}

/**
 * Shows refresh progress while [block] runs.
 */
private inline fun <T> RefreshHandler.withRefreshProgress(block: () -> T): T {
    // The finally block ends the refresh even when the block throws, so isRefreshing isn't left
    // stuck on.
    refreshStarted()
    try {
        return block()
    } finally {
        refreshFinished()
    }
}
