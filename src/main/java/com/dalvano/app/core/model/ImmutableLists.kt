package com.dalvano.app.core.model

import java.util.Collections

/** A read-only copy: later changes to [values] don't show, and it can't be cast back to a mutable list. */
@JvmName("ownedImmutableListOf")
fun <T> ownedImmutableList(values: Iterable<T>): List<T> =
    Collections.unmodifiableList(ArrayList<T>().apply { values.forEach(::add) })

fun <T> Iterable<T>.ownedImmutableList(): List<T> = ownedImmutableList(this)
