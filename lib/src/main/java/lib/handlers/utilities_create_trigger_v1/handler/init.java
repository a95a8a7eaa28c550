/*
 * Decodes serialized JRuby IR held in a string, then either runs it in a fresh runtime or hands
 * the scope to a caller's runtime. Both paths encode the string as ISO-8859-1, so each char
 * becomes one byte, and pass any failure through rethrow.
 */
package lib.handlers.utilities_create_trigger_v1.handler;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class init {
  private static final String script_ir = new StringBuilder()
      .append("")
      .toString();

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();

      // The filename given here is the path recorded for the decoded scope.
      IRScope scope = IRRuntimeHelpers
          .decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"),
              "lib/handlers/utilities_create_trigger_v1/handler/init.rb");

      runtime.runInterpreter(scope);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Unlike main, this only decodes and does not run the scope.
   */
  public static IRScope loadIR(Ruby runtime, String filename) {
    try {
      return IRRuntimeHelpers
          .decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Rethrows any throwable unchanged without declaring checked exceptions.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The declared RuntimeException return lets callers write throw rethrow(t), so the compiler
    // sees those catch blocks end.
    throw (T) thrown;
  }
}
