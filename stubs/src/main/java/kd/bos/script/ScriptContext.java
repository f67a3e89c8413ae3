package kd.bos.script;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import kd.bos.exception.KDBizException;
import kd.bos.script.annotations.KSObject;

/**
 * Host stand-in: the global scope of a script executor: the Java classes made visible to the
 * scripts and the variables the scripts leave.
 */
public class ScriptContext {

    private final ScriptEngine engine;

    ScriptContext(ScriptEngine engine) {
        this.engine = engine;
    }

    /**
     * Makes a Java class visible to the scripts under its @KSObject name (else its simple name),
     * so that a script can create it with new.
     */
    public void require(String className) {
        Class<?> cls;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new KDBizException("脚本引用的类不存在：" + className);
        }
        KSObject ks = cls.getAnnotation(KSObject.class);
        String name = ks != null && !ks.name().isEmpty() ? ks.name() : cls.getSimpleName();
        Object type;
        try {
            // Nashorn: a type object usable with new
            type = engine.eval("Java.type('" + cls.getName() + "')");
        } catch (ScriptException | RuntimeException e) {
            type = cls;
        }
        engine.put(name, type);
    }

    /** The value of a global variable of the scripts; null when none. */
    public Object get(String name) {
        return engine.get(name);
    }

    public void put(String name, Object value) {
        engine.put(name, value);
    }
}
