package net.sylarel.nodeapi.internal.persistence

import java.lang.reflect.Method
import java.math.BigDecimal
import java.math.BigInteger
import java.sql.Time
import java.sql.Timestamp
import java.sql.Types
import java.time.Instant
import java.util.Date
import java.util.Locale

import net.sylarel.core.serialization.internal.JavaxPersistenceRenamer
import net.sylarel.core.utilities.debug
import net.sylarel.core.utilities.loggerFor

import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.FieldVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

/**
 * Converts classes built against `javax.persistence` and Hibernate 5 to `jakarta.persistence` and Hibernate 7:
 * the `javax.persistence` descriptors are renamed, and the Hibernate 5 annotations Hibernate 7 no longer has are
 * substituted, dropped where they only affected the generated DDL, or refused.
 */
@Suppress("TooManyFunctions") // the annotation rules below are many small independent checks
object JavaxPersistenceTransformer {

    /**
     * The system property that, set to [MISSING_HIBERNATE_REFERENCES_WARN], makes a class that references Hibernate
     * classes or members Hibernate 7 does not have load with a warning instead of being refused.
     */
    const val MISSING_HIBERNATE_REFERENCES_PROPERTY = "net.sylarel.cordapp.missingHibernateReferences"

    /** The value of `MISSING_HIBERNATE_REFERENCES_PROPERTY` that turns the refusal into a warning. */
    const val MISSING_HIBERNATE_REFERENCES_WARN = "warn"

    /** Whether classes with missing Hibernate references are refused, unless the property says `warn`. */
    fun refuseMissingReferencesByDefault(): Boolean =
        !MISSING_HIBERNATE_REFERENCES_WARN.equals(System.getProperty(MISSING_HIBERNATE_REFERENCES_PROPERTY), ignoreCase = true)

    /** Whether a class file was built against `javax.persistence` only, and so needs converting. */
    fun isBuiltForJavaxPersistenceOnly(classBytes: ByteArray): Boolean {
        return JavaxPersistenceRenamer.isBuiltForJavaxPersistenceOnly(classBytes)
    }

    /**
     * @param hibernateClassLoader When Hibernate is known to be available - on a running node - the
     * Hibernate classes and members the converted class references are resolved against it, and a class
     * that would not bind is refused or warned about. Left unset, no class can be checked and they all convert.
     * @param bundledClass Whether the CorDapp brings a Hibernate class itself, so that its absence from the
     * node's Hibernate is not reported.
     */
    fun transform(
        classBytes: ByteArray,
        className: String,
        hibernateClassLoader: ClassLoader? = null,
        options: Options = Options(),
        bundledClass: (String) -> Boolean = { false }
    ): ByteArray {
        val resolver = hibernateClassLoader?.let { HibernateResolver(it, bundledClass) }
        val converted = rename(
            classBytes,
            JAVAX_PERSISTENCE,
            JAKARTA_PERSISTENCE,
            { next -> HibernateAnnotationRewriter(className, resolver, options.quiet, next) },
            { next -> resolver?.let { HibernateReferenceChecker(it, next) } ?: next }
        )
        if (resolver != null && resolver.missing.isNotEmpty()) {
            val problem = "The class $className uses Hibernate classes or members that do not exist in Hibernate 7 (Corda 4.15), so that code would fail when it runs: " +
                    "${resolver.missing.joinToString("; ")}."
            if (options.refuseMissingReferences) {
                throw JavaxPersistenceConversionError("$problem $REBUILD_ADVICE")
            }
            val message = "$problem The class is loaded anyway, as the node is configured to warn about such references " +
                    "($MISSING_HIBERNATE_REFERENCES_PROPERTY=$MISSING_HIBERNATE_REFERENCES_WARN). $REBUILD_ADVICE"
            if (options.quiet) logger.debug(message) else logger.warn(message)
        }
        logger.debug { "Converted $className from javax.persistence to jakarta.persistence" }
        return converted
    }

    private const val JAVAX_PERSISTENCE    = "javax/persistence/"
    private const val JAKARTA_PERSISTENCE  = "jakarta/persistence/"
    private const val HIBERNATE            = "org/hibernate/"

    private const val HIBERNATE_ANNOTATION_PREFIX   = "L${HIBERNATE}annotations/"
    private const val HIBERNATE_TYPE                = "${HIBERNATE_ANNOTATION_PREFIX}Type;"
    private const val HIBERNATE_TYPE_DEF            = "${HIBERNATE_ANNOTATION_PREFIX}TypeDef;"
    private const val HIBERNATE_TYPE_DEFS           = "${HIBERNATE_ANNOTATION_PREFIX}TypeDefs;"
    private const val HIBERNATE_TABLE               = "${HIBERNATE_ANNOTATION_PREFIX}Table;"
    private const val HIBERNATE_TABLES              = "${HIBERNATE_ANNOTATION_PREFIX}Tables;"
    private const val HIBERNATE_GENERATED           = "${HIBERNATE_ANNOTATION_PREFIX}Generated;"
    private const val HIBERNATE_GENERATION_TIME     = "${HIBERNATE_ANNOTATION_PREFIX}GenerationTime;"
    private const val HIBERNATE_EVENT_TYPE          = "Lorg/hibernate/generator/EventType;"
    private const val HIBERNATE_CASCADE             = "${HIBERNATE_ANNOTATION_PREFIX}Cascade;"
    private const val HIBERNATE_CASCADE_TYPE        = "${HIBERNATE_ANNOTATION_PREFIX}CascadeType;"
    private const val HIBERNATE_PARAM_DEF           = "${HIBERNATE_ANNOTATION_PREFIX}ParamDef;"
    private const val HIBERNATE_CACHE               = "${HIBERNATE_ANNOTATION_PREFIX}Cache;"
    internal const val HIBERNATE_JDBC_TYPE_CODE     = "${HIBERNATE_ANNOTATION_PREFIX}JdbcTypeCode;"
    internal const val JAKARTA_CONVERT              = "Ljakarta/persistence/Convert;"

