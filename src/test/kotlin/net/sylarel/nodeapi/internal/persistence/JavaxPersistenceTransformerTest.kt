package net.sylarel.nodeapi.internal.persistence

import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.Options
import org.hibernate.boot.registry.BootstrapServiceRegistryBuilder
import org.hibernate.cfg.Configuration
import org.junit.jupiter.api.Test
import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes.ACC_PUBLIC
import org.objectweb.asm.Opcodes.ALOAD
import org.objectweb.asm.Opcodes.ARETURN
import org.objectweb.asm.Opcodes.GETSTATIC
import org.objectweb.asm.Opcodes.INVOKEINTERFACE
import org.objectweb.asm.Opcodes.INVOKESPECIAL
import org.objectweb.asm.Opcodes.POP
import org.objectweb.asm.Opcodes.RETURN
import org.objectweb.asm.Opcodes.V17
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AnnotationNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodInsnNode
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

private const val ENTITY = "Ljavax/persistence/Entity;"
private const val TYPE = "Lorg/hibernate/annotations/Type;"

/** The descriptor of the Hibernate annotation [name]. */
private fun hibernate(name: String) = "Lorg/hibernate/annotations/$name;"

/**
 * Builds Hibernate 5 classes with ASM, as Hibernate 5 itself is not on the class path, converts them as the node does,
 * and reads the result back.
 */
class JavaxPersistenceTransformerTest {
    private val hibernate7: ClassLoader = javaClass.classLoader

