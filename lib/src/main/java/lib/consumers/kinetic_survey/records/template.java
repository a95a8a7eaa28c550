/*
 * Rebuilds an IRScope from the IR bytes in script_ir. main executes it at once in a new runtime,
 * and loadIR hands it to a caller that supplies the runtime and name.
 */
package lib.consumers.kinetic_survey.records;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class template {
  private static final String script_ir = new StringBuilder("")
  .toString();

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/consumers/kinetic_survey/records/template.rb"));
    } catch(Throwable t) {
      throw rethrow(t);
    }
  }
  public static IRScope loadIR(Ruby ruby, String scopeName){
    try {
      // The third argument becomes the decoded scope's file name, so one IR string can load under
      // any name the caller picks.
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scopeName);
    } catch(Throwable t) { throw rethrow(t); }
  }
  /**
  * The Java compiler black magic used to rethrow any throwable.
  */
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }
}