    private val javaxToJakarta = JavaxPersistenceRenamer.PackageRemapper(JAVAX_PERSISTENCE, JAKARTA_PERSISTENCE)

    /** Hibernate 5 type names Hibernate 7 expresses as a JDBC type code. */
    val substitutedHibernate5Types: Map<String, Int> = mapOf(
        "uuid-char" to Types.VARCHAR,
        "org.hibernate.type.UUIDCharType" to Types.VARCHAR,
        "corda-wrapper-binary" to Types.VARBINARY,
        "corda-blob" to 100001,
        "materialized_blob" to Types.BLOB,
        "org.hibernate.type.MaterializedBlobType" to Types.BLOB,
        "materialized_clob" to Types.CLOB,
        "org.hibernate.type.MaterializedClobType" to Types.CLOB,
        "uuid-binary" to Types.BINARY,
        "org.hibernate.type.UUIDBinaryType" to Types.BINARY,
        // Hibernate's SqlTypes.UUID
        "pg-uuid" to 3000,
        "org.hibernate.type.PostgresUUIDType" to 3000,
        "binary" to Types.VARBINARY,
        "org.hibernate.type.BinaryType" to Types.VARBINARY,
        "text" to Types.LONGVARCHAR,
        "org.hibernate.type.TextType" to Types.LONGVARCHAR
    )

    /** Hibernate 5 type names Hibernate 7 expresses as an attribute converter. */
    val convertedHibernate5Types: Map<String, String> = mapOf(
        "yes_no" to YesNoBooleanConverter::class.java.name,
        "org.hibernate.type.YesNoType" to YesNoBooleanConverter::class.java.name,
        "true_false" to TrueFalseBooleanConverter::class.java.name,
        "org.hibernate.type.TrueFalseType" to TrueFalseBooleanConverter::class.java.name,
        "numeric_boolean" to "org.hibernate.type.NumericBooleanConverter",
        "org.hibernate.type.NumericBooleanType" to "org.hibernate.type.NumericBooleanConverter"
    )

    /** The JDBC type code that goes with each converter, where it is not the converted type's default. */
    internal val converterJdbcTypeCodes: Map<String, Int> = mapOf(
        YesNoBooleanConverter::class.java.name to Types.CHAR,
        TrueFalseBooleanConverter::class.java.name to Types.CHAR,
        SingleCharacterConverter::class.java.name to Types.CHAR
    )

    internal val hibernate5BasicTypes: List<Hibernate5BasicType> = listOf(
        Hibernate5BasicType(String::class.java, arrayOf("string", "org.hibernate.type.StringType"), jdbcTypeCode = Types.VARCHAR),
        Hibernate5BasicType(Long::class.javaObjectType, arrayOf("long", "org.hibernate.type.LongType"), setOf(Long::class.java)),
        Hibernate5BasicType(Int::class.javaObjectType, arrayOf("integer", "int", "org.hibernate.type.IntegerType"), setOf(Int::class.java)),
        Hibernate5BasicType(Short::class.javaObjectType, arrayOf("short", "org.hibernate.type.ShortType"), setOf(Short::class.java)),
        Hibernate5BasicType(Byte::class.javaObjectType, arrayOf("byte", "org.hibernate.type.ByteType"), setOf(Byte::class.java)),
        Hibernate5BasicType(Boolean::class.javaObjectType, arrayOf("boolean", "org.hibernate.type.BooleanType"), setOf(Boolean::class.java)),
        Hibernate5BasicType(Double::class.javaObjectType, arrayOf("double", "org.hibernate.type.DoubleType"), setOf(Double::class.java)),
        Hibernate5BasicType(Float::class.javaObjectType, arrayOf("float", "org.hibernate.type.FloatType"), setOf(Float::class.java)),
        Hibernate5BasicType(
            Char::class.javaObjectType,
            arrayOf("character", "org.hibernate.type.CharacterType"),
            setOf(Char::class.java),
            converter = SingleCharacterConverter::class.java.name
        ),
        Hibernate5BasicType(BigDecimal::class.java, arrayOf("big_decimal", "org.hibernate.type.BigDecimalType")),
        Hibernate5BasicType(BigInteger::class.java, arrayOf("big_integer", "org.hibernate.type.BigIntegerType")),
        Hibernate5BasicType(Date::class.java, arrayOf("timestamp", "org.hibernate.type.TimestampType"), setOf(Timestamp::class.java)),
        Hibernate5BasicType(java.sql.Date::class.java, arrayOf("date", "org.hibernate.type.DateType")),
        Hibernate5BasicType(Time::class.java, arrayOf("time", "org.hibernate.type.TimeType")),
        Hibernate5BasicType(Instant::class.java, arrayOf("instant", "org.hibernate.type.InstantType"))
    )

    /** The Java class of each basic type, by each of its Hibernate 5 names and by the class's own name. */
    val hibernate5BasicTypeClasses: Map<String, Class<*>> = hibernate5BasicTypes.flatMap { type ->
        (type.names.toList() + type.javaType.name).map { it to type.javaType }
    }.toMap()

