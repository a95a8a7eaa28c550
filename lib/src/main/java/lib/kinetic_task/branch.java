/*
 * Decodes a serialized JRuby IR scope held in a Latin-1 string, and either runs it in a new
 * runtime from main or returns it to a caller that supplies its own runtime and file name.
 */
package lib.kinetic_task;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class branch {
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static void main(String[] args) {
      try {
        Ruby runtime = Ruby.newInstance();
        runtime
          .runInterpreter(
            IRRuntimeHelpers.decodeScopeFromBytes(runtime,
              script_ir.getBytes("ISO-8859-1"),
              "lib/kinetic_task/branch.rb"
            )
          );
      } catch (Throwable undeclared) {
        // Writing throw here lets the compiler see that the method ends, even though rethrow
        // throws on its own.
        throw rethrow(undeclared);
      }
    }

    public static IRScope loadIR(Ruby runtime, String filename) {
      try {
        // ISO-8859-1 maps each char up to 255 to exactly one byte, so the string carries raw bytes
        // unchanged.
        return IRRuntimeHelpers.decodeScopeFromBytes(runtime,
          script_ir.getBytes("ISO-8859-1"),
          filename
        );
      } catch (Throwable undeclared) {
        throw rethrow(undeclared);
      }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased, so no ClassCastException arises and the original throwable
      // propagates.
      throw (T) thrown;
    }
}
