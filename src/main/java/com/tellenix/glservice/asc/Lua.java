package com.tellenix.glservice.asc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.DumpState;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * Runs and compiles the Lua chunks that build the trusted storage payload.
 */
public class Lua {

    private final Globals globals = JsePlatform.standardGlobals();

    /**
     * Runs a precompiled chunk.
     *
     * @param bytecode the chunk
     * @param name the chunk's name
     * @param arguments the chunk's arguments
     * @return the chunk's first result
     */
    public LuaValue executeBytecode(InputStream bytecode, String name, Varargs arguments) {
        return globals.load(bytecode, name, "b", globals).invoke(arguments).arg1();
    }

    /**
     * @return the payload parameters as the arguments of a chunk, in the given order
     */
    public Varargs luaArguments(String publisherName, String storageName, String address, byte[] anchorConfiguration,
            boolean virtualMachineCheck, String baseDir) {
        return LuaValue.varargsOf(new LuaValue[] {LuaValue.valueOf(publisherName), LuaValue.valueOf(storageName),
                LuaValue.valueOf(address), LuaValue.valueOf(anchorConfiguration), LuaValue.valueOf(virtualMachineCheck),
                LuaValue.valueOf(baseDir)});
    }

    /**
     * Compiles a script and writes its bytecode.
     *
     * @param script the script's source
     * @param name the chunk's name
     * @param out where the bytecode is written
     */
    public void compileScript(String script, String name, OutputStream out) throws IOException {
        DumpState.dump(globals.compilePrototype(new StringReader(script), name), out, true);
    }
}
