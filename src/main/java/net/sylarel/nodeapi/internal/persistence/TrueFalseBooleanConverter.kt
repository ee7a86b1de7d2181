/*
 * Maps a nullable Boolean to a 'T' or 'F' column character and back.
 */
package net.sylarel.nodeapi.internal.persistence

import jakarta.persistence.AttributeConverter

/** Stores a Boolean as Hibernate 5's `true_false` type did: 'T' or 'F'. */
class TrueFalseBooleanConverter : AttributeConverter<Boolean?, Char?> {
    /**
     * A null attribute stays null in the column.
     */
    override fun convertToDatabaseColumn(attribute: Boolean?): Char? = attribute?.let { if (it) 'T' else 'F' }

    /**
     * Any character other than 'T' reads as false, including lowercase 't'.
     */
    override fun convertToEntityAttribute(dbData: Char?): Boolean? = dbData?.let { it == 'T' }
}
