/*
 * Runs a Ruby script stored as serialized JRuby IR: main decodes it and interprets it in a fresh
 * runtime, while loadIR decodes it into a scope for a caller's runtime without running it.
 */
package lib.kinetic_task.consumer;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class base {
  /**
   * Each char becomes one byte under ISO-8859-1, so code points 0 to 255 survive the conversion
   * unchanged.
   */
  private static final String script_ir = new StringBuilder()
    .append("")
    .toString();

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(
        IRRuntimeHelpers.decodeScopeFromBytes(
          ruby, script_ir.getBytes("ISO-8859-1"), "lib/kinetic_task/consumer/base.rb"
        )
      );
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  public static IRScope loadIR(Ruby runtime, String scopeName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(
        runtime, script_ir.getBytes("ISO-8859-1"), scopeName
      );
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is erased, so the original throwable propagates unwrapped; the return type only
    // lets callers write throw.
    throw (T) thrown;
  }
}
