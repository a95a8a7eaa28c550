/*
 * Holds a serialized JRuby IR scope in a string and decodes it into an IRScope, which main runs in
 * a new runtime and loadIR returns to the caller.
 */
package lib.consumers.kinetic_request;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class version {
    private static final String scriptIr = new StringBuilder()
                    .append("")
                    .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), "lib/consumers/kinetic_request/version.rb"));
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            // Decoding errors, including the checked exception getBytes can declare, propagate
            // unwrapped through rethrow instead of being wrapped.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, scriptIr.getBytes("ISO-8859-1"), filename);
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without declaring it, by erasing the checked type.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
