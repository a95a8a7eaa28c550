/*
 * Stores a serialized JRuby IR scope as a string and decodes it through IRRuntimeHelpers. Callers
 * can run it in a fresh Ruby instance or get the decoded scope back for a runtime they pass in.
 * Both paths read the same string with the same encoding, and both rethrow any failure unchanged.
 */
package lib.kinetic_task.engine_functionality;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class node_visiting {

    private static final String script_ir =
            new StringBuilder()
                    .append("")
                    .toString();

    public static void main(String[] args) {
        try {
            Ruby instance = Ruby.newInstance();
            // ISO-8859-1 maps each char to exactly one byte, so the decoder sees the string's
            // characters as the raw bytes, one for one.
            instance.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(instance, script_ir.getBytes("ISO-8859-1"), "lib/kinetic_task/engine_functionality/node_visiting.rb"));
        } catch (Throwable thrown) {
            // rethrow never returns normally; the outer throw only satisfies the compiler's
            // reachability check.
            throw rethrow(thrown);
        }
    }

    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            // The filename passed in is only the name recorded for the decoded scope.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
