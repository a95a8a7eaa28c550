package com.norlelio.task.engine;

import com.norlelio.task.models.Task;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jruby.Ruby;
import org.jruby.RubyArray;
import org.jruby.RubyHash;
import org.jruby.RubyModule;
import org.jruby.embed.LocalContextScope;
import org.jruby.embed.LocalVariableBehavior;
import org.jruby.embed.ScriptingContainer;
import org.jruby.exceptions.RaiseException;
import org.jruby.javasupport.JavaUtil;
import org.jruby.runtime.ThreadContext;
import org.jruby.runtime.builtin.IRubyObject;

/**
 * The engine's bridge to JRuby: ERB templates (node parameter values), Ruby expressions (connector
 * conditions, policy rules) and the Ruby code of handler packages.
 *
 * All instances share one JRuby runtime (a ScriptingContainer with LocalContextScope.CONCURRENT),
 * which the first instance starts (a few seconds) and which is safe to share between threads.
 *
 * Bindings: every entry of the bindings map is visible to the Ruby code as an instance variable named
 * after the key ("results" becomes @results). Java Maps become Ruby Hashes and Java Collections Ruby
 * Arrays, recursively, so @results['Node']['Key'] works; Strings, numbers and booleans become their
 * Ruby counterparts, null becomes nil and any other object is passed as a Java object.
 *
 * Handlers: a handler package's init.rb defines a class (by convention the camelized definition id,
 * e.g. UtilitiesEchoV1 for utilities_echo_v1) with initialize(input_xml) and execute, which returns
 * the results XML &lt;results&gt;&lt;result name="k"&gt;v&lt;/result&gt;&lt;/results&gt;. Each distinct init.rb is
 * evaluated once, inside its own anonymous Ruby module, so two versions of a handler defining the same
 * class name do not collide. The init.rb is evaluated from its text: it cannot require other files of
 * its package (the Ruby standard library, e.g. rexml/document, is available).
 */
public class RubyRuntime {
    private static final Logger LOGGER = LogManager.getLogger(RubyRuntime.class);

    // Ruby helpers called by the methods below.
    private static final String SUPPORT_SCRIPT = String.join("\n",
        "require 'erb'",
        "module NorlelioTaskRuntime",
        "  class Context",
        "    def initialize(bindings)",
        "      bindings.each { |name, value| instance_variable_set(\"@#{name}\", value) }",
        "    end",
        "    def evaluation_binding",
        "      binding",
        "    end",
        "  end",
        "  def self.evaluate_template(template, bindings)",
        "    ERB.new(template, trim_mode: '-').result(Context.new(bindings).evaluation_binding)",
        "  end",
        "  def self.evaluate_expression(expression, bindings)",
        "    Context.new(bindings).instance_eval(expression, 'expression')",
        "  end",
        "  def self.load_handler(init_rb)",
        "    handler_module = Module.new",
        "    handler_module.module_eval(init_rb, 'init.rb')",
        "    handler_module",
        "  end",
        "  def self.execute_handler(handler_module, class_name, input)",
        "    handler_module.const_get(class_name).new(input).execute",
        "  end",
        "end",
        "NorlelioTaskRuntime");

    // One JRuby runtime serves the whole JVM: JRuby loading its bundled libraries (rexml, say) in two
    // runtimes at the same time fails now and then.
    private static ScriptingContainer container;
    /**
     * Container and support are set together under the class lock by the first constructor.
     * Instance methods read them without locking.
     */
    private static RubyModule support;
    // The modules of the handler packages already loaded, keyed by the SHA-256 of their init.rb.
    private static final Map<String,IRubyObject> handlerModules = new ConcurrentHashMap<>();

    public RubyRuntime() {
        synchronized (RubyRuntime.class) {
            // Only the first construction pays for starting JRuby; later ones find the container
            // set and return at once.
            if (container == null) {
                long start = System.currentTimeMillis();
                // CONCURRENT lets all threads share one runtime with per-thread local variables.
                // TRANSIENT keeps local variables from persisting between scriptlets.
                container = new ScriptingContainer(LocalContextScope.CONCURRENT, LocalVariableBehavior.TRANSIENT);
                // The support script's last expression is the module itself, which is what
                // runScriptlet returns and what the cast relies on.
                support = (RubyModule) container.runScriptlet(SUPPORT_SCRIPT);
                LOGGER.debug("Started the JRuby runtime (" + (System.currentTimeMillis() - start) + "ms).");
            }
        }
    }

    /**
     * Evaluates an ERB template with the bindings as instance variables. The trim mode is "-":
     * &lt;%- and -%&gt; remove the surrounding indentation and line break.
     *
     * @return the rendered text
     * @throws RubyException when the template is invalid or its Ruby code raises an error
     */
    public String evaluateTemplate(String erbTemplate, Map<String,Object> bindings) throws RubyException {
        // A null template renders as empty text instead of failing.
        IRubyObject result = call("evaluate_template",
            runtime().newString(StringUtils.defaultString(erbTemplate)), toRuby(bindings));
        return result.asJavaString();
    }

