package kd.bos.script;

import java.util.function.Consumer;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import kd.bos.exception.KDBizException;

/**
 * Host stand-in: runs scripts (JavaScript) with the JSR-223 engine found on the class path
 * (e.g. Nashorn, org.openjdk.nashorn:nashorn-core). Each thread has one executor from
 * getOrCreate until end() closes it.
 */
public class ScriptExecutor {

    private static final ThreadLocal<ScriptExecutor> CURRENT = new ThreadLocal<>();

    private final ScriptEngine engine;

    private final ScriptContext context;

    private ScriptExecutor(ScriptEngine engine) {
        this.engine = engine;
        this.context = new ScriptContext(engine);
    }

    /** The executor of the current thread, made when it has none. */
    public static ScriptExecutor getOrCreate() {
        ScriptExecutor executor = CURRENT.get();
        if (executor == null) {
            ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
            if (engine == null) {
                throw new KDBizException("没有可用的脚本引擎（JavaScript），无法运行脚本插件");
            }
            executor = new ScriptExecutor(engine);
            CURRENT.set(executor);
        }
        return executor;
    }

    /** Prepares the global scope, e.g. the classes the scripts may use. */
    public void init(Consumer<ScriptContext> initializer) {
        initializer.accept(context);
    }

    /** Starts a run of scripts. */
    public void begin() {
        // the scope stays until end()
    }

    /** Runs a script; returns its last value. */
    public Object exec(String script) {
        if (script == null) {
            throw new KDBizException("脚本为空");
        }
        try {
            return engine.eval(script);
        } catch (ScriptException e) {
            throw new KDBizException("脚本执行出错：" + e.getMessage());
        }
    }

    public ScriptContext getContext() {
        return context;
    }

    /** Ends the executor of this thread; the next getOrCreate makes a new one. */
    public void end() {
        if (CURRENT.get() == this) {
            CURRENT.remove();
        }
    }
}
