/*
 * Stores a serialized JRuby IR scope as a string; main decodes and interprets it in a new runtime,
 * while loadIR decodes it for a caller's runtime.
 */
package lib.consumers.kinetic_request;

public class record_ {
    /**
     * ISO-8859-1 turns each char into one byte, recovering the stored bytes.
     */
    private static final String script_ir = new StringBuilder()
            .append("")
            .toString();
    public static void main(String[] args) {
        try {
            org.jruby.Ruby runtime = org.jruby.Ruby.newInstance();
            runtime.runInterpreter(
                org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(
                    runtime, script_ir.getBytes("ISO-8859-1"), "lib/consumers/kinetic_request/record.rb"
                )
            );
        } catch (Throwable e) {
            // rethrow always throws; this throw only lets the method compile.
            throw rethrow(e);
        }
    }
    /**
     * Decodes without running; the scope is left for the caller to use.
     */
    public static org.jruby.ir.IRScope loadIR(org.jruby.Ruby runtime, String filename) {
        try {
            return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(
                runtime, script_ir.getBytes("ISO-8859-1"), filename
            );
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
