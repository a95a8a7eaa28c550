/*
 * Holds a Ruby IR scope as a string; main decodes and interprets it under its fixed script path,
 * while loadIR decodes it under a caller-chosen name.
 */
package lib.consumers.kinetic_survey;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class version {
  private static final String script_ir = new StringBuilder()
    .append("")
    .toString();

  public static void main(String[] args) {
    try {
        Ruby ruby = Ruby.newInstance();
        ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/consumers/kinetic_survey/version.rb"));
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  public static IRScope loadIR(Ruby ruby, String scriptName) {
    try {
        // ISO-8859-1 maps each char to one byte of equal value, so the string turns back into its
        // original bytes.
        return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }
}