    /**
     * Evaluates a Ruby expression with the bindings as instance variables.
     *
     * @return the value converted to Java: nil is null, true/false are Booleans, Strings are Strings,
     *      Integers are Longs; see isTruthy to test it as a condition
     * @throws RubyException when the expression is invalid or raises an error
     */
    public Object evaluateExpression(String ruby, Map<String,Object> bindings) throws RubyException {
        IRubyObject result = call("evaluate_expression",
            runtime().newString(StringUtils.defaultString(ruby)), toRuby(bindings));
        // The value converts to its natural Java type: for example, Ruby 42 becomes Long 42 and
        // nil becomes null.
        return result.toJava(Object.class);
    }

    /**
     * Ruby truthiness of a value returned by evaluateExpression: only nil (null) and false are false.
     *
     * A blank expression evaluates to nil, hence false; callers for which a blank condition means
     * "always" (connector conditions) test StringUtils.isBlank before evaluating.
     */
    public static boolean isTruthy(Object value) {
        // Only null and Boolean.FALSE fail; 0, "" and empty collections count as true, as in Ruby.
        return value != null && !Boolean.FALSE.equals(value);
    }

    /**
     * Runs a handler: loads the init.rb (once per distinct content), instantiates
     * handlerClassName.new(inputXml), calls execute and parses the results XML it returns.
     *
     * @return the results by name, in document order (empty when execute returns nil or blank)
     * @throws RubyException when the code is invalid, the class is missing, the handler raises an error
     *      or the returned results are not valid XML
     */
    public Map<String,String> executeHandler(String initRb, String handlerClassName, String inputXml)
            throws RubyException {
        // A null init.rb is treated as empty text, then loaded and cached like any other.
        IRubyObject handlerModule = loadHandler(StringUtils.defaultString(initRb));
        IRubyObject result = call("execute_handler", handlerModule,
            runtime().newString(StringUtils.defaultString(handlerClassName)), runtime().newString(StringUtils.defaultString(inputXml)));
        // nil from execute means no results. Any other value is first converted to a Ruby String
        // and then parsed.
        String resultsXml = result.isNil() ? null : result.asString().asJavaString();
        return parseResults(resultsXml);
    }

    /**
     * A Ruby error (or an error raised by Java code called from Ruby) during an evaluation.
     * The message is the Ruby exception's message.
     */
    public static class RubyException extends Exception {
        public RubyException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /*---------------------------------------------------------------------------------------------
     * HELPERS
     *-------------------------------------------------------------------------------------------*/

    private Ruby runtime() {
        return container.getProvider().getRuntime();
    }

    private IRubyObject call(String method, IRubyObject... args) throws RubyException {
        // Each thread uses its own context, as the CONCURRENT scope requires.
        ThreadContext context = runtime().getCurrentContext();
        try {
            return support.callMethod(context, method, args);
        } catch (RaiseException e) {
            // The message the exception formats (a NameError's is built when asked for)
            throw new RubyException(e.getException().callMethod(context, "message").toString(), e);
        } catch (RuntimeException e) {
            // Java exceptions thrown during the call are wrapped too, so callers handle only
            // RubyException.
            throw new RubyException(e.toString(), e);
        }
    }

    private IRubyObject loadHandler(String initRb) throws RubyException {
        // The cache is keyed by content, so identical init.rb text shares one module and a changed
        // init.rb loads anew. Older modules stay in the map.
        String key = sha256(initRb);
        IRubyObject handlerModule = handlerModules.get(key);
        if (handlerModule == null) {
            // A failed load throws before the put, so broken code is never cached and is evaluated
            // again on the next call.
            handlerModule = call("load_handler", runtime().newString(initRb));
            handlerModules.put(key, handlerModule);
        }
        return handlerModule;
    }

    private static String sha256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The 32-byte digest gives 64 lowercase hex characters.
            return Hex.encodeHexString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    // Converts Java values to Ruby ones: Maps to Hashes, Collections to Arrays (recursively).
    private IRubyObject toRuby(Object value) {
        Ruby runtime = runtime();
        if (value instanceof Map) {
            RubyHash hash = RubyHash.newHash(runtime);
            for (Map.Entry<?,?> entry : ((Map<?,?>) value).entrySet()) {
                // Keys are converted too: String keys become Ruby Strings, so Ruby code indexes
                // with 'Node', not :Node.
                hash.fastASet(toRuby(entry.getKey()), toRuby(entry.getValue()));
            }
            return hash;
        } else if (value instanceof Collection) {
            RubyArray array = RubyArray.newArray(runtime);
            for (Object item : (Collection<?>) value) {
                array.append(toRuby(item));
            }
            return array;
        } else {
            // Strings, numbers, booleans and null become their Ruby counterparts, and other
            // objects are passed as Java objects.
            return JavaUtil.convertJavaToUsableRubyObject(runtime, value);
        }
    }

    private static Map<String,String> parseResults(String resultsXml) throws RubyException {
        try {
            // Any runtime failure while parsing is reported as a RubyException, keeping callers to
            // one exception type.
            return Task.getResultsMap(resultsXml);
        } catch (RuntimeException e) {
            throw new RubyException("The handler returned invalid results XML: " + e.getMessage(), e);
        }
    }
}
