package com.dalvano.app.data.repository

/** The database failed to read or write; callers may retry. */
class StorageException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
