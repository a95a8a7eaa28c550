package lib.kinetic_task;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class handler {
    /**
     * ISO-8859-1 maps each char 0 to 255 to one byte; any higher char would be replaced.
     */
    private static final String script_ir =
        new StringBuilder()
            .append("")
            .toString();

    public static void main(String[] args) {
        try {
            // A new runtime per run, independent of any runtime a caller passes to loadIR.
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/kinetic_task/handler.rb"));
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Decodes the serialized IR of the script into an IRScope.
     *
     * @param ruby the JRuby runtime to decode the script for
     * @param filename the file name to associate with the decoded scope
     * @return an IRScope object representing the precompiled script, ready to run
     */
    public static IRScope loadIR(Ruby ruby, String filename) {
        // Decodes afresh on each call, so repeated calls return distinct scopes.
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable undeclared) {
            // Covers the checked exception from getBytes(String); the throw tells the compiler the
            // path ends here.
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
