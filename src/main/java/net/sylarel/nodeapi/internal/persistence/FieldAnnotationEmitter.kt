/*
 * Adapts a field visitor to the emit function shape, adding each annotation directly on that field
 * with its visibility.
 */
package net.sylarel.nodeapi.internal.persistence

import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.FieldVisitor

internal class FieldAnnotationEmitter(private val visitor: FieldVisitor) : (String, Boolean) -> AnnotationVisitor? {
    override fun invoke(descriptor: String, visible: Boolean): AnnotationVisitor? {
        return visitor.visitAnnotation(descriptor, visible)
    }
}
