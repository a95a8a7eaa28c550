/*
 * Decodes a serialized JRuby IR scope from the string field below, either running it in a fresh
 * runtime from main or handing it to a caller's runtime through loadIR.
 */
package lib.consumers.kinetic_request;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class constants {

    /**
     * Converted with ISO-8859-1, so each char becomes exactly one byte for the decoder.
     */
    private static final String script_ir = new StringBuilder()
.append("")
.toString();

    public static void main(String[] args) {
        try {
Ruby ruby = Ruby.newInstance();
ruby.runInterpreter(
    IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/consumers/kinetic_request/constants.rb")
);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
      try {
        return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
      } catch ( Throwable t ) {
        throw sneakyThrow(t);
      }
    }

    /**
     * Rethrows any Throwable, checked ones included, without wrapping; the return type only lets
     * callers write throw.
     */
    private static <T extends Throwable>
        RuntimeException sneakyThrow( Throwable t ) throws T {
        throw (T) t;
    }
}
