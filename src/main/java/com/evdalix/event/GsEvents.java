package com.evdalix.event;

import com.evdalix.GsGameRules;
import com.evdalix.entity.GlacierEntity;
import com.evdalix.entity.TreeEntity;
import com.evdalix.registry.GsDamage;

import io.redspace.ironsspellbooks.api.events.InscribeSpellEvent;
import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "evdalix")
public final class GsEvents {

    /** How far around a death to search for trees. */
    private static final double CANOPY = 48.0;
    private static final double FIELD = 72.0;

    private GsEvents() {
    }

    /**
     * A death under a standing tree feeds it.
     *
     * <p>The eligibility check is one compare against a counter, so this costs
     * nothing while no tree stands. {@link TreeEntity#covers} decides whether
     * the death is under the canopy.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        net.minecraft.world.entity.LivingEntity dead = event.getEntity();
        // A single counter compare before any search, so deaths cost nothing while no tree stands.
        if (dead.level().isClientSide || !TreeEntity.anyStanding()) {
            return;
        }
        ServerLevel level = (ServerLevel) dead.level();

        // Only trees within 48 blocks of the dead entity's box are searched, whatever their
        // radius. covers() then does the exact check.
        for (TreeEntity tree : level.getEntitiesOfClass(TreeEntity.class,
                dead.getBoundingBox().inflate(CANOPY), tree -> tree.covers(dead))) {
            // feed() refuses trees that are not standing or are at the cap, so the loop moves on
            // to the next tree.
            if (tree.feed(level)) {
                // One death, one meal, whichever tree answers first.
                return;
            }
        }
    }

    /**
     * A hit on a body a standing glacier seals, other than the glacier's own,
     * is stored in that glacier and cancelled, to be paid out at the shatter.
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGH)
    public static void onSealedHit(LivingIncomingDamageEvent event) {
        net.minecraft.world.entity.LivingEntity struck = event.getEntity();
        // The same counter compare as the tree's, so hits cost nothing while no glacier stands.
        if (struck.level().isClientSide || !GlacierEntity.anyStanding()
                || event.getSource().is(GsDamage.GLACIATION)) {
            return;
        }
        ServerLevel level = (ServerLevel) struck.level();

        for (GlacierEntity glacier : level.getEntitiesOfClass(GlacierEntity.class,
                struck.getBoundingBox().inflate(FIELD), glacier -> glacier.seals(struck))) {
            // One hit, one glacier, whichever seals the body first.
            glacier.absorb(struck, event.getAmount());
            event.setCanceled(true);
            return;
        }
    }

    /**
     * When the config and the game rule both ask for it, a book may hold only
     * one Domain spell and one other Apex spell. Inscribing a second of the
     * same kind is cancelled with a message naming the one already there.
     */
    @SubscribeEvent
    public static void onInscribe(InscribeSpellEvent event) {
        Player player = event.getEntity();
        if (player == null || event.getSpellData() == null) {
            return;
        }
        var inscribed = event.getSpellData().getSpell();
        if (inscribed == null || !ours(inscribed)) {
            return;
        }

        // Both the config and the game rule must be on, otherwise any mix is allowed.
        if (!com.evdalix.config.GsConfig.COMMON.onePerBook.get()
                || !player.level().getGameRules().getBoolean(GsGameRules.ONE_PER_BOOK)) {
            return;
        }

        ItemStack book = InscriptionTable.bookIn(player.containerMenu);
        if (book.isEmpty()) {
            return;
        }
        ISpellContainer container = ISpellContainer.get(book);
        if (container == null) {
            return;
        }

        for (SpellSlot slot : container.getActiveSpells()) {
            var held = slot.getSpell();
            // Empty slots, non-Apex spells and another copy of the same spell never block.
            if (held == null || !ours(held) || held.getSpellResource().equals(inscribed.getSpellResource())) {
                continue;
            }
            boolean domain = domain(inscribed);
            // Domain and non-Domain are limited separately, so one of each may share a book.
            if (domain == domain(held)) {
                event.setCanceled(true);
                player.displayClientMessage(Component.translatable(domain
                        ? "ui.evdalix.one_domain" : "ui.evdalix.one_per_book",
                        held.getDisplayName(player)), true);
                return;
            }
        }
    }

    private static boolean ours(io.redspace.ironsspellbooks.api.spells.AbstractSpell spell) {
        return com.evdalix.ApexSpells.isApex(spell);
    }

    private static boolean domain(io.redspace.ironsspellbooks.api.spells.AbstractSpell spell) {
        return spell instanceof com.evdalix.spell.DomainSpell;
    }

    /** A transfixed player cannot begin a cast. */
    @SubscribeEvent
    public static void onPreCast(SpellPreCastEvent event) {
        if (event.getEntity() != null && com.evdalix.registry.GsEffects.transfixed(event.getEntity())) {
            event.setCanceled(true);
        }
    }
}
