/*
 * Stand-in for the monitoring library com.zoho.instrument, which no registry serves: only the members
 * this project calls. It keeps in memory what it is given and sends nothing over a network.
 */
package com.zoho.instrument;

public class ParamVO {

    public enum Scope { SERVICE }

    public final String module;
    public final String key;
    public final String type;
    public final String name;
    public final long time;
    public final long value;
    public final Scope scope;

    public ParamVO(String module, String key, String type, String name, long time, long value, Scope scope) {
        this.module = module;
        this.key = key;
        this.type = type;
        this.name = name;
        this.time = time;
        this.value = value;
        this.scope = scope;
    }
}
