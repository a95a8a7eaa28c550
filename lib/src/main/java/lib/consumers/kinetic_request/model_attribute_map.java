/*
 * Decodes the JRuby IR stored in script_ir: main interprets it in a fresh runtime under this
 * script's path, and loadIR returns the decoded scope for a caller's runtime and file name without
 * running it.
 */
package lib.consumers.kinetic_request;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class model_attribute_map {

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      runtime.runInterpreter(
        IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/consumers/kinetic_request/model_attribute_map.rb")
      );
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public static IRScope loadIR(Ruby rubyRuntime, String file) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(rubyRuntime, script_ir.getBytes("ISO-8859-1"), file);
    } catch (Throwable thrown) {
      // Any failure from decoding, checked or not, leaves through sneakyThrow as the same object,
      // so loadIR needs no throws clause.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows any throwable unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static final String script_ir = """
""";
}
