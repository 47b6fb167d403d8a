/*
 * Reasons a profile save can fail; storage failure is the only case.
 */
package com.dalvano.app.feature.profile

enum class ProfileSaveError {
    Storage,
}
