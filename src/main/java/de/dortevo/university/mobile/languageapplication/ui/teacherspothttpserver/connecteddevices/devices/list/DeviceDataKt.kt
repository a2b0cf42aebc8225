/*
 * Maps a row to CONNECTED or DISCONNECTED by checking its lastSeen against the current time, so
 * the result changes as time passes.
 */
@file:JvmName("DeviceDataKt")

package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.devices.list

fun DeviceData.getConnectionStatus(): DeviceData.DeviceStatus =
    if (DeviceData.isStillConnected(lastSeen)) DeviceData.DeviceStatus.CONNECTED
    else DeviceData.DeviceStatus.DISCONNECTED
