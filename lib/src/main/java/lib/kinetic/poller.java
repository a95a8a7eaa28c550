package lib.kinetic;

import org.jruby.Ruby;

// Entry point that decodes the embedded serialized IR of lib/kinetic/poller.rb
// and runs it in a new Ruby runtime. loadIR decodes the same IR under a given
// file name without running it.

public class poller {

   public static void main(String[] args) {
      try {
         Ruby ruby = org.jruby.Ruby.newInstance();

         ruby.runInterpreter(
            org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/kinetic/poller.rb")
         );
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public static org.jruby.ir.IRScope loadIR(Ruby ruby, String filename) {
      try {
         return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Rethrows any throwable, checked or not, without wrapping it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static final String script_ir = new StringBuilder()
      .append("")
      .toString();
}
