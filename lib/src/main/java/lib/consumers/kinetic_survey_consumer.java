/*
 * Decodes an embedded JRuby IR scope from a string constant, either running it in a new runtime
 * (main) or returning it for the caller's runtime (loadIR). Both convert the string to bytes as
 * ISO-8859-1 and pass any failure on unwrapped through rethrow.
 */
package lib.consumers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class kinetic_survey_consumer {
    /**
     * ISO-8859-1 maps each char from 0 to 255 to one byte, so the bytes come back unchanged.
     */
    private static final String script_ir =
        "" +
            "";

    public static void main(String[] ARGV) {
        try {
            Ruby runtime = Ruby.newInstance();
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/consumers/kinetic_survey_consumer.rb");
            runtime.runInterpreter(scope);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Unlike main, the scope is not executed and the caller supplies the runtime and filename.
     */
    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable without wrapping it, bypassing checked-exception declarations.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates and the method never
        // returns.
        throw (T) thrown;
    }
}
