package net.sylarel.nodeapi.internal.persistence

import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.HibernateAnnotationRewriter.NestedAnnotationScanner
import org.objectweb.asm.AnnotationVisitor

internal class NestedAnnotationEmitter(
    private val owner: NestedAnnotationScanner,
    private val name: String?
) : (String, Boolean) -> AnnotationVisitor? {
    /**
     * Adds the annotation as a nested value called name on the owner's delegate; visible is ignored because
     * nested values have no visibility.
     */
    override fun invoke(descriptor: String, visible: Boolean): AnnotationVisitor? =
        owner.delegate.visitAnnotation(name, descriptor)
}
