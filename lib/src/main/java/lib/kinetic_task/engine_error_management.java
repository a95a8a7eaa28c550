/*
 * Decodes a serialized JRuby IR scope stored in a string constant and either runs it in a fresh
 * Ruby runtime or returns it for a caller's runtime; both paths read the same bytes and rethrow
 * any failure unchecked.
 */
package lib.kinetic_task;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class engine_error_management {
    private static final String script_ir = (""
        );

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char to exactly one byte, so the decoded bytes match the
            // string's chars one to one.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/kinetic_task/engine_error_management.rb"));
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Unlike main, this uses the caller's runtime and filename and returns the scope without
     * running it.
     */
    public static IRScope loadIR(Ruby ruby, String filename) {
        try { return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename); } catch (Throwable t) { throw rethrowUnchecked(t); }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T { throw (T)t; }
}
