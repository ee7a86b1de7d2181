package net.sylarel.nodeapi.internal.persistence

import net.sylarel.core.utilities.debug
import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.HIBERNATE_JDBC_TYPE_CODE
import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.HibernateAnnotationRewriter
import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.JAKARTA_CONVERT
import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.REBUILD_ADVICE
import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.converterJdbcTypeCodes
import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.convertedHibernate5Types
import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.hibernate5BasicTypes
import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.hibernate5BasicTypesByName
import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.logger
import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.substitutedHibernate5Types
import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

/** Replaces a @Type(type = "...") of a Hibernate 5 type Hibernate 7 has no equivalent of by the construct that maps it the same way. */
internal class TypeSubstitutionVisitor(
    private val site: String,
    private val owner: HibernateAnnotationRewriter,
    /** Emits an annotation on the member with the annotation. */
    private val emit: (descriptor: String, visible: Boolean) -> AnnotationVisitor?,
    /** The descriptor of the member's type, if known. */
    private val memberDescriptor: String?
) : AnnotationVisitor(Opcodes.ASM9) {
    /**
     * Stays null if the type attribute is missing or is not a String; visitEnd refuses that case.
     */
    private var typeName: String? = null
    override fun visit(name: String?, value: Any?) {
        if (name == "type") typeName = value as? String
    }
    override fun visitEnd() {
        val name = typeName ?: refuse("the Hibernate annotation @Type on $site without a type name, which the node cannot substitute")
        // Order matters. A name found in the substituted or converted maps wins over a basic type
        // of the same name, so no member-type check applies to it.
        val replacement = when {
            name in substitutedHibernate5Types ->
                jdbcTypeCode(substitutedHibernate5Types.getValue(name))
            name in convertedHibernate5Types ->
                convert(convertedHibernate5Types.getValue(name))
            name in hibernate5BasicTypesByName ->
                basicType(name)
            else -> {
                // Lists every accepted name so the refusal shows the options; basic types are
                // listed by their first name only.
                val typeSet = substitutedHibernate5Types.keys + convertedHibernate5Types.keys
                val basicTypeNames = hibernate5BasicTypes.map { it.names.first() }
                refuse("the Hibernate 5 annotation @Type(type = \"$name\") on $site, which has no equivalent in Hibernate 7 that the node can substitute (it substitutes $typeSet, and converts or drops the basic types $basicTypeNames on a member of their own type)")
            }
        }
        // This visitor has no delegate, so the original @Type is never written; only the
        // replacement stays on the member.
        logger.debug { "Replaced @Type(type = \"$name\") on ${owner.className}.$site by $replacement" }
    }

    /**
     * Returns Nothing so a refusal can stand in an expression, after ?: or in a when branch.
     */
    private fun refuse(what: String): Nothing {
        throw JavaxPersistenceConversionError("The class ${owner.className} uses $what. $REBUILD_ADVICE")
    }

    /** Adds a `@JdbcTypeCode(code)` on the member and returns how it reads. */
    private fun jdbcTypeCode(code: Int): String {
        // emit may return null; then nothing is written, but the replacement is still reported.
        emit(HIBERNATE_JDBC_TYPE_CODE, true)?.apply {
            visit("value", code)
            visitEnd()
        }
        return "@JdbcTypeCode($code)"
    }

    /** Adds a `@Convert(converter = ...)`, and a `@JdbcTypeCode` where one is set for the converter, on the member and returns how it reads. */
    private fun convert(converter: String): String {
        emit(JAKARTA_CONVERT, true)?.apply {
            // Class-valued attributes go to ASM as a Type; a dotted name a.b.C becomes the
            // internal name a/b/C.
            visit("converter", Type.getObjectType(converter.replace('.', '/')))
            visitEnd()
        }
        // The optional second annotation goes on the same member and adds " @JdbcTypeCode(n)" to
        // the reported text.
        val jdbcTypeCode = converterJdbcTypeCodes[converter]?.let { " ${this.jdbcTypeCode(it)}" } ?: ""
        return "@Convert($converter)$jdbcTypeCode"
    }

    /**
     * A basic type is only converted on a member whose type it was the default mapping for - on any other member it has no
     * equivalent in Hibernate 7.
     */
    private fun basicType(name: String): String {
        val hibernate5Type = hibernate5BasicTypesByName.getValue(name)
        // The member's type must be one that this basic type mapped by default; every other type
        // is refused.
        if (memberDescriptor !in hibernate5Type.defaultFor) {
            val memberType = memberDescriptor?.let { Type.getType(it).className } ?: "not known"
            return refuse("the Hibernate 5 annotation @Type(type = \"$name\") on $site, whose type is $memberType; the node only converts it on a ${hibernate5Type.defaultFor.joinToString(" or ", transform = BasicTypeClassName)}, for which it was the default mapping anyway, and Hibernate 7 has no @Type by name")
        }
        // A converter takes precedence over a JDBC type code. With neither, nothing is added,
        // because the default mapping already applies.
        return when {
            hibernate5Type.converter != null -> convert(hibernate5Type.converter)
            hibernate5Type.jdbcTypeCode != null -> jdbcTypeCode(hibernate5Type.jdbcTypeCode)
            else -> "nothing: it was the default mapping of the member's type"
        }
    }
}
