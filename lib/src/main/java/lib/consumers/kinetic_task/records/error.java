/*
 * Decodes a JRuby IR scope stored as a string. main runs it in a new runtime, and loadIR returns
 * it to a caller's runtime. Both paths decode the same bytes, and any failure leaves unchecked
 * through rethrow.
 */
package lib.consumers.kinetic_task.records;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class error {
private static final String script_ir = new StringBuilder()
    .append("")
    .toString();
  public static void main(String[] args) {
    try {
      final Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 maps each char to exactly one byte, so the string gives back its bytes one for
      // one.
      final IRScope staticScope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"),
        "lib/consumers/kinetic_task/records/error.rb");
      ruby.runInterpreter(staticScope);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }
      
  public static IRScope loadIR(Ruby ruby, String scopeName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scopeName);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
