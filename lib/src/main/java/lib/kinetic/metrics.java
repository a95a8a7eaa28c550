/*
 * Runs a Ruby script, held as serialized interpreter scope data, in a new JRuby runtime, or
 * decodes it for a caller-supplied runtime to run.
 */
package lib.kinetic;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class metrics {
  private final static String script_ir = 
     (""
    + ""
    + "");
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(
          IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/kinetic/metrics.rb"));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  public static IRScope loadIR(Ruby ruby, String scriptName) {
      try {
        return IRRuntimeHelpers.decodeScopeFromBytes(ruby,
            script_ir.getBytes("ISO-8859-1"), scriptName);
      } catch (Throwable t) {
        throw rethrow(t);
      }
  }

  // Rethrows any throwable unchecked, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Erasure makes this cast unchecked, so checked exceptions pass through untouched; the
    // RuntimeException return type only lets callers write throw rethrow(t).
    throw (T) thrown;
  }
  
}
