/*
 * Decodes an embedded serialized JRuby IR scope and either runs it in a fresh Ruby runtime or
 * returns it for a caller's runtime, rethrowing any failure unchecked.
 */
package lib;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class kinetic_task_2 {
    private static final String script_ir = "" +
"";

    public static void main(String[] args) {
        try
        {
            Ruby runtime = Ruby.newInstance();
            // ISO-8859-1 turns each char from 0 to 255 into the byte of the same value, so the
            // string yields its bytes unchanged.
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/kinetic_task.rb"));
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public static IRScope loadIR(Ruby runtime, String filename)
    {
        try
        {
            // Decodes the same bytes as main under the given filename, without running them.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, checked or not, without declaring or wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T
    {
        // The cast is unchecked, so the original throwable escapes; the return type only lets
        // callers write throw.
        throw (T)e;
    }
}
