/*
 * Pairs one entry–tag cross-reference row with the TagEntity whose id equals its tagId, or null
 * when Room finds no such tag.
 */
package com.dalvano.app.data.local.relation

import androidx.room.Embedded
import androidx.room.Relation
import com.dalvano.app.data.local.entity.EntryTagCrossRefEntity
import com.dalvano.app.data.local.entity.TagEntity

data class EntryTagLink(
    @Embedded
    val crossRef: EntryTagCrossRefEntity,
    @Relation(
        parentColumn = "tagId",
        entityColumn = "id"
    )
    val dictionary: TagEntity?
)
