/*
 * Decodes a JRuby IR scope stored as a string and hands it to a runtime. main builds a fresh
 * runtime and interprets the scope under a fixed file name, while loadIR only decodes it for a
 * caller's runtime and file name. Both pass any throwable through rethrow so checked exceptions
 * escape undeclared.
 */
package lib.kinetic_task;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * The string holds one byte per char, so it is turned back into bytes with ISO-8859-1, which maps
 * chars 0 to 255 to the same byte values.
 */
public class results {private static final String script_ir = new StringBuilder(0)
    .append("")
    .toString();
  public static void main(String[] args) { try { Ruby runtime = Ruby.newInstance(); runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), "lib/kinetic_task/results.rb")); } catch (Throwable undeclared) { throw rethrow(undeclared); } }
  /**
   * Unlike main, this returns the decoded scope without running it, so the caller chooses when and
   * in which runtime to execute it.
   */
  public static IRScope loadIR(Ruby runtime, String filename) { try { return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), filename); } catch (Throwable undeclared) { throw rethrow(undeclared); } }
  // Rethrows any throwable, checked or not, without wrapping it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T) thrown; }
    }
