/*
 * Stages of a running transfer: exporting, checking an import, importing.
 */
package com.dalvano.app.feature.more

enum class MoreTransferProgress {
    Exporting,
    CheckingImport,
    Importing,
}