    internal val hibernate5BasicTypesByName: Map<String, Hibernate5BasicType> = hibernate5BasicTypes.flatMap { type ->
        type.names.map { it to type }
    }.toMap()

    /** Hibernate 5 annotations Hibernate 7 has under another name, with their members renamed. */
    private val substitutedAnnotations: Map<String, AnnotationSubstitute> = mapOf(
        "${HIBERNATE_ANNOTATION_PREFIX}Where;" to
                AnnotationSubstitute("${HIBERNATE_ANNOTATION_PREFIX}SQLRestriction;", mapOf("clause" to "value")),
        "${HIBERNATE_ANNOTATION_PREFIX}WhereJoinTable;" to
                AnnotationSubstitute("${HIBERNATE_ANNOTATION_PREFIX}SQLJoinTableRestriction;", mapOf("clause" to "value")),
        "${HIBERNATE_ANNOTATION_PREFIX}OrderBy;" to
                AnnotationSubstitute("${HIBERNATE_ANNOTATION_PREFIX}SQLOrder;", mapOf("clause" to "value"))
    )

    // Hibernate 5 annotations that only affected the DDL Hibernate generated, which the node does not use:
    // dropped with a warning.
    private val droppedDdlAnnotations: Set<String> = setOf(
        "${HIBERNATE_ANNOTATION_PREFIX}Index;",
        "${HIBERNATE_ANNOTATION_PREFIX}ForeignKey;"
    )

    /** The members of Hibernate 5's `@Table` that only affected the generated DDL. */
    private val tableDdlMembers: Set<String> = setOf("appliesTo", "indexes", "comment", "foreignKey")

    /** Annotations whose Hibernate 5 `value` Hibernate 7 no longer has, the annotation alone meaning `true`. */
    private val impliedTrueAnnotations: Set<String> = setOf(
        "${HIBERNATE_ANNOTATION_PREFIX}DynamicUpdate;",
        "${HIBERNATE_ANNOTATION_PREFIX}DynamicInsert;"
    )

    // `GenerationTime` is gone in Hibernate 7, which carries it in `EventType` instead, so the
    // annotation is rewritten to the events it named.
    private val generationTimeEvents: Map<String, List<String>> = mapOf(
        "INSERT" to listOf("INSERT"),
        "ALWAYS" to listOf("INSERT", "UPDATE"),
        "NEVER" to emptyList()
    )

    /** Hibernate 5 cascade types and the Hibernate 7 ones that replace them. */
    private val substitutedCascadeTypes: Map<String, List<String>> = mapOf(
        "DELETE" to listOf("REMOVE"),
        "EVICT" to listOf("DETACH"),
        "SAVE_UPDATE" to listOf("PERSIST")
    )

    private val substitutedEnumTypes: Map<String, String> = mapOf(
        "${HIBERNATE_ANNOTATION_PREFIX}CacheModeType;" to "Lorg/hibernate/CacheMode;"
    )

    internal class Hibernate5BasicType(
        val javaType: Class<*>,
        val names: Array<String>,
        alsoDefaultFor: Set<Class<*>> = emptySet(),
        val jdbcTypeCode: Int? = null,
        val converter: String? = null
    ) {
        /** The descriptors of the Java types this is Hibernate's default type for. */
        val defaultFor: Set<String> = (setOf(javaType) + alsoDefaultFor).map(Type::getDescriptor).toSet()
    }

    private class AnnotationSubstitute(val descriptor: String, val members: Map<String, String>)

    class Options(
        val refuseMissingReferences: Boolean = refuseMissingReferencesByDefault(),
        val quiet: Boolean = false
    )

    /** Ends every refusal, saying what the CorDapp's author has to do. */
    const val REBUILD_ADVICE = "The CorDapp that contains the class needs to be rebuilt for Corda 4.15 - see the \"Upgrading to Hibernate 7\" documentation."

    fun rename(
        classBytes: ByteArray,
        from: String,
        to: String,
        decorate: (ClassVisitor) -> ClassVisitor = { it },
        decorateOutput: (ClassVisitor) -> ClassVisitor = { it }
    ): ByteArray = JavaxPersistenceRenamer.rename(classBytes, from, to, decorate, decorateOutput)

    internal fun simpleName(descriptor: String): String =
        "@${descriptor.substringAfterLast('/').removeSuffix(";")}"

