package lib.handlers.system_join_v1.handler;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class  init{
    /**
     * The concatenated parts form one string, each char 0 to 255 giving one IR byte.
     */
    private static final String script_ir = "" +
        "" +
        "";

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/handlers/system_join_v1/handler/init.rb"));
        } catch (Throwable t) {
            // throw keeps the compiler's flow check satisfied; sneakyThrow never returns.
            throw sneakyThrow(t);
        }
    }

    /**
     * Decodes anew per call, under the caller's runtime and name.
     */
    public static IRScope loadIR(Ruby rb, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(rb, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }
}
