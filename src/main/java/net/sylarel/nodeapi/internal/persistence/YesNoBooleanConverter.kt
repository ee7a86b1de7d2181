/*
 * Maps a nullable Boolean to a 'Y' or 'N' column character and back.
 */
package net.sylarel.nodeapi.internal.persistence

import jakarta.persistence.AttributeConverter

/** Stores a Boolean as Hibernate 5's `yes_no` type did: 'Y' or 'N'. */
class YesNoBooleanConverter : AttributeConverter<Boolean?, Char?> {
    /**
     * A null attribute stays null in the column.
     */
    override fun convertToDatabaseColumn(attribute: Boolean?): Char? = attribute?.let { if (it) 'Y' else 'N' }

    /**
     * Any character other than 'Y' reads as false, including lowercase 'y'.
     */
    override fun convertToEntityAttribute(dbData: Char?): Boolean? = dbData?.let { it == 'Y' }
}
