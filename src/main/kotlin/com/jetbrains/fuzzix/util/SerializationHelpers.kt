/*
 * Runs a lambda against a DataOutput or DataInput stream backed by an in-memory byte array, so
 * callers can serialize to bytes or parse bytes without handling the streams themselves.
 */
@file:JvmName("SerializationHelpersKt")

package com.jetbrains.fuzzix.util

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInput
import java.io.DataInputStream
import java.io.DataOutput
import java.io.DataOutputStream

inline fun writeBytes(f: (DataOutput) -> Unit): ByteArray {
    val byteArrayOutputStream = ByteArrayOutputStream()
    val output = DataOutputStream(byteArrayOutputStream)
    f(output)
    return byteArrayOutputStream.toByteArray()
}

inline fun <T> readBytes(bytes: ByteArray, f: (DataInput) -> T): T {
    return f(DataInputStream(ByteArrayInputStream(bytes)))
}
