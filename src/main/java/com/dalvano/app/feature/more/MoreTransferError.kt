/*
 * Kinds of export or import failure, from document access to size limits.
 */
package com.dalvano.app.feature.more

enum class MoreTransferError {
    ReadDocument,
    WriteDocument,
    InvalidArchive,
    UnsupportedArchive,
    EntryLimitExceeded,
    ArchiveSizeLimitExceeded,
    Storage,
}
