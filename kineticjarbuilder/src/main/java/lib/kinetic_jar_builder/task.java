/*
 * Decodes a JRuby IR scope stored as a string, then either runs it in a new runtime or returns it
 * for a caller's runtime. Both paths decode the same bytes and pass failures on through rethrow.
 */
package lib.kinetic_jar_builder;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class task {
    private static final String script_ir = "";

    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        IRScope scope = null;
        try {
            // ISO-8859-1 turns each char from 0 to 255 into exactly one byte, so the string's
            // chars become the raw bytes.
            scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/kinetic_jar_builder/task.rb");
        } catch (Throwable thrown) {
            // rethrow never returns, so this throw only ends the block.
            throw rethrow(thrown);
        }

        ruby.runInterpreter(scope);
    }

    public static IRScope loadIR(Ruby ruby, String file) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows the original throwable unchanged, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so checked throwables escape without a throws clause.
        throw (T) thrown;
    }
}
