/*
 * Immutable holder of 28 settings, each read through the getter that shares its field's letter.
 * The private constructor means the nested builder a and its a() are the only way to make one. The
 * builder starts both strings empty and the map, JSON array and set as new empty containers. The
 * callback o starts null, and every number and flag starts at zero or false. Getters hand out the
 * map, array and set by reference, so changing them after building changes the built object too.
 */
package com.facebook.ads.internal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * Bot-detection config: g() is the config URL, h() and i() the background and foreground intervals,
 * j() the no-start switch, k() the sampling rate per signal type, l() the dynamic signals, m() the
 * excluded signal types, n() whether the config is read at all, o() the callback. The other values
 * are carried through every rebuild unchanged. Built only through sw.a.
 */
public class sw {
    private final long a;
    private final float b;
    private final long c;
    private final double d;
    private final int e;
    private final String f;
    private final String g;
    private final int h;
    private final int i;
    private final boolean j;
    private final Map<String, Integer> k;
    private final JSONArray l;
    private final Set<String> m;
    private final boolean n;
    private final sz o;
    private final boolean p;
    private final boolean q;
    private final boolean r;
    private final boolean s;
    private final boolean t;
    private final boolean u;
    private final boolean v;
    private final boolean w;
    private final boolean x;
    private final boolean y;
    private final boolean z;
    private final boolean A;
    private final boolean B;

    /**
     * Copies each builder value; for k, l and m this copies the reference, not the contents.
     */
    private sw(a builder) {
        this.a = builder.a;
        this.b = builder.b;
        this.c = builder.c;
        this.d = builder.d;
        this.e = builder.e;
        this.f = builder.f;
        this.g = builder.g;
        this.h = builder.h;
        this.i = builder.i;
        this.j = builder.j;
        this.k = builder.k;
        this.l = builder.l;
        this.m = builder.m;
        this.n = builder.n;
        this.o = builder.o;
        this.p = builder.p;
        this.q = builder.q;
        this.r = builder.r;
        this.s = builder.s;
        this.t = builder.t;
        this.u = builder.u;
        this.v = builder.v;
        this.w = builder.w;
        this.x = builder.x;
        this.y = builder.y;
        this.z = builder.z;
        this.A = builder.A;
        this.B = builder.B;
    }

    public long a() {
        return this.a;
    }

    public float b() {
        return this.b;
    }

    public long c() {
        return this.c;
    }

    public double d() {
        return this.d;
    }

    public int e() {
        return this.e;
    }

    public String f() {
        return this.f;
    }

    public String g() {
        return this.g;
    }

    public int h() {
        return this.h;
    }

    public int i() {
        return this.i;
    }

    public boolean j() {
        return this.j;
    }

    /**
     * Returns the stored map itself, so callers see and make changes to the shared instance.
     */
    public Map<String, Integer> k() {
        return this.k;
    }

    public JSONArray l() {
        return this.l;
    }

    public Set<String> m() {
        return this.m;
    }

    public boolean n() {
        return this.n;
    }

    public sz o() {
        return this.o;
    }

    public boolean p() {
        return this.p;
    }

    public boolean q() {
        return this.q;
    }

    public boolean r() {
        return this.r;
    }

    public boolean s() {
        return this.s;
    }

    public boolean t() {
        return this.t;
    }

    public boolean u() {
        return this.u;
    }

    public boolean v() {
        return this.v;
    }

    public boolean w() {
        return this.w;
    }

    public boolean x() {
        return this.x;
    }

    public boolean y() {
        return this.y;
    }

    public boolean z() {
        return this.z;
    }

    public boolean A() {
        return this.A;
    }

    public boolean B() {
        return this.B;
    }

    /**
     * Builder; each setter names the value it sets by its argument's type, and a() builds.
     */
    public static class a {
        private long a;
        private float b;
        private long c;
        private double d;
        private int e;
        /**
         * Strings default to empty rather than null, so f() and g() give "" when never set.
         */
        private String f = "";
        private String g = "";
        private int h;
        private int i;
        private boolean j;
        private Map<String, Integer> k = new HashMap<>();
        private JSONArray l = new JSONArray();
        private Set<String> m = new HashSet<>();
        private boolean n;
        /**
         * No default: o() returns null unless a(sz) was called.
         */
        private sz o;
        private boolean p;
        private boolean q;
        private boolean r;
        private boolean s;
        private boolean t;
        private boolean u;
        private boolean v;
        private boolean w;
        private boolean x;
        private boolean y;
        private boolean z;
        private boolean A;
        private boolean B;

        /**
         * Setters are told apart by argument type, not letter: a(long) sets a, a(float) b, b(long)
         * c, a(double) d, b(int) e, a(String) f and b(String) g.
         */
        public a a(long value) {
            this.a = value;
            return this;
        }

        public a a(float value) {
            this.b = value;
            return this;
        }

        /**
         * b(long) sets c, not b; the float b is set through a(float).
         */
        public a b(long value) {
            this.c = value;
            return this;
        }

        public a a(double value) {
            this.d = value;
            return this;
        }

        /**
         * b(int) sets e; h and i are set by c(int) and d(int).
         */
        public a b(int value) {
            this.e = value;
            return this;
        }

        public a a(String value) {
            this.f = value;
            return this;
        }

        public a b(String value) {
            this.g = value;
            return this;
        }

        public a c(int value) {
            this.h = value;
            return this;
        }

        public a d(int value) {
            this.i = value;
            return this;
        }

        /**
         * Flag setters drift from their fields: c(boolean) sets j and d(boolean) sets n.
         * e(boolean) through q(boolean) set p through B in order, for example e sets p and q sets
         * B.
         */
        public a c(boolean value) {
            this.j = value;
            return this;
        }

        /**
         * Stores the given map by reference; changes made through it later reach any sw built
         * afterwards, and any built before from this same map.
         */
        public a a(Map<String, Integer> value) {
            this.k = value;
            return this;
        }

        public a a(JSONArray value) {
            this.l = value;
            return this;
        }

        public a a(Set<String> value) {
            this.m = value;
            return this;
        }

        public a d(boolean value) {
            this.n = value;
            return this;
        }

        public a a(sz value) {
            this.o = value;
            return this;
        }

        public a e(boolean value) {
            this.p = value;
            return this;
        }

        public a f(boolean value) {
            this.q = value;
            return this;
        }

        public a g(boolean value) {
            this.r = value;
            return this;
        }

        public a h(boolean value) {
            this.s = value;
            return this;
        }

        public a i(boolean value) {
            this.t = value;
            return this;
        }

        public a j(boolean value) {
            this.u = value;
            return this;
        }

        public a k(boolean value) {
            this.v = value;
            return this;
        }

        public a l(boolean value) {
            this.w = value;
            return this;
        }

        public a m(boolean value) {
            this.x = value;
            return this;
        }

        public a n(boolean value) {
            this.y = value;
            return this;
        }

        public a o(boolean value) {
            this.z = value;
            return this;
        }

        public a p(boolean value) {
            this.A = value;
            return this;
        }

        public a q(boolean value) {
            this.B = value;
            return this;
        }

        /**
         * Each call makes a new sw from the current values. Two objects built from one builder
         * share its map, array and set unless a setter replaced them in between.
         */
        public sw a() {
            return new sw(this);
        }
    }
}
