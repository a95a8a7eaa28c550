/*
 * Restores a Ruby script's stored JRuby IR from a string into an IRScope, which main runs directly
 * and loadIR returns to the caller; failures in either are rethrown unchecked.
 */
package lib.consumers.kinetic_survey;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class constants {
    private static final String script_ir;
    static
    {
        StringBuilder buf = new StringBuilder();
        
        script_ir = buf.toString();
    }

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char from 0 to 255 to the byte of the same value, so the string
            // yields the stored bytes as they were.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/consumers/kinetic_survey/constants.rb"));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The caller picks the file name given to the decoded scope, whereas main always uses the
     * fixed script path.
     */
    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable unchecked, so checked exceptions pass through undeclared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