    /** A public class test.Sample with a public no-argument constructor and what [body] adds. */
    private fun sample(body: ClassVisitor.() -> Unit): ByteArray = ClassWriter(ClassWriter.COMPUTE_MAXS).apply {
        visit(V17, ACC_PUBLIC, "test/Sample", null, "java/lang/Object", null)
        method("<init>", "()V") {
            visitVarInsn(ALOAD, 0)
            visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false)
            visitInsn(RETURN)
        }
        body()
        visitEnd()
    }.toByteArray()

    private fun ClassVisitor.method(name: String, descriptor: String, code: MethodVisitor.() -> Unit) {
        visitMethod(ACC_PUBLIC, name, descriptor, null, null).apply { visitCode(); code(); visitMaxs(0, 0); visitEnd() }
    }

    private fun ClassVisitor.annotate(descriptor: String, members: AnnotationVisitor.() -> Unit = {}) {
        visitAnnotation(descriptor, true).apply { members(); visitEnd() }
    }

    /** A public field with the one annotation [annotation]. */
    private fun ClassVisitor.field(name: String, descriptor: String, annotation: String, members: AnnotationVisitor.() -> Unit = {}) {
        visitField(ACC_PUBLIC, name, descriptor, null, null).apply {
            visitAnnotation(annotation, true).apply { members(); visitEnd() }
            visitEnd()
        }
    }

    private fun AnnotationVisitor.array(name: String, elements: AnnotationVisitor.() -> Unit) {
        visitArray(name).apply { elements(); visitEnd() }
    }

    private fun convert(classBytes: ByteArray, loader: ClassLoader? = hibernate7, options: Options = Options(), bundledClass: (String) -> Boolean = { false }) =
        JavaxPersistenceTransformer.transform(classBytes, "test.Sample", loader, options, bundledClass)

    private fun assertRefused(expected: String, classBytes: ByteArray) {
        val error = assertFailsWith<JavaxPersistenceConversionError> { convert(classBytes) }
        assertTrue(expected in error.message!!, error.message)
    }

    private fun node(classBytes: ByteArray) = ClassNode().also { ClassReader(classBytes).accept(it, 0) }

    /** The annotations of the class, or of its field [field], as text such as `@Cascade(value=[CascadeType.PERSIST])`. */
    private fun annotations(classBytes: ByteArray, field: String? = null): List<String> = node(classBytes).run {
        if (field == null) visibleAnnotations else fields.single { it.name == field }.visibleAnnotations
    }.orEmpty().map(::text)

    private fun text(value: Any?): String = when (value) {
        is AnnotationNode -> "@${Type.getType(value.desc).className.substringAfterLast('.')}" +
                value.values.orEmpty().chunked(2).joinToString(prefix = "(", postfix = ")") { (name, v) -> "$name=${text(v)}" }
        is List<*> -> value.joinToString(prefix = "[", postfix = "]", transform = ::text)
        is Array<*> -> "${Type.getType(value[0] as String).className.substringAfterLast('.')}.${value[1]}"
        else -> value.toString()
    }

    /** The class annotations of test.Sample converted with the one class annotation [descriptor]. */
    private fun convertAnnotation(descriptor: String, loader: ClassLoader? = hibernate7, members: AnnotationVisitor.() -> Unit = {}) =
        annotations(convert(sample { annotate(descriptor, members) }, loader))

    @Test
    fun `tells a class built for javax persistence only`() {
        assertTrue(JavaxPersistenceTransformer.isBuiltForJavaxPersistenceOnly(sample { annotate(ENTITY) }))
        assertFalse(JavaxPersistenceTransformer.isBuiltForJavaxPersistenceOnly(sample { annotate(ENTITY); annotate("Ljakarta/persistence/Table;") }))
        assertFalse(JavaxPersistenceTransformer.isBuiltForJavaxPersistenceOnly(sample { }))
    }

    @Test
    fun `renames javax persistence in annotations, field and method types and code`() {
        val converted = node(convert(sample {
            annotate(ENTITY)
            field("manager", "Ljavax/persistence/EntityManager;", "Ljavax/persistence/Transient;")
            method("clear", "(Ljavax/persistence/EntityManager;)V") {
                visitVarInsn(ALOAD, 1)
                visitMethodInsn(INVOKEINTERFACE, "javax/persistence/EntityManager", "clear", "()V", true)
                visitInsn(RETURN)
            }
        }))
        assertEquals("Ljakarta/persistence/Entity;", converted.visibleAnnotations.single().desc)
        assertEquals("Ljakarta/persistence/EntityManager;", converted.fields.single().desc)
        assertEquals("Ljakarta/persistence/Transient;", converted.fields.single().visibleAnnotations.single().desc)
        val clear = converted.methods.single { it.name == "clear" }
        assertEquals("(Ljakarta/persistence/EntityManager;)V", clear.desc)
        assertEquals("jakarta/persistence/EntityManager", clear.instructions.filterIsInstance<MethodInsnNode>().single().owner)
    }

    @Test
    fun `replaces Hibernate 5 @Type by a JDBC type code, a converter or nothing`() {
        val converted = convert(sample {
            field("id", "Ljava/lang/String;", TYPE) { visit("type", "uuid-char") }
            field("flag", "Z", TYPE) { visit("type", "yes_no") }
            field("name", "Ljava/lang/String;", TYPE) { visit("type", "string") }
            field("count", "J", TYPE) { visit("type", "long") }
        })
        assertEquals(listOf("@JdbcTypeCode(value=12)"), annotations(converted, "id"))
        assertEquals(listOf("@Convert(converter=${Type.getDescriptor(YesNoBooleanConverter::class.java)})", "@JdbcTypeCode(value=1)"), annotations(converted, "flag"))
        assertEquals(listOf("@JdbcTypeCode(value=12)"), annotations(converted, "name"))
        assertEquals(emptyList(), annotations(converted, "count"))
        assertRefused("whose type is long", sample { field("count", "J", TYPE) { visit("type", "string") } })
        assertRefused("@Type(type = \"bogus\")", sample { field("name", "Ljava/lang/String;", TYPE) { visit("type", "bogus") } })
        assertRefused("without a type name", sample { field("name", "Ljava/lang/String;", TYPE) })
    }

    @Test
    fun `converted entity stores and reads back what Hibernate 5 stored`() {
        val converted = convert(sample {
            annotate(ENTITY)
            field("id", "J", "Ljavax/persistence/Id;")
            field("agreed", "Z", TYPE) { visit("type", "yes_no") }
            field("declined", "Ljava/lang/Boolean;", TYPE) { visit("type", "yes_no") }
            field("truth", "Z", TYPE) { visit("type", "true_false") }
            field("initial", "Ljava/lang/Character;", TYPE) { visit("type", "character") }
        })
        val loader = object : ClassLoader(hibernate7) {
            val sample: Class<*> = defineClass("test.Sample", converted, 0, converted.size)
        }
        val entity = loader.sample
        val values = mapOf("id" to 1L, "agreed" to true, "declined" to false, "truth" to true, "initial" to 'x')
        Configuration(BootstrapServiceRegistryBuilder().applyClassLoader(loader).build()).addAnnotatedClass(entity)
            .setProperty("hibernate.connection.url", "jdbc:h2:mem:converters")
            .setProperty("hibernate.hbm2ddl.auto", "create-drop")
            .buildSessionFactory().use { factory ->
                factory.inTransaction { session ->
                    session.persist(entity.getConstructor().newInstance().apply { values.forEach { (name, value) -> entity.getField(name).set(this, value) } })
                }
                val stored = factory.fromSession { session ->
                    session.doReturningWork { connection ->
                        connection.createStatement().executeQuery("select agreed, declined, truth, initial from Sample").run {
                            next()
                            (1..4).map { getString(it).trim() }
                        }
                    }
                }
                assertEquals(listOf("Y", "N", "T", "x"), stored)
                val read = factory.fromSession { it.find(entity, 1L) }
                assertEquals(values, values.keys.associateWith { entity.getField(it).get(read) })
            }
    }

    @Test
    fun `refuses @TypeDef and @TypeDefs`() {
        assertRefused("@TypeDef", sample { annotate(hibernate("TypeDef")) { visit("name", "money") } })
        assertRefused("@TypeDef", sample { annotate(hibernate("TypeDefs")) })
    }

    @Test
    fun `drops Hibernate's @Table and @Tables that set only DDL members, and refuses a @Table with fetch`() {
        val converted = convert(sample {
            annotate(ENTITY)
            annotate(hibernate("Table")) { visit("appliesTo", "Sample"); visit("comment", "samples") }
            annotate(hibernate("Tables")) { array("value") { visitAnnotation(null, hibernate("Table")).apply { visit("appliesTo", "Sample"); visitEnd() } } }
        })
        assertEquals(listOf("@Entity()"), annotations(converted))
        assertRefused("`fetch`", sample {
            annotate(hibernate("Tables")) {
                array("value") { visitAnnotation(null, hibernate("Table")).apply { visitEnum("fetch", hibernate("FetchMode"), "SELECT"); visitEnd() } }
            }
        })
    }

    @Test
    fun `rewrites @Generated with a generation time as events, drops NEVER and refuses none`() {
        val converted = convert(sample {
            for ((name, time) in listOf("inserted" to "INSERT", "updated" to "ALWAYS", "never" to "NEVER")) {
                field(name, "J", hibernate("Generated")) { visitEnum("value", hibernate("GenerationTime"), time) }
            }
        })
        assertEquals(listOf("@Generated(event=[EventType.INSERT])"), annotations(converted, "inserted"))
        assertEquals(listOf("@Generated(event=[EventType.INSERT, EventType.UPDATE])"), annotations(converted, "updated"))
        assertEquals(emptyList(), annotations(converted, "never"))
        assertRefused("no generation time", sample { field("inserted", "J", hibernate("Generated")) })
    }

    @Test
    fun `drops @Index and @ForeignKey`() {
        val converted = convert(sample {
            field("indexed", "J", hibernate("Index")) { visit("name", "sample_index") }
            field("owner", "Ljava/lang/Object;", hibernate("ForeignKey")) { visit("name", "sample_owner") }
        })
        assertEquals(emptyList(), annotations(converted, "indexed") + annotations(converted, "owner"))
    }

    @Test
    fun `renames @Where, @WhereJoinTable and @OrderBy and their clause`() {
        val converted = convert(sample {
            annotate(hibernate("Where")) { visit("clause", "deleted = false") }
            field("items", "Ljava/util/List;", hibernate("WhereJoinTable")) { visit("clause", "active = true") }
            field("lines", "Ljava/util/List;", hibernate("OrderBy")) { visit("clause", "position") }
        })
        assertEquals(listOf("@SQLRestriction(value=deleted = false)"), annotations(converted))
        assertEquals(listOf("@SQLJoinTableRestriction(value=active = true)"), annotations(converted, "items"))
        assertEquals(listOf("@SQLOrder(value=position)"), annotations(converted, "lines"))
    }

    @Test
    fun `keeps @DynamicUpdate and @DynamicInsert bare when true or bare, and drops them when false`() {
        assertEquals(listOf("@DynamicUpdate()", "@DynamicInsert()"), annotations(convert(sample {
            annotate(hibernate("DynamicUpdate"))
            annotate(hibernate("DynamicInsert")) { visit("value", true) }
        })))
        assertEquals(emptyList(), convertAnnotation(hibernate("DynamicUpdate")) { visit("value", false) })
    }

    @Test
    fun `rewrites the members of kept Hibernate annotations, nested ones too`() {
        for (loader in listOf(hibernate7, null)) {
            assertEquals(listOf("@FilterDef(name=tenant, parameters=[@ParamDef(name=id, type=Ljava/lang/String;)])"), convertAnnotation(hibernate("FilterDef"), loader) {
                visit("name", "tenant")
                array("parameters") { visitAnnotation(null, hibernate("ParamDef")).apply { visit("name", "id"); visit("type", "string"); visitEnd() } }
            })
        }
        assertEquals(listOf("@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)"), convertAnnotation(hibernate("Cache")) {
            visitEnum("usage", hibernate("CacheConcurrencyStrategy"), "READ_WRITE"); visit("include", "all")
        })
        assertEquals(listOf("@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, includeLazy=false)"), convertAnnotation(hibernate("Cache")) {
            visitEnum("usage", hibernate("CacheConcurrencyStrategy"), "READ_WRITE"); visit("include", "non-lazy")
        })
        assertEquals(listOf("@NamedQuery(name=all, query=from Sample, cacheMode=CacheMode.IGNORE)"), convertAnnotation(hibernate("NamedQuery")) {
            visit("name", "all"); visit("query", "from Sample"); visitEnum("cacheMode", hibernate("CacheModeType"), "IGNORE")
        })
        val converted = convert(sample {
            field("children", "Ljava/util/List;", hibernate("Cascade")) {
                array("value") { listOf("SAVE_UPDATE", "PERSIST", "DELETE", "EVICT").forEach { visitEnum(null, hibernate("CascadeType"), it) } }
            }
            field("parent", "Ljava/lang/Object;", hibernate("JoinColumnOrFormula")) {
                visitAnnotation("formula", hibernate("JoinFormula")).apply { visit("value", "parent_id"); visitEnd() }
            }
        })
        assertEquals(listOf("@Cascade(value=[CascadeType.PERSIST, CascadeType.REMOVE, CascadeType.DETACH])"), annotations(converted, "children"))
        assertEquals(listOf("@JoinColumnOrFormula(formula=@JoinFormula(value=parent_id))"), annotations(converted, "parent"))
        assertRefused("to \"bogus\"", sample { annotate(hibernate("ParamDef")) { visit("name", "id"); visit("type", "bogus") } })
        assertRefused("to \"bogus\"", sample { annotate(hibernate("Cache")) { visit("include", "bogus") } })
    }

    @Test
    fun `refuses Hibernate annotations and members that Hibernate 7 lacks or declares otherwise`() {
        assertRefused("@Proxy on the class, which no longer exists", sample { annotate(hibernate("Proxy")) { visit("lazy", false) } })
        assertRefused("`batch`", sample { annotate(hibernate("BatchSize")) { visit("size", 10); visit("batch", 1) } })
        assertRefused("to a String, which Hibernate 7 declares as int", sample { annotate(hibernate("BatchSize")) { visit("size", "10") } })
        assertRefused("to an array", sample { annotate(hibernate("Cache")) { array("region") { visit(null, "samples") } } })
        assertRefused("CacheConcurrencyStrategy.SOMETIMES", sample {
            annotate(hibernate("Cache")) { visitEnum("usage", hibernate("CacheConcurrencyStrategy"), "SOMETIMES") }
        })
        assertRefused("to a @JoinColumn annotation", sample {
            annotate(hibernate("JoinColumnOrFormula")) { visitAnnotation("formula", "Ljavax/persistence/JoinColumn;").visitEnd() }
        })
        assertRefused("without `size`", sample { annotate(hibernate("BatchSize")) })
    }

    @Test
    fun `checks Hibernate references against Hibernate 7 and refuses or warns about missing ones`() {
        val callsHibernate5 = sample {
            method("save", "(Lorg/hibernate/Session;)Ljava/lang/Object;") {
                visitFieldInsn(GETSTATIC, "org/hibernate/type/StringType", "INSTANCE", "Lorg/hibernate/type/StringType;")
                visitInsn(POP)
                visitVarInsn(ALOAD, 1)
                visitVarInsn(ALOAD, 0)
                visitMethodInsn(INVOKEINTERFACE, "org/hibernate/Session", "save", "(Ljava/lang/Object;)Ljava/lang/Object;", true)
                visitInsn(ARETURN)
            }
        }
        assertRefused("class org.hibernate.type.StringType; method org.hibernate.Session.save(java.lang.Object).", callsHibernate5)
        // Session inherits createSelectionQuery from QueryProducer, through SharedSessionContract.
        convert(sample {
            method("query", "(Lorg/hibernate/Session;)Ljava/lang/Object;") {
                visitVarInsn(ALOAD, 1)
                visitLdcInsn("from Sample")
                visitLdcInsn(Type.getObjectType("test/Sample"))
                visitMethodInsn(INVOKEINTERFACE, "org/hibernate/Session", "createSelectionQuery", "(Ljava/lang/String;Ljava/lang/Class;)Lorg/hibernate/query/SelectionQuery;", true)
                visitInsn(ARETURN)
            }
        })
        val error = assertFailsWith<JavaxPersistenceConversionError> { convert(callsHibernate5, bundledClass = { it == "org/hibernate/type/StringType" }) }
        assertFalse("StringType" in error.message!!, error.message)
        convert(callsHibernate5, loader = null)
        convert(callsHibernate5, options = Options(refuseMissingReferences = false))
        System.setProperty(JavaxPersistenceTransformer.MISSING_HIBERNATE_REFERENCES_PROPERTY, "warn")
        try {
            convert(callsHibernate5)
        } finally {
            System.clearProperty(JavaxPersistenceTransformer.MISSING_HIBERNATE_REFERENCES_PROPERTY)
        }
    }
}