    /**
     * Resolves the Hibernate classes and members a converted class references against the node's Hibernate,
     * recording those it does not have.
     */
    internal class HibernateResolver(
        private val classLoader: ClassLoader,
        private val bundledClass: (String) -> Boolean
    ) {
        /** Everything the converted class uses that Hibernate cannot provide and the app does not bring. */
        val missing = LinkedHashSet<String>()

        // Resolutions are cached, as the same classes, members and annotations are referenced many times over.
        private val classes = HashMap<String, Class<*>?>()
        private val annotations = HashMap<String, AnnotationResolution>()
        private val members = HashMap<String, Boolean>()

        sealed class AnnotationResolution {
            object Unknown : AnnotationResolution()
            object Missing : AnnotationResolution()
            class Present(val annotationClass: Class<*>) : AnnotationResolution()
        }

        fun checkType(type: Type) {
            when (type.sort) {
                Type.ARRAY -> checkType(type.elementType)
                Type.OBJECT -> checkClass(type.internalName)
                Type.METHOD -> { type.argumentTypes.forEach(::checkType); checkType(type.returnType) }
            }
        }

        fun checkField(owner: String, name: String, descriptor: String) {
            val clazz = classOf(owner) ?: return

            // A member that cannot be looked up is not reported.
            val gone = members.getOrPut("$owner.$name:$descriptor") {
                try {
                    hierarchy(clazz).flatMap { it.declaredFields.asSequence() }
                        .none { it.name == name && Type.getDescriptor(it.type) == descriptor }
                } catch (e: Throwable) {
                    false
                }
            }
            if (gone) missing += "field ${clazz.name}.$name of type ${Type.getType(descriptor).className}"
        }

        fun checkMethod(owner: String, name: String, descriptor: String) {
            // See `checkField`.
            val clazz = classOf(owner) ?: return

            val gone = members.getOrPut("$owner.$name$descriptor") {
                try {
                    if (name == "<init>") {
                        clazz.declaredConstructors.none { Type.getConstructorDescriptor(it) == descriptor }
                    } else {
                        hierarchy(clazz).flatMap { it.declaredMethods.asSequence() }
                            .none { it.name == name && Type.getMethodDescriptor(it) == descriptor }
                    }
                } catch (e: Throwable) {
                    false
                }
            }
            if (gone) {
                val arguments = Type.getArgumentTypes(descriptor).joinToString(transform = Type::getClassName)
                missing += "method ${clazz.name}.$name($arguments)"
            }
        }

        fun resolveAnnotation(descriptor: String): AnnotationResolution {
            val internalName = descriptor.substring(1, descriptor.length - 1)
            return annotations.getOrPut(internalName) {
                try {
                    AnnotationResolution.Present(Class.forName(internalName.replace('/', '.'), false, classLoader))
                } catch (e: ClassNotFoundException) {
                    AnnotationResolution.Missing
                } catch (e: LinkageError) {
                    AnnotationResolution.Unknown
                }
            }
        }

        private fun checkClass(internalName: String) {
            if (!internalName.startsWith(HIBERNATE)) return
            classOf(internalName)
        }

        private fun classOf(internalName: String): Class<*>? {
            if (!internalName.startsWith(HIBERNATE)) return null
            return classes.getOrPut(internalName) {
                try {
                    Class.forName(internalName.replace('/', '.'), false, classLoader)
                } catch (e: ClassNotFoundException) {
                    if (!bundledClass(internalName)) {
                        missing += "class ${internalName.replace('/', '.')}"
                    }
                    null
                } catch (e: LinkageError) {
                    // The class is there but does not link, so it is not reported as missing.
                    null
                }
            }
        }

        private fun hierarchy(clazz: Class<*>): Sequence<Class<*>> = sequence {
            var current: Class<*>? = clazz
            while (current != null) {
                yield(current)
                current.interfaces.forEach { yieldAll(hierarchy(it)) }
                current = current.superclass
            }
        }
    }

    /** Checks every Hibernate class and member the converted class refers to against the node's Hibernate. */
    internal class HibernateReferenceChecker(private val resolver: HibernateResolver, next: ClassVisitor) : ClassVisitor(Opcodes.ASM9, next) {
        override fun visit(version: Int, access: Int, name: String, signature: String?, superName: String?, interfaces: Array<out String>?) {
            superName?.let { resolver.checkType(Type.getObjectType(it)) }
            interfaces?.forEach { resolver.checkType(Type.getObjectType(it)) }
            super.visit(version, access, name, signature, superName, interfaces)
        }

        override fun visitField(access: Int, name: String, descriptor: String, signature: String?, value: Any?): FieldVisitor? {
            resolver.checkType(Type.getType(descriptor))
            return super.visitField(access, name, descriptor, signature, value)
        }

        override fun visitMethod(access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<out String>?): MethodVisitor? {
            resolver.checkType(Type.getMethodType(descriptor))
            exceptions?.forEach { resolver.checkType(Type.getObjectType(it)) }
            val visitor = super.visitMethod(access, name, descriptor, signature, exceptions) ?: return null
            return object : MethodVisitor(Opcodes.ASM9, visitor) {
                override fun visitTypeInsn(opcode: Int, type: String) {
                    resolver.checkType(Type.getObjectType(type))
                    super.visitTypeInsn(opcode, type)
                }

                override fun visitFieldInsn(opcode: Int, owner: String, name: String, descriptor: String) {
                    resolver.checkField(owner, name, descriptor)
                    super.visitFieldInsn(opcode, owner, name, descriptor)
                }

                override fun visitMethodInsn(opcode: Int, owner: String, name: String, descriptor: String, isInterface: Boolean) {
                    resolver.checkMethod(owner, name, descriptor)
                    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                }
            }
        }
    }

    /**
     * Renames the members of an annotation substituted under a new name, such as `clause` to `value`.
     */
    private class RenamingAnnotationVisitor(private val members: Map<String, String>, next: AnnotationVisitor) : AnnotationVisitor(Opcodes.ASM9, next) {
        override fun visit(name: String?, value: Any?) { super.visit(members[name] ?: name, value) }
        override fun visitEnum(name: String?, descriptor: String, value: String) { super.visitEnum(members[name] ?: name, descriptor, value) }
        override fun visitAnnotation(name: String?, descriptor: String): AnnotationVisitor? = super.visitAnnotation(members[name] ?: name, descriptor)
        override fun visitArray(name: String?): AnnotationVisitor? = super.visitArray(members[name] ?: name)
    }

