/*
 * Decodes a serialized JRuby IR scope from a string constant, then either runs it in a fresh
 * runtime (main) or returns it for a caller's runtime (loadIR); both turn any throwable into an
 * unwrapped throw.
 */
package lib.consumers;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class kinetic_task_consumer {
    /**
     * ISO-8859-1 maps each char to one byte, so the string carries the serialized bytes unchanged.
     */
    private static final String script_ir =
            ""
    ;

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            runtime.runInterpreter(
                    IRRuntimeHelpers.decodeScopeFromBytes(
                            runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1)
                            , "lib/consumers/kinetic_task_consumer.rb"
                    )
            );
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Unlike main, the caller chooses the file name given to the decoded scope.
     */
    public static IRScope loadIR(Ruby runtime, String name) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                    runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1)
                    , name
            );
        } catch (Throwable undeclared) {
            // rethrow never returns; this throw only lets the method end without a return value.
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased and never checked at run time, so the original throwable
        // propagates as is.
        throw (T) thrown;
    }
}
