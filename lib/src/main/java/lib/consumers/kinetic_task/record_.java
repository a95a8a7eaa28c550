/*
 * Starts a new JRuby runtime and runs a Ruby script from IR bytes stored in a string constant, or
 * returns that scope for a caller's runtime; failures are rethrown unchecked.
 */
package lib.consumers.kinetic_task;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class record_ {
  // Rethrows any throwable without requiring it to be declared.
  @SuppressWarnings(value = "unchecked") private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {throw (T)t;}

  public static void main(String[] args) {
    Ruby ruby;

    try {
      ruby = Ruby.newInstance();
      // ISO-8859-1 maps each char to one byte, so the string's chars come back as the stored
      // bytes.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/consumers/kinetic_task/record.rb"));
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  public static IRScope loadIR(Ruby ruby, String filename) {
    try {return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);} catch (Throwable e) {throw rethrow(e);}
  }

  private static final String script_ir = "";
}
