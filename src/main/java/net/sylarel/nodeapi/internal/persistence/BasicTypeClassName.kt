package net.sylarel.nodeapi.internal.persistence

import org.objectweb.asm.Type

/** The class name of a type descriptor, as it is spelled in a refusal message. */
internal val BasicTypeClassName: (String) -> CharSequence = { Type.getType(it).className }
