/*
 * Holds back an annotation until it ends: if its value is false, it is dropped with a debug log;
 * otherwise it is emitted again through emit, without any values.
 */
package net.sylarel.nodeapi.internal.persistence

import net.sylarel.core.utilities.debug
import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.HibernateAnnotationRewriter
import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.logger
import net.sylarel.nodeapi.internal.persistence.JavaxPersistenceTransformer.simpleName
import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.Opcodes

internal class ImpliedTrueAnnotationVisitor(private val owner: HibernateAnnotationRewriter, private val emit: (String, Boolean) -> AnnotationVisitor?, private val descriptor: String, private val visible: Boolean, private val site: String) : AnnotationVisitor(Opcodes.ASM9) {
    /**
     * Defaults to true, so an annotation with no value element counts as set, as if written with
     * no arguments.
     */
    private var setting: Any? = true
    override fun visit(name: String?, value: Any?) {
        if (name == "value") setting = value
    }
    override fun visitEnd() {
        // Only a Boolean false drops it; any other value still emits the annotation.
        if (setting == false) {
            return logger.debug {
                "Dropped ${simpleName(descriptor)}(false) on ${owner.className}.$site: Hibernate 7 has no such setting, and false was the default"
            }
        }
        emit(descriptor, visible)?.visitEnd()
    }
}
