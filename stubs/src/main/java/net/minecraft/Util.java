// Stand-in for Minecraft's Util: the general helpers the mod calls (memoized functions).
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class Util {
    private Util() {}

    public static <T, R> Function<T, R> memoize(Function<T, R> f) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return t -> {
            R r = cache.get(t);
            if (r == null) { r = f.apply(t); cache.put(t, r); }
            return r;
        };
    }

}
