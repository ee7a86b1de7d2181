/*
 * Sends each nested annotation of an array to the owner's TableVisitor for the same site.
 */
package net.sylarel.nodeapi.internal.persistence

import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.HibernateAnnotationRewriter
import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.Opcodes

/** Rewrites each @Table entry of a @Tables array. */
internal class TableArrayVisitor(private val owner: HibernateAnnotationRewriter, private val site: String) : AnnotationVisitor(Opcodes.ASM9) {
    /**
     * The descriptor is not checked, so every entry goes to TableVisitor whatever its type.
     */
    override fun visitAnnotation(name: String?, descriptor: String): AnnotationVisitor =
        owner.TableVisitor(site)
}
