package net.sylarel.nodeapi.internal.persistence

/** Thrown when a class built against `javax.persistence` and Hibernate 5 cannot be converted for Hibernate 7. */
class JavaxPersistenceConversionError(message: String) : RuntimeException(message)
