/*
 * Decodes a serialized JRuby IR scope held in a string constant. main builds a fresh runtime, then
 * decodes and interprets it; loadIR only decodes it against the caller's runtime. Both pass any
 * failure through rethrow.
 */
package lib.kinetic_task;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class engine_consumer_management {
  /**
   * Read with ISO-8859-1, so each char from 0 to 255 becomes exactly one byte.
   */
  private static final String script_ir =
            new StringBuilder()
            .append("")
            .toString();

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/kinetic_task/engine_consumer_management.rb"));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public static IRScope loadIR(Ruby ruby, String filename) {
    try {
      // Unlike main, the caller picks the filename recorded on the scope.
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Rethrows any throwable unchanged, without declaring checked exceptions.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is erased, so any throwable escapes unchecked; nothing is ever returned.
    throw (T) thrown;
  }
}
