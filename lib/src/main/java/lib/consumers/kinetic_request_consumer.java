/*
 * Decodes a serialized JRuby IR scope held in a string constant; main runs it in a new runtime,
 * while loadIR hands it back unrun under the caller's file name. Both paths wrap any failure with
 * rethrow.
 */
package lib.consumers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class kinetic_request_consumer {

	private static final String script_ir = new StringBuilder()
			.append("")
			.toString();

	public static void main(String[] args) {
		try {
			Ruby runtime = Ruby.newInstance();
			// ISO-8859-1 maps each char to exactly one byte, so the string's chars become the
			// serialized bytes.
			runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/consumers/kinetic_request_consumer.rb"));
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public static IRScope loadIR(Ruby runtime, String file) {
		try {
			return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), file);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Rethrows any throwable unchanged without declaring checked exceptions.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
