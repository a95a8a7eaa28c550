/*
 * Decodes the characters of script_ir into a JRuby IR scope: main runs that scope in a new
 * runtime, and loadIR returns it for a runtime the caller supplies. Both paths pass any failure,
 * checked or not, out through rethrowUnchecked.
 */
package lib.handlers.system_noop_v1.handler;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

// Generated from: lib/handlers/system_noop_v1/handler/init.rb

public class init {
  private static final String script_ir = new StringBuilder()
    .append("").toString();

  public static void main(String[] args) {
    try {
      {
        Ruby ruby = Ruby.newInstance();
        // ISO-8859-1 maps each char from 0 to 255 to one byte of the same value, so the decoder
        // gets the raw bytes back.
        IRScope irScope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/handlers/system_noop_v1/handler/init.rb");
        ruby.runInterpreter(irScope);
      }
      }
    catch (Throwable throwable) {
      throw rethrowUnchecked(throwable);
    }
  }
  public static IRScope loadIR(Ruby ruby, String scriptName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName);
    } catch (Throwable throwable) {
      throw rethrowUnchecked(throwable);
    }
  }
  // Rethrows any throwable, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
    throw (T) throwable;
  }
}
