/*
 * Decodes a Ruby IR scope kept as a string; main interprets it in a freshly created runtime, and
 * loadIR returns it unexecuted for the caller's runtime and filename.
 */
package lib.consumers.kinetic_survey.records;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class submission {
    private static final String scriptIr = new StringBuilder()
        .append("")
        .toString();

    public static void main(String[] args) {
        Ruby runtime = Ruby.newInstance();
        try {
            runtime.runInterpreter(
              IRRuntimeHelpers.decodeScopeFromBytes(
                runtime,
                scriptIr.getBytes("ISO-8859-1"),
                "lib/consumers/kinetic_survey/records/submission.rb"
              )
            );
        } catch (Throwable t) {
            // rethrow never returns; its RuntimeException return type only lets this throw
            // statement compile, and the original throwable, checked or not, reaches the caller
            // unchanged.
            throw rethrow(t);
        }
    }

    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, scriptIr.getBytes("ISO-8859-1"), filename);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
