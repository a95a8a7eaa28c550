/*
 * Decodes serialized Ruby IR held in a string into an IRScope; main runs it in a fresh JRuby
 * runtime, while loadIR returns it for a caller's runtime under a caller-chosen name.
 */
package lib.kinetic_task.handler_functionality;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class modal_execution {
  private static final String script_ir = new StringBuilder()
.append("")
.toString();

  public static void main(String[] args) {
    try {
      Ruby rubyRuntime = Ruby.newInstance();
      // ISO-8859-1 maps each char below 256 to one byte of equal value, keeping the bytes as
      // stored.
      IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(rubyRuntime, script_ir.getBytes("ISO-8859-1"), "lib/kinetic_task/handler_functionality/modal_execution.rb");
      
      rubyRuntime.runInterpreter(scope);
    } catch (Throwable t) { throw rethrow(t); }
  }

  public static IRScope loadIR(Ruby rubyRuntime, String name) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(rubyRuntime, script_ir.getBytes("ISO-8859-1"), name);
    } catch (Throwable t) { throw rethrow(t); }
  }

  // Rethrows any throwable without wrapping it or declaring it as checked.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
