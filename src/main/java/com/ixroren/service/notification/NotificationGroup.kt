/*
 * Declares the groups that channels are sorted into and registers them on Android O and later.
 * setup deletes every existing group, which also removes the channels inside those groups. It then
 * creates one NotificationChannelGroup per entry with its localized name in one batch and logs the
 * groups the manager reports back. Below O it returns null.
 */
package com.ixroren.service.notification

import android.annotation.TargetApi
import android.app.NotificationChannelGroup
import android.content.Context
import android.os.Build
import android.support.annotation.StringRes
import android.support.v4.app.NotificationCompat
import com.ixroren.infra.logger
import com.ixroren.utils.SystemService
import com.ixroren.utils.getSystemService
import org.Keku.R

enum class NotificationGroup(@StringRes val groupName: Int) {
    Calls(R.string.calls_notifications),
    Messages(R.string.messaging_notifications);

    /**
     * NotificationChannel.setup assigns this same string as each channel's group.
     */
    val id = "Group[$name]"

    companion object {
        private val log by this.logger()

        @TargetApi(Build.VERSION_CODES.O)
        fun setup(context: Context) =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val notificationManager = context.getSystemService(SystemService.NotificationManager)

                    //delete all existing groups
                    notificationManager.notificationChannelGroups.forEach {
                        notificationManager.deleteNotificationChannelGroup(it.id)
                    }

                    NotificationGroup.values()
                            .map { group ->
                                NotificationChannelGroup(group.id, context.getString(group.groupName))
                                        .also {
                                            // This logs when the group object is built, before it
                                            // is actually registered.
                                            log.debug("Group \"{}\" created. ID = {}", group.name, group.id)
                                        }
                            }
                            .let(notificationManager::createNotificationChannelGroups)
                            .run {
                                notificationManager.notificationChannelGroups.forEach {
                                    log.debug("Group \"{}\" added", it.name)
                                }
                            }
                }
                else {
                    null
                }
    }

}

/**
 * The group id string becomes the builder's group key, and the !! asserts that the call returns a
 * non-null builder.
 */
fun NotificationCompat.Builder.setGroup(group: NotificationGroup) = setGroup(group.id)!!
