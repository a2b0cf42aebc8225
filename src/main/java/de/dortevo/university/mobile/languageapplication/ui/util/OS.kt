/*
 * Inspects the host environment. Two helpers run getprop for the host_address and host_gateway
 * properties and return its output, and a third compares the device model with a fixed name. Each
 * getprop helper starts a process, reads its standard output through readInput, and then destroys
 * the process.
 */
package de.dortevo.university.mobile.languageapplication.ui.util

import android.os.Build

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

// Reads the host address system property; returns an empty string on any failure.
fun getChromeOsIpAddress(): String = try {
    val process = ProcessBuilder()
        .command("/system/bin/getprop", "arc.net.ipv4.host_address")
        .start()
    try {
        readInput(process.inputStream)
    } finally {
        // The process is destroyed even when reading throws, so the child process is not left
        // running.
        process.destroy()
    }
} catch (t: Throwable) {
    ""
}

// Reads the host gateway system property; returns an empty string on any failure.
fun getChromeOsIpGateway(): String = try {
    val process = ProcessBuilder()
        .command("/system/bin/getprop", "arc.net.ipv4.host_gateway")
        .start()
    try {
        readInput(process.inputStream)
    } finally {
        process.destroy()
    }
} catch (t: Throwable) {
    ""
}

fun isWindowsSubsystemAndroid(): Boolean {
    return "Subsystem for Android(TM)" == Build.MODEL
}

/**
 * Joins the output lines with '\n' and adds no trailing newline, so output with no lines yields an
 * empty string.
 */
private fun readInput(inputStream: InputStream): String {
    val bufferReader = BufferedReader(InputStreamReader(inputStream))
    val result = StringBuilder()
    var line: String? = null
    var firstStringAdded = false
    bufferReader.use {
        while (bufferReader.readLine().also { line = it } != null) {
            if (firstStringAdded) result.append('\n')
            result.append(line)
            firstStringAdded = true
        }
    }
    return result.toString()
}
