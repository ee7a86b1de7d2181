/*
 * Command-line driver that reports the javax-only check, then converts one class file or exits
 * with the refusal message.
 */
package net.sylarel.nodeapi.internal.persistence

import org.objectweb.asm.ClassReader
import java.io.File
import kotlin.system.exitProcess

/**
 * Converts one class file as the node does: `ConvertClassExampleKt In.class Out.class`. The class is checked against
 * Hibernate 7 on this class path; on a refusal its message is printed, nothing is written and the exit code is 1.
 */
fun main(args: Array<String>) {
    // Fewer than two arguments throw here, and any extra arguments are ignored.
    val (input, output) = args
    val classBytes = File(input).readBytes()
    // Turns the internal name into a dotted one, so test/Sample becomes test.Sample.
    val className = ClassReader(classBytes).className.replace('/', '.')
    // The check is only printed; transform runs whatever it says.
    println("$className: built for javax.persistence only: ${JavaxPersistenceTransformer.isBuiltForJavaxPersistenceOnly(classBytes)}")
    val converted = try {
        JavaxPersistenceTransformer.transform(classBytes, className, JavaxPersistenceTransformer::class.java.classLoader)
    } catch (e: JavaxPersistenceConversionError) {
        println(e.message)
        // exitProcess returns Nothing, so converted is typed as the transform's result.
        exitProcess(1)
    }
    File(output).writeBytes(converted)
}
