/*
 * Decodes serialized Ruby IR stored in a string, then either runs it in a new JRuby runtime (main)
 * or returns the scope for a caller's runtime and file name (loadIR).
 */
package lib.kinetic_task;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class errors {
    /**
     * Decoded through ISO-8859-1, which maps each char 0–255 to one byte, so the stored bytes come
     * back unchanged.
     */
    private static final String script_ir = new StringBuilder().append("").append("").toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // Load script
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/kinetic_task/errors.rb"));
        } catch (Throwable thrown) {
            // rethrow itself always throws; the outer throw just tells the compiler this path
            // ends.
            throw rethrow(thrown);
        }
    }

    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
