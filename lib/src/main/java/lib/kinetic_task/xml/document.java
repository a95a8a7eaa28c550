/*
 * Runs or loads a JRuby script stored as serialized IR in an embedded string. main interprets it
 * in a new runtime; loadIR decodes it for a caller's runtime under a given name. Both rethrow
 * failures unchanged.
 */
package lib.kinetic_task.xml;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class document {
    private final static String script_ir = new StringBuilder().append(
"").toString();

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/kinetic_task/xml/document.rb"));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static IRScope loadIR(Ruby runtime, String name) {
        try {
            // ISO-8859-1 turns each char into exactly one byte, so the string's bytes come back as
            // they were stored.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), name);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates as-is. Nothing is ever
        // returned; the return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
