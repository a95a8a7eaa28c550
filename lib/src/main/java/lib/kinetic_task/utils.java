/*
 * Decodes serialized JRuby IR held in a string constant, and either runs it in a new runtime
 * (main) or returns the scope for a caller's runtime (loadIR); any failure is rethrown unwrapped.
 */
package lib.kinetic_task;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class utils {
    /**
     * Stores one char per byte; ISO-8859-1 turns each char 0–255 back into exactly one byte, so
     * every decode must use that charset.
     */
    private final static String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static void main(final String[] args) {
        try {
            final Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/kinetic_task/utils.rb"));
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public static IRScope loadIR(final Ruby rt, final String scriptName) {
        try {
            // The caller's scriptName is passed where main passes its fixed path.
            return IRRuntimeHelpers.decodeScopeFromBytes(rt, script_ir.getBytes("ISO-8859-1"), scriptName);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T erases to Throwable, so checked exceptions pass the compiler; the
        // RuntimeException return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }

}
