/*
 * Pairs one entry–person cross-reference row with the PersonEntity whose id equals its personId;
 * Room leaves the person null when none matches.
 */
package com.dalvano.app.data.local.relation

import androidx.room.Embedded
import androidx.room.Relation
import com.dalvano.app.data.local.entity.EntryPersonCrossRefEntity
import com.dalvano.app.data.local.entity.PersonEntity

data class EntryPersonLink(
    @Embedded
    val crossRef: EntryPersonCrossRefEntity,
    @Relation(
        parentColumn = "personId",
        entityColumn = "id"
    )
    val dictionary: PersonEntity?
)
