/*
 * Rebuilds a JRuby IR scope from the embedded string and either interprets it in a new runtime
 * through main or returns it to a caller's runtime through loadIR.
 */
package lib.consumers.kinetic_survey;

/*
 * Serialized JRuby IR of lib/consumers/kinetic_survey/record.rb
 */

public class record_ {
  private static final String script_ir = "" +
    "";
  public static void main(String[] args) {
    try {
      org.jruby.Ruby instance = org.jruby.Ruby.newInstance();
      instance.runInterpreter(
        org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(instance, script_ir.getBytes("ISO-8859-1"), "lib/consumers/kinetic_survey/record.rb")
      );
    }
    catch(Throwable t) {
      throw sneakyThrow(t);
    }
  }
  public static org.jruby.ir.IRScope loadIR(org.jruby.Ruby instance, String filename) {
    try {
      // ISO-8859-1 maps each char to exactly one byte, so the string's bytes come back unchanged.
      return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(instance, script_ir.getBytes("ISO-8859-1"), filename);
    }
    catch(Throwable t) {
      throw sneakyThrow(t);
    }
  }
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T)t;
  }
}
