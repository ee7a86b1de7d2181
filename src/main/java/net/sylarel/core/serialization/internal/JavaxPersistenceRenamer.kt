/*
 * Detects classes compiled against javax.persistence alone by scanning the raw Utf8 constants, and
 * rewrites a class with one package prefix swapped for another. The rewrite is a single ASM pass:
 * the reader feeds the caller's first decorator, then a ClassRemapper driven by PackageRemapper,
 * then the caller's output decorator, then the writer whose bytes are returned. Nothing is kept
 * between calls.
 */
package net.sylarel.core.serialization.internal

import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.commons.Remapper

/** Renames the `javax.persistence` types a class file refers to. */
object JavaxPersistenceRenamer {
    private const val JAVAX_PERSISTENCE = "javax/persistence/"
    private const val JAKARTA_PERSISTENCE = "jakarta/persistence/"
    /**
     * Tag byte of a Utf8 entry in the JVM constant pool; utf8Constants reads it just before each
     * item's offset, then reads a two-byte length and the bytes that follow.
     */
    private const val CONSTANT_UTF8 = 1

    /** Whether the class file refers to `javax.persistence` types and to no `jakarta.persistence` type. */
    fun isBuiltForJavaxPersistenceOnly(classBytes: ByteArray): Boolean {
        val strings = utf8Constants(ClassReader(classBytes))
        // These are substring tests, so descriptors such as Ljavax/persistence/Entity; match, and
        // a class with neither prefix gives false.
        return strings.any { JAVAX_PERSISTENCE in it } && strings.none { JAKARTA_PERSISTENCE in it }
    }

    /**
     * Writes the class again with every type under [from] renamed to [to]. [decorate] wraps the visitor the reader
     * feeds, so it sees the class before the renaming; [decorateOutput] wraps the writer, so it sees the renamed class.
     */
    fun rename(
        classBytes: ByteArray,
        from: String,
        to: String,
        decorate: (ClassVisitor) -> ClassVisitor,
        decorateOutput: (ClassVisitor) -> ClassVisitor
    ): ByteArray {
        // Flags 0 mean maxs and frames are written as the visitors pass them on, not recomputed.
        val writer = ClassWriter(0)
        ClassReader(classBytes).accept(decorate(ClassRemapper(decorateOutput(writer), PackageRemapper(from, to))), 0)
        return writer.toByteArray()
    }

    /** The names and descriptors of every class, member and string the class file's constant pool holds. */
    private fun utf8Constants(reader: ClassReader): List<String> = (1 until reader.itemCount)
        .map(reader::getItem)
        .filter { it > 0 && reader.readByte(it - 1) == CONSTANT_UTF8 }
        .map { String(reader.readBytes(it + 2, reader.readUnsignedShort(it)), Charsets.UTF_8) }

    /** Renames the type names under the package prefix [from] to the same names under [to]. */
    class PackageRemapper(private val from: String, private val to: String) : Remapper(Opcodes.ASM9) {
        /**
         * For example, with from javax/persistence/, javax/persistence/metamodel/X becomes
         * jakarta/persistence/metamodel/X, and other names pass through unchanged.
         */
        override fun map(internalName: String): String =
            if (internalName.startsWith(from)) to + internalName.substring(from.length) else internalName
    }
}
