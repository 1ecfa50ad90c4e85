/*
 * Polls the API for the delivery status of tracked SMS order ids. Adding or removing ids restarts
 * a fixed-rate scheduled task over the current set. Each successful poll publishes the non-pending
 * statuses on onStatusChanged and drops those ids, and the task is cancelled once no ids remain.
 * Set and task changes run under synchronized(this). Callbacks use DirectExecutor, so they run on
 * whichever thread completes the future.
 */
package com.ixroren.core.model.sms

import com.ixroren.KekuApplication
import com.ixroren.api.http.request.v1.sms.GetSMSStatus
import com.ixroren.api.type.SMSStatus
import com.ixroren.core.Threads
import com.ixroren.core.model.type.OrderId
import com.ixroren.utils.Duration
import com.ixroren.utils.concurrent.DirectExecutor
import com.ixroren.utils.concurrent.ListenableFuture
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.ScheduledFuture

class SMSStatusWatcher(private val statusCheckDelay: Duration) {

  private var undeliveredMessageIds: Set<OrderId> = emptySet()
  private var scheduledTask: ScheduledFuture<*>? = null
  private var messageStatusChangeSubject = PublishSubject.create<Map<OrderId, SMSStatus>>()

  val onStatusChanged: Subject<Map<OrderId, SMSStatus>>
    get() = messageStatusChangeSubject

  private fun setUndeliveredMessageIds(value: Set<OrderId>) {
    undeliveredMessageIds = value
    // Every change reschedules, so the next poll again waits one full statusCheckDelay.
    updateScheduledCheckState(value)
  }

  fun trackStatusOfMessages(messageIds: Set<OrderId>) {
    synchronized(this) { setUndeliveredMessageIds(undeliveredMessageIds + messageIds) }
  }

  private fun stopTrackingForIds(messageIds: Set<OrderId>) {
    synchronized(this) { setUndeliveredMessageIds(undeliveredMessageIds - messageIds) }
  }

  private fun updateScheduledCheckState(undeliveredMessageIds: Set<OrderId>) {
    synchronized(this) {
      val existingTask = scheduledTask
      if (undeliveredMessageIds.isNotEmpty()) {
        // The runnable captures the set passed in, not the field. For example, tracking {1} and
        // then {2} leaves a task querying [1, 2].
        val task = Runnable { queryForSmsStatuses(undeliveredMessageIds) }
        scheduledTask?.cancel(false)
        scheduledTask = Threads.scheduler.scheduleAtFixedRate(
            task, statusCheckDelay.length, statusCheckDelay.length, statusCheckDelay.unit)
      }
      else if (undeliveredMessageIds.isEmpty() && existingTask != null) {
        // cancel(false) lets a poll that is already running finish.
        existingTask.cancel(false)
        scheduledTask = null
      }
    }
  }

  private fun queryForSmsStatuses(messageIds: Set<OrderId>) {
    val future: ListenableFuture<List<GetSMSStatus.Item>> =
        KekuApplication.keku.apiClient.execute(GetSMSStatus(messageIds.toList()))
    future.addCallback(object : ListenableFuture.Callback<List<GetSMSStatus.Item>> {
      override fun onSuccess(result: List<GetSMSStatus.Item>?) {
        if (result != null) {
          // Only statuses that are no longer pending are reported and stop being tracked
          val resultMap = result.associate { it.orderId to it.status }
                .filter { statusEntry -> statusEntry.value != SMSStatus.Pending }
          if (resultMap.isNotEmpty()) {
            messageStatusChangeSubject.onNext(resultMap)
            // Removal reschedules polling for the remaining ids, or cancels the task when the set
            // becomes empty. The synchronized lock is reentrant, so calling from the callback is
            // allowed.
            stopTrackingForIds(resultMap.keys)
          }
          return
        }
        // A null result removes nothing, so the same ids are queried again on the next tick.
        com.ixroren.utils.Futures.log.error("Failure: ", NullPointerException("Non-null result expected, but result was null"))
      }
      override fun onFailure(error: Throwable) {
        // On failure the ids stay tracked and the fixed-rate task retries them.
        com.ixroren.utils.Futures.log.error("Failure: ", error)
      }
    }, DirectExecutor)
  }

}
