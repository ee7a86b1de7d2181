package net.sylarel.nodeapi.internal.persistence

import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.HibernateAnnotationRewriter.ElementCheckingVisitor
import org.objectweb.asm.AnnotationVisitor

internal class ElementAnnotationEmitter(
    private val owner: ElementCheckingVisitor,
    private val name: String?
) : (String, Boolean) -> AnnotationVisitor? {
    /**
     * Adds the annotation as a nested value called name on the owner's delegate; visible is ignored because
     * nested annotation values carry no visibility.
     */
    override fun invoke(descriptor: String, visible: Boolean): AnnotationVisitor? =
        owner.delegate.visitAnnotation(name, descriptor)
}
