/*
 * Decodes a serialized JRuby IR script kept in a string constant, and either runs it in a new
 * runtime through main or hands the decoded scope back for a caller's runtime through loadIR.
 */
package lib.consumers.kinetic_request.records;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class template {
    private static final String script_ir = new StringBuilder()
            .append("")
            .toString();

    public static void main(String[] strings) {
        try {
            Ruby runtime  = Ruby.newInstance();
            // ISO-8859-1 turns each char from 0 to 255 into one byte of equal value, so the string
            // yields the IR bytes unchanged.
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"),
                    "lib/consumers/kinetic_request/records/template.rb"));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static IRScope loadIR(Ruby runtime, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without wrapping it or declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
