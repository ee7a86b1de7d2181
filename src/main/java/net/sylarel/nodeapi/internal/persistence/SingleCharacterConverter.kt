/*
 * Maps a nullable Char to a one-character string column and back.
 */
package net.sylarel.nodeapi.internal.persistence

import jakarta.persistence.AttributeConverter

/** Stores a Character as Hibernate 5's `character` type did: a value of one character. */
class SingleCharacterConverter : AttributeConverter<Char?, String?> {
    /**
     * A null attribute stays null in the column.
     */
    override fun convertToDatabaseColumn(attribute: Char?): String? = attribute?.toString()

    /**
     * An empty string reads as null, and a longer string keeps only its first character.
     */
    override fun convertToEntityAttribute(dbData: String?): Char? = dbData?.firstOrNull()
}
