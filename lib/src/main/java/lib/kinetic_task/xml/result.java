/*
 * Decodes serialized JRuby IR from a string and either runs it in a new Ruby runtime (main) or
 * returns the scope for a caller's runtime (loadIR).
 */
package lib.kinetic_task.xml;

public class result {
    /**
     * ISO-8859-1 maps each char to exactly one byte, so getBytes recovers the stored bytes
     * unchanged.
     */
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();
    
  public static void main(String[] args) {
    try {
      org.jruby.Ruby runtime = org.jruby.Ruby.newInstance();

      org.jruby.ir.IRScope scope = org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(
        runtime,
        script_ir.getBytes("ISO-8859-1"),
        "lib/kinetic_task/xml/result.rb"
      );

      runtime.runInterpreter(scope);
    } catch (java.lang.Throwable t) {

        // Checked exceptions escape without being declared or wrapped.
        throw rethrow(t);

    }
  }

  public static org.jruby.ir.IRScope loadIR(org.jruby.Ruby runtime, String filename) {
    try {
      return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(
        runtime,
        script_ir.getBytes("ISO-8859-1"),
        filename
      );
    } catch (java.lang.Throwable t) {

        throw rethrow(t);

    }
  }

  // Rethrows any throwable unchecked, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is erased, so any throwable passes through; the return type only lets callers write
    // throw.
    throw (T) thrown;
  }
}
