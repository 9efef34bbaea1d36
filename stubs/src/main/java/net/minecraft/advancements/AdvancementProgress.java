// Stand-in for Minecraft's AdvancementProgress: which of an advancement's criteria one player has, written from the mod's calls.
package net.minecraft.advancements;

import java.util.*;

/**
 * Every criterion must be done, with no either-or groups and no grant times, unlike Minecraft's
 * progress.
 */
public class AdvancementProgress {
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();

    public AdvancementProgress() {}
    public AdvancementProgress(Advancement advancement) { update(advancement); }

    public void update(Advancement advancement) {
        for (String c : advancement.criteria()) criteria.putIfAbsent(c, false);
        criteria.keySet().retainAll(advancement.criteria());
    }

    public boolean isDone() { return !criteria.isEmpty() && !criteria.containsValue(false); }
    public boolean grantProgress(String c) {
        if (!Boolean.FALSE.equals(criteria.get(c))) return false;
        criteria.put(c, true);
        return true;
    }
    public Iterable<String> getRemainingCriteria() { return done(false); }
    private List<String> done(boolean v) {
        List<String> out = new ArrayList<>();
        criteria.forEach((k, d) -> { if (d == v) out.add(k); });
        return out;
    }
}
