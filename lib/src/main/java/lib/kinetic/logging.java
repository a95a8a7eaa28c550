/*
 * Decodes a Ruby script's serialized intermediate representation, held in a string constant, into
 * a JRuby scope. main runs that scope in a new runtime, and loadIR returns it for a caller's
 * runtime. Both route failures through rethrow, so checked exceptions escape unwrapped.
 */
package lib.kinetic;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class logging {
  /**
   * ISO-8859-1 maps each char 0–255 to one byte, so each char here carries one byte of the
   * serialized scope.
   */
  private static final String script_ir =
    "";
  
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/kinetic/logging.rb"));
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  public static IRScope loadIR(Ruby ruby, String scriptName) {
    try {
      // Unlike main, the scope is labeled with the caller's scriptName.
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  // Rethrows any throwable, checked or not, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is erased, so the original throwable is thrown as-is; the return type only lets callers
    // write "throw rethrow(...)".
    throw (T) thrown;
  }
  
}
