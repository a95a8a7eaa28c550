/*
 * Decodes a serialized Ruby IR scope kept in a string and runs it through JRuby. main interprets
 * it in a new runtime, while loadIR decodes it for a caller's runtime under the given filename.
 */
package lib.kinetic_task;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class engine_handler_management {
    
    // script IR
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            // ISO-8859-1 maps each char to exactly one byte, so the string turns back into its
            // stored bytes.
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime,
                        script_ir.getBytes("ISO-8859-1"), "lib/kinetic_task/engine_handler_management.rb"));
        } catch(Throwable e) { throw sneakyThrow(e); }
    }
    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime,
                        script_ir.getBytes("ISO-8859-1"), filename);
        } catch(Throwable e) { throw sneakyThrow(e); }
    }
    /**
     * The unchecked generic cast lets checked exceptions escape undeclared, and the return type
     * lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T)t; }
}
