// Stand-in for Google Analytics' hit builders (obfuscated names): each builder collects the
// parameters of one hit, which its a() hands to the tracker.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class d {

    public static class d_2<T extends d_2> {
        private final Map<String, String> params = new HashMap<>();

        @SuppressWarnings("unchecked")
        public final T a(String key, String value) {
            // A null key is stored here; the Analytics builder skips it with a warning.
            params.put(key, value);
            return (T) this;
        }

        public Map<String, String> a() {
            return new HashMap<>(params);
        }
    }

    /** A screen view. */
    public static class a extends d_2<a> {
        public a() {
            a("&t", "screenview");
        }
    }

    /** An event: category and action. */
    public static class b extends d_2<b> {
        public b() {
            a("&t", "event");
        }

        public b a(String category) {
            return a("&ec", category);
        }

        public b b(String action) {
            return a("&ea", action);
        }
    }

    /** An exception: description and fatal flag. */
    public static class c extends d_2<c> {
        public c() {
            a("&t", "exception");
        }

        public c a(String description) {
            return a("&exd", description);
        }

        public c a(boolean fatal) {
            return a("&exf", fatal ? "1" : "0");
        }
    }

    /** A transaction item. */
    public static class e extends d_2<e> {
        public e() {
            a("&t", "item");
        }
    }

    /** An app view. */
    public static class f extends d_2<f> {
        public f() {
            a("&t", "screenview");
        }
    }

    /** A transaction. */
    public static class g extends d_2<g> {
        public g() {
            a("&t", "transaction");
        }
    }
}
