/*
 * Reconstructs a JRuby IRScope from the serialized text in scriptIr. main creates a runtime,
 * decodes the scope under a fixed script path and interprets it. loadIR decodes into the caller's
 * runtime and name without running it. sneakyThrow rethrows errors unchecked.
 */
package lib.consumers.kinetic_survey.records;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class template_question {
    private static final String scriptIr = "";

    public static void main(String[] args) {
        try {
            final Ruby ruby = Ruby.newInstance();
            // getBytes with a charset name can throw a checked UnsupportedEncodingException, which
            // the catch below also covers.
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), "lib/consumers/kinetic_survey/records/template_question.rb");
            ruby.runInterpreter(scope);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static IRScope loadIR(Ruby ruby, String scriptName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), scriptName);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The unchecked cast is erased at runtime, so t is rethrown unchanged.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }

}
