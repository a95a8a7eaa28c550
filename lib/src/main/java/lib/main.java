/*
 * Decodes a serialized JRuby IR scope stored in a string and either runs it on a new Ruby runtime
 * or returns it to a caller.
 */
package lib;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class main {
  private static final String script_ir = ""
  
;

  public static void main(String args[]) {
    Ruby ruby = Ruby.newInstance();
    {
      try {
            // ISO-8859-1 turns each char into one byte, so the stored bytes are recovered as
            // written.
            ruby.runInterpreter(
            IRRuntimeHelpers.decodeScopeFromBytes(
              ruby,
              script_ir.getBytes("ISO-8859-1"),
              "lib/main.rb"));
      } catch(Throwable t) { throw sneakyThrow(t); }
    }
  }

  /**
   * Decodes under the caller's script name without running anything.
   */
  public static IRScope loadIR(Ruby ruby, String scriptName) {
    try {
        return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName);
    } catch(Throwable t) { throw sneakyThrow(t); }
  }

  // Rethrows any throwable unchanged without declaring it as a checked exception.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T)t;
  }
}