    /** Replaces the Hibernate 5 enum types Hibernate 7 has under another name. */
    private open class EnumSubstitutingVisitor(next: AnnotationVisitor) : AnnotationVisitor(Opcodes.ASM9, next) {
        override fun visitEnum(name: String?, descriptor: String, value: String) {
            super.visitEnum(name, substitutedEnumTypes[descriptor] ?: descriptor, value)
        }
    }

    /** Replaces the Hibernate 5 cascade types in a `@Cascade`, writing each resulting type once. */
    private class CascadeTypesVisitor(array: AnnotationVisitor) : AnnotationVisitor(Opcodes.ASM9, array) {
        private val emitted = LinkedHashSet<String>()

        override fun visitEnum(name: String?, descriptor: String, value: String) {
            val values = if (descriptor == HIBERNATE_CASCADE_TYPE) {
                substitutedCascadeTypes[value] ?: listOf(value)
            } else {
                listOf(value)
            }
            values.forEach {
                if (emitted.add(it)) super.visitEnum(name, descriptor, it)
            }
        }
    }

    /**
     * Rewrites the Hibernate 5 annotations on a class and its members for Hibernate 7, and refuses those it
     * cannot express there.
     */
    internal class HibernateAnnotationRewriter(
        internal val className: String,
        private val resolver: HibernateResolver?,
        private val quiet: Boolean,
        next: ClassVisitor
    ) : ClassVisitor(Opcodes.ASM9, next) {

        override fun visitAnnotation(descriptor: String, visible: Boolean): AnnotationVisitor? =
            annotation(descriptor, visible, "the class", null) { d, v -> super.visitAnnotation(d, v) }

        override fun visitField(access: Int, name: String, descriptor: String, signature: String?, value: Any?): FieldVisitor? {
            val visitor = super.visitField(access, name, descriptor, signature, value) ?: return null
            return object : FieldVisitor(Opcodes.ASM9, visitor) {
                override fun visitAnnotation(annotationDescriptor: String, visible: Boolean): AnnotationVisitor? =
                    annotation(annotationDescriptor, visible, "field $name", descriptor, FieldAnnotationEmitter(visitor))
            }
        }

        override fun visitMethod(access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<out String>?): MethodVisitor? {
            val visitor = super.visitMethod(access, name, descriptor, signature, exceptions) ?: return null
            // Only a getter stands for a property with a type.
            val propertyType = Type.getReturnType(descriptor).descriptor.takeIf { Type.getArgumentTypes(descriptor).isEmpty() }
            return object : MethodVisitor(Opcodes.ASM9, visitor) {
                override fun visitAnnotation(annotationDescriptor: String, visible: Boolean): AnnotationVisitor? =
                    annotation(annotationDescriptor, visible, "method $name", propertyType) { d, v -> super.visitAnnotation(d, v) }
            }
        }

        private fun warn(message: String) {
            if (quiet) logger.debug(message) else logger.warn(message)
        }

        fun annotation(
            descriptor: String,
            visible: Boolean,
            site: String,
            memberDescriptor: String?,
            emit: (String, Boolean) -> AnnotationVisitor?
        ): AnnotationVisitor? = when (descriptor) {
            HIBERNATE_TYPE -> TypeSubstitutionVisitor(site, this, emit, memberDescriptor)
            HIBERNATE_TYPE_DEF, HIBERNATE_TYPE_DEFS -> throw JavaxPersistenceConversionError(
                "The class $className uses the Hibernate 5 annotation @TypeDef, which no longer exists in Hibernate 7. $REBUILD_ADVICE"
            )
            HIBERNATE_TABLE, HIBERNATE_TABLES -> tables(descriptor, site)
            HIBERNATE_GENERATED -> generated(visible, site, emit)
            in droppedDdlAnnotations -> dropDdlAnnotation(descriptor, site)
            in substitutedAnnotations -> renamed(descriptor, visible, site, emit)
            in impliedTrueAnnotations -> ImpliedTrueAnnotationVisitor(this, emit, descriptor, visible, site)
            else -> kept(descriptor, visible, site, emit)
        }

        /** Drops an annotation that only affected the DDL Hibernate generates, which the node does not use. */
        private fun dropDdlAnnotation(descriptor: String, site: String): AnnotationVisitor? {
            warn("The class $className uses the Hibernate 5 annotation ${simpleName(descriptor)} on $site, which no longer exists in Hibernate 7; " +
                    "it is dropped, as it only affected the DDL Hibernate generates, which the node does not use")
            return null
        }

        private fun renamed(
            descriptor: String,
            visible: Boolean,
            site: String,
            emit: (String, Boolean) -> AnnotationVisitor?
        ): AnnotationVisitor? {
            val substitute = substitutedAnnotations.getValue(descriptor)
            val next = emit(substitute.descriptor, visible) ?: return null
            logger.debug { "Replaced ${simpleName(descriptor)} on $className.$site by ${simpleName(substitute.descriptor)}" }
            return RenamingAnnotationVisitor(substitute.members, next)
        }

        private fun kept(
            descriptor: String,
            visible: Boolean,
            site: String,
            emit: (String, Boolean) -> AnnotationVisitor?
        ): AnnotationVisitor? {
            val next = emit(descriptor, visible) ?: return null
            if (!descriptor.startsWith(HIBERNATE_ANNOTATION_PREFIX)) {
                return NestedAnnotationScanner(site, next)
            }
            return MemberSubstitutingVisitor(descriptor, site, checked(descriptor, site, next))
        }

        private fun tables(descriptor: String, site: String): AnnotationVisitor {
            if (descriptor == HIBERNATE_TABLE) {
                return TableVisitor(site)
            }
            // `@Tables` holds an array of `@Table`.
            return object : AnnotationVisitor(Opcodes.ASM9) {
                override fun visitArray(name: String?): AnnotationVisitor = TableArrayVisitor(this@HibernateAnnotationRewriter, site)
            }
        }

        /** Drops a Hibernate 5 `@Table`, refusing it if it sets members beyond those that only affected the DDL. */
        inner class TableVisitor(private val site: String) : AnnotationVisitor(Opcodes.ASM9) {
            private val members = LinkedHashSet<String>()

            override fun visit(name: String?, value: Any?) {
                name?.let(members::add)
            }

            override fun visitEnum(name: String?, descriptor: String, value: String) {
                name?.let(members::add)
            }

            override fun visitAnnotation(name: String?, descriptor: String): AnnotationVisitor? {
                name?.let(members::add)
                return null
            }

            override fun visitArray(name: String?): AnnotationVisitor? {
                name?.let(members::add)
                return null
            }

            override fun visitEnd() {
                val behavioural = members - tableDdlMembers
                if (behavioural.isNotEmpty()) {
                    throw JavaxPersistenceConversionError(
                        "The class $className uses the Hibernate 5 annotation @Table on $site with ${behavioural.joinToString { "`$it`" }}, " +
                                "which changed how Hibernate read and wrote the table, not just the DDL it generated; Hibernate 7 has no @Table, " +
                                "and expresses those through @SecondaryRow and the `table` member of @SQLInsert, @SQLUpdate and @SQLDelete, " +
                                "which the node does not substitute. $REBUILD_ADVICE"
                    )
                }
                warn("The class $className uses the Hibernate 5 annotation @Table on $site, which no longer exists in Hibernate 7; " +
                        "it is dropped, as its members (${members.joinToString { "`$it`" }}) only affected the DDL Hibernate generates, which the node does not use")
            }
        }

        /** Keeps the annotation where its Hibernate 5 `value` was `true`, and drops it where it was `false`. */
        private fun impliedTrue(
            descriptor: String,
            visible: Boolean,
            site: String,
            emit: (String, Boolean) -> AnnotationVisitor?
        ): AnnotationVisitor = object : AnnotationVisitor(Opcodes.ASM9) {
            private var value = true

            override fun visit(name: String?, value: Any?) {
                if (name == "value" && value is Boolean) this.value = value
            }

            override fun visitEnd() {
                if (value) {
                    emit(descriptor, visible)?.visitEnd()
                } else {
                    logger.debug { "Dropped ${simpleName(descriptor)}(false) on $className.$site" }
                }
            }
        }

        private fun generated(
            visible: Boolean,
            site: String,
            emit: (String, Boolean) -> AnnotationVisitor?
        ): AnnotationVisitor = object : AnnotationVisitor(Opcodes.ASM9) {
            private var time: String? = null

            override fun visitEnum(name: String?, descriptor: String, value: String) {
                if (name == "value" && descriptor == HIBERNATE_GENERATION_TIME) {
                    time = value
                }
            }

            override fun visitEnd() {
                val events = generationTimeEvents[time] ?: throw JavaxPersistenceConversionError(
                    "The class $className uses the Hibernate 5 annotation @Generated on $site with " +
                            "${time?.let { "GenerationTime.$it" } ?: "no generation time"}, " +
                            "which the node cannot express as Hibernate 7's @Generated(event = ...). $REBUILD_ADVICE"
                )
                if (events.isEmpty()) {
                    logger.debug { "Dropped @Generated(GenerationTime.NEVER) on $className.$site: it meant not generated" }
                    return
                }
                val next = emit(HIBERNATE_GENERATED, visible) ?: return
                next.visitArray("event")?.apply {
                    events.forEach { visitEnum(null, HIBERNATE_EVENT_TYPE, it) }
                    visitEnd()
                }
                next.visitEnd()
                logger.debug { "Replaced @Generated(GenerationTime.$time) on $className.$site by @Generated(event = $events)" }
            }
        }

        /**
         * Checks a kept Hibernate annotation against Hibernate 7's, where the node's Hibernate is known, and
         * refuses one Hibernate 7 no longer has.
         */
        private fun checked(descriptor: String, site: String, next: AnnotationVisitor): AnnotationVisitor {
            val resolution = resolver?.resolveAnnotation(descriptor) ?: return NestedAnnotationScanner(site, next)
            return when (resolution) {
                is HibernateResolver.AnnotationResolution.Missing -> throw JavaxPersistenceConversionError(
                    "The class $className uses the Hibernate 5 annotation ${simpleName(descriptor)} on $site, " +
                            "which no longer exists in Hibernate 7 (Corda 4.15). $REBUILD_ADVICE"
                )
                is HibernateResolver.AnnotationResolution.Unknown -> NestedAnnotationScanner(site, next)
                is HibernateResolver.AnnotationResolution.Present ->
                    MemberCheckingVisitor(resolution.annotationClass, MemberChecks(descriptor, site), next)
            }
        }

        /** Rewrites the members of kept Hibernate annotations whose values changed form in Hibernate 7. */
        private inner class MemberSubstitutingVisitor(
            private val descriptor: String,
            private val site: String,
            next: AnnotationVisitor
        ) : EnumSubstitutingVisitor(next) {
            override fun visit(name: String?, value: Any?) {
                if (descriptor == HIBERNATE_PARAM_DEF && name == "type" && value is String) {
                    super.visit(name, Type.getType(paramDefTypeClass(value)))
                } else if (descriptor == HIBERNATE_CACHE && name == "include" && value is String) {
                    cacheInclude(value)
                } else {
                    super.visit(name, value)
                }
            }

            override fun visitArray(name: String?): AnnotationVisitor? {
                val array = super.visitArray(name) ?: return null
                return if (descriptor == HIBERNATE_CASCADE && name == "value") {
                    CascadeTypesVisitor(array)
                } else {
                    EnumSubstitutingVisitor(array)
                }
            }

            private fun paramDefTypeClass(name: String): Class<*> {
                return hibernate5BasicTypeClasses[name] ?: throw JavaxPersistenceConversionError(
                    "The class $className sets member `type` of the Hibernate annotation @ParamDef on $site to \"$name\", " +
                            "a Hibernate 5 type name for which Hibernate 7's @ParamDef needs a Java class the node does not know " +
                            "(it knows the basic types ${hibernate5BasicTypes.map { it.names.first() }}). $REBUILD_ADVICE"
                )
            }

            private fun cacheInclude(value: String) {
                if (value == "all") {
                    logger.debug { "Dropped @Cache(include = \"all\") on $className.$site: it is Hibernate 7's default (includeLazy = true)" }
                } else {
                    if (value != "non-lazy") {
                        throw JavaxPersistenceConversionError(
                            "The class $className sets member `include` of the Hibernate annotation @Cache on $site to \"$value\", " +
                                    "which Hibernate 5 did not define either (it accepted \"all\" and \"non-lazy\"). $REBUILD_ADVICE"
                        )
                    }
                    super.visit("includeLazy", false)
                }
            }
        }

        /** Passes an annotation on, rewriting any Hibernate annotations nested in it. */
        inner class NestedAnnotationScanner(private val site: String, next: AnnotationVisitor) : AnnotationVisitor(Opcodes.ASM9, next) {
            override fun visitAnnotation(name: String?, descriptor: String): AnnotationVisitor? =
                annotation(descriptor, true, site, null, NestedAnnotationEmitter(this, name))

            override fun visitArray(name: String?): AnnotationVisitor? {
                val array = av.visitArray(name) ?: return null
                return NestedAnnotationScanner(site, array)
            }
        }

        /**
         * Refuses a Hibernate annotation whose members do not fit Hibernate 7's: a member it does not have, a value
         * of another kind, or a required member left unset.
         */
        internal inner class MemberCheckingVisitor(
            private val annotationClass: Class<*>,
            private val checks: MemberChecks,
            next: AnnotationVisitor
        ) : AnnotationVisitor(Opcodes.ASM9, next) {
            private val provided = HashSet<String>()

            private fun member(name: String?): Method {
                val member = annotationClass.declaredMethods.firstOrNull { it.name == name && it.parameterCount == 0 }
                    ?: throw JavaxPersistenceConversionError(
                        "The class $className sets member `$name` of the Hibernate annotation ${checks.annotation} on ${checks.site}, " +
                                "which Hibernate 7's ${checks.annotation} does not have. $REBUILD_ADVICE"
                    )
                provided += member.name
                return member
            }

            override fun visit(name: String?, value: Any?) {
                val member = member(name)
                if (value != null) {
                    checks.checkKind(member, member.returnType, value)
                }
                super.visit(name, value)
            }

            override fun visitEnum(name: String?, enumDescriptor: String, value: String) {
                val member = member(name)
                checks.checkEnum(member, member.returnType, enumDescriptor, value)
                super.visitEnum(name, enumDescriptor, value)
            }

            override fun visitAnnotation(name: String?, nestedDescriptor: String): AnnotationVisitor? {
                val member = member(name)
                checks.checkNested(member, member.returnType, nestedDescriptor)
                return annotation(nestedDescriptor, true, checks.site, null, MemberAnnotationEmitter(this, name))
            }

            override fun visitArray(name: String?): AnnotationVisitor? {
                val member = member(name)
                if (!member.returnType.isArray) {
                    throw JavaxPersistenceConversionError(
                        "The class $className sets member `${member.name}` of the Hibernate annotation ${checks.annotation} on ${checks.site} " +
                                "to an array, which Hibernate 7 declares as ${member.returnType.simpleName}. $REBUILD_ADVICE"
                    )
                }
                val array = av.visitArray(name) ?: return null
                return ElementCheckingVisitor(checks, member, member.returnType.componentType, array)
            }

            override fun visitEnd() {
                val required = annotationClass.declaredMethods.filter { it.defaultValue == null && it.name !in provided }
                if (required.isNotEmpty()) {
                    throw JavaxPersistenceConversionError(
                        "The class $className uses the Hibernate annotation ${checks.annotation} on ${checks.site} " +
                                "without ${required.joinToString(transform = BacktickedMethodName)}, which Hibernate 7's ${checks.annotation} " +
                                "requires and Hibernate 5's did not. $REBUILD_ADVICE"
                    )
                }
                super.visitEnd()
            }
        }

        /** Checks the elements of an array member against the member's component type. */
        internal inner class ElementCheckingVisitor(
            private val checks: MemberChecks,
            private val member: Method,
            private val component: Class<*>,
            array: AnnotationVisitor
        ) : AnnotationVisitor(Opcodes.ASM9, array) {
            override fun visit(name: String?, value: Any?) {
                if (value != null) {
                    checks.checkKind(member, component, value)
                }
                super.visit(name, value)
            }

            override fun visitEnum(name: String?, enumDescriptor: String, value: String) {
                checks.checkEnum(member, component, enumDescriptor, value)
                super.visitEnum(name, enumDescriptor, value)
            }

            override fun visitAnnotation(name: String?, nestedDescriptor: String): AnnotationVisitor? {
                checks.checkNested(member, component, nestedDescriptor)
                return annotation(nestedDescriptor, true, checks.site, null, ElementAnnotationEmitter(this, name))
            }
        }

        internal inner class MemberChecks(descriptor: String, val site: String) {
            val annotation = simpleName(descriptor)

            fun checkKind(member: Method, expected: Class<*>, value: Any) {
                if (!kindMatches(expected, value)) {
                    throw JavaxPersistenceConversionError(
                        "The class $className sets member `${member.name}` of the Hibernate annotation $annotation on $site " +
                                "to a ${kindName(value)}, which Hibernate 7 declares as ${expected.simpleName}. $REBUILD_ADVICE"
                    )
                }
            }

            fun checkEnum(member: Method, expected: Class<*>, enumDescriptor: String, value: String) {
                val written = javaxToJakarta.mapDesc(enumDescriptor)
                val accepted = Type.getDescriptor(expected) == written &&
                        expected.enumConstants?.any { (it as Enum<*>).name == value } == true
                if (!accepted) {
                    throw JavaxPersistenceConversionError(
                        "The class $className sets member `${member.name}` of the Hibernate annotation $annotation on $site " +
                                "to ${Type.getType(enumDescriptor).className.substringAfterLast('.')}.$value, " +
                                "which Hibernate 7's $annotation does not accept. $REBUILD_ADVICE"
                    )
                }
            }

            fun checkNested(member: Method, expected: Class<*>, nestedDescriptor: String) {
                val written = substitutedAnnotations[nestedDescriptor]?.descriptor ?: javaxToJakarta.mapDesc(nestedDescriptor)
                if (Type.getDescriptor(expected) != written) {
                    throw JavaxPersistenceConversionError(
                        "The class $className sets member `${member.name}` of the Hibernate annotation $annotation on $site " +
                                "to a ${simpleName(nestedDescriptor)} annotation, which Hibernate 7 declares as ${expected.simpleName}. $REBUILD_ADVICE"
                    )
                }
            }

            private fun kindMatches(expected: Class<*>, value: Any): Boolean = when (value) {
                is String -> expected == String::class.java
                is Type -> expected == Class::class.java
                is Boolean -> expected == Boolean::class.java
                is Byte -> expected == Byte::class.java
                is Char -> expected == Char::class.java
                is Short -> expected == Short::class.java
                is Int -> expected == Int::class.java
                is Long -> expected == Long::class.java
                is Float -> expected == Float::class.java
                is Double -> expected == Double::class.java
                else -> value.javaClass.isArray && expected == value.javaClass
            }

            private fun kindName(value: Any): String = when (value) {
                is String -> "String"
                is Type -> "Class"
                is Boolean, is Byte, is Char, is Short, is Int, is Long, is Float, is Double ->
                    value.javaClass.simpleName.lowercase(Locale.ROOT)
                else -> value.javaClass.simpleName
            }
        }

        /**
         * Replaces Hibernate 5's `@Type` by what Hibernate 7 expresses the same mapping with: a `@JdbcTypeCode`,
         * a `@Convert`, or nothing where the named basic type is the member's default anyway.
         */
        private fun typeSubstitution(
            site: String,
            memberDescriptor: String?,
            emit: (String, Boolean) -> AnnotationVisitor?
        ): AnnotationVisitor = object : AnnotationVisitor(Opcodes.ASM9) {
            private var type: String? = null

            override fun visit(name: String?, value: Any?) {
                if (name == "type" && value is String) type = value
            }

            override fun visitEnd() {
                val type = this.type
                val jdbcTypeCode = type?.let { substitutedHibernate5Types[it] }
                val converter = type?.let { convertedHibernate5Types[it] }
                val basicType = type?.let { hibernate5BasicTypesByName[it] }
                when {
                    jdbcTypeCode != null -> emitJdbcTypeCode(jdbcTypeCode)
                    converter != null -> emitConvert(converter)
                    basicType != null && (memberDescriptor == null || memberDescriptor in basicType.defaultFor) -> {
                        basicType.converter?.let { emitConvert(it) }
                        basicType.jdbcTypeCode?.let { emitJdbcTypeCode(it) }
                    }
                    else -> throw JavaxPersistenceConversionError(
                        "The class $className uses the Hibernate 5 annotation @Type on $site with " +
                                "${type?.let { "type \"$it\"" } ?: "no type"}, which the node cannot substitute for Hibernate 7. $REBUILD_ADVICE"
                    )
                }
            }

            private fun emitJdbcTypeCode(code: Int) {
                emit(HIBERNATE_JDBC_TYPE_CODE, true)?.apply {
                    visit("value", code)
                    visitEnd()
                }
            }

            private fun emitConvert(converter: String) {
                emit(JAKARTA_CONVERT, true)?.apply {
                    visit("converter", Type.getObjectType(converter.replace('.', '/')))
                    visitEnd()
                }
                converterJdbcTypeCodes[converter]?.let { emitJdbcTypeCode(it) }
            }
        }
    }

    internal val logger = loggerFor<JavaxPersistenceTransformer>()
}
