/*
 * Loads an entry with its tag and person links: Room selects the cross-reference rows whose
 * entryId equals the entry's id, then resolves each link's nested tag or person. Unlinked entries
 * get empty lists.
 */
package com.dalvano.app.data.local.relation

import androidx.room.Embedded
import androidx.room.Relation
import com.dalvano.app.data.local.entity.EntryPersonCrossRefEntity
import com.dalvano.app.data.local.entity.EntryTagCrossRefEntity
import com.dalvano.app.data.local.entity.SynchronicityEntryEntity

data class EntryWithRelations(
    @Embedded
    val entry: SynchronicityEntryEntity,
    @Relation(
        entity = EntryTagCrossRefEntity::class,
        parentColumn = "id",
        entityColumn = "entryId"
    )
    val tagLinks: List<EntryTagLink>,
    @Relation(
        entity = EntryPersonCrossRefEntity::class,
        parentColumn = "id",
        entityColumn = "entryId"
    )
    val personLinks: List<EntryPersonLink>
)
